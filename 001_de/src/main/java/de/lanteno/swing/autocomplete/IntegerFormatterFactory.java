package de.lanteno.swing.autocomplete;

import javax.swing.JFormattedTextField;

/**
 * Offers int formatters
 * 
 */
public class IntegerFormatterFactory {
	/**
	 * Creates a formatter that works on {@link Integer} values.
	 * 
	 * @return a formatter that works on {@link Integer} values.
	 */
	public static JFormattedTextField.AbstractFormatter createFormatter() {
		// Uses the full int range, so only text that does not parse is rejected.
		return createRangeFormatter(Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * Creates a formatter that works on {@link Integer} values in a given value range.
	 * 
	 * @param minValue minimum allowed value
	 * @param maxValue maximum allowed value
	 * @return a formatter that works on {@link Integer} values.
	 */
	public static JFormattedTextField.AbstractFormatter createRangeFormatter(int minValue, int maxValue) {
		// Both bounds are inclusive, and each call returns a new formatter instance.
		return new IntegerFormatter(minValue, maxValue);
	}
}
