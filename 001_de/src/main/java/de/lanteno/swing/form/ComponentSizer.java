package de.lanteno.swing.form;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * Computes the size a {@link ScaledComponent} takes from its target component.
 */
public interface ComponentSizer {

    Dimension computeSize(JComponent target, int size);
}
