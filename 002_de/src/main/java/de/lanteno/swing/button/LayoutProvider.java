/*
 * Computes a button's geometry from its spacing for painters to use.
 */
package de.lanteno.swing.button;

import javax.swing.AbstractButton;

public interface LayoutProvider {
	ButtonMetrics layout(AbstractButton button, ButtonSpacing spacing);

}
