/*
 * Button conditions that ButtonStyle maps to painters, including combined states.
 */
package de.lanteno.swing.button;

public enum ButtonState {
	NORMAL,
	ROLLOVER,
	PRESSED,
	ARMED,
	SELECTED,
	DEFAULT,
	DISABLED,
	
	ROLLOVER_SELECTED,
	ROLLOVER_PRESSED,
	ROLLOVER_ARMED,
	ROLLOVER_DEFAULT,
	DISABLED_SELECTED;
}
