/*
 * Abstract base type for a selectable label's UI delegate, adding no behavior of its own.
 */
package de.lanteno.swing.plaf.dark;

import javax.swing.plaf.ComponentUI;

public abstract class SelectableLabelUI extends ComponentUI {
}
