package de.lanteno.swing.plaf.dark;

import javax.swing.JComboBox;

/**
 * A combo box that keeps the Synth look: DarkComboBoxUIOld.createUI hands it the Synth UI instead of its own.
 */
public class SynthComboBox<E> extends JComboBox<E> {
}
