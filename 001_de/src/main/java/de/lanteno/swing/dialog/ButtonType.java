/*
 * Flags that choose the buttons, the message component and the resizability of a ButtonDialog.
 */
package de.lanteno.swing.dialog;

public enum ButtonType {
	OK_BUTTON,
	APPLY_BUTTON,
	CANCEL_BUTTON,
	HELP_BUTTON,
	RESIZABLE,
	SHORT_MESSAGE,
	MESSAGE_AREA

}
