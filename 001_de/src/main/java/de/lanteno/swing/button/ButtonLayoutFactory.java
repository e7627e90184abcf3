/*
 * Builds a ButtonLayout for a given button from its ButtonMetrics.
 */
package de.lanteno.swing.button;

import javax.swing.AbstractButton;

public interface ButtonLayoutFactory {

    ButtonLayout createLayout(AbstractButton button, ButtonMetrics metrics);

}
