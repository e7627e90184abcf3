package de.lanteno.swing.autocomplete;

import java.text.ParseException;

import javax.swing.JFormattedTextField;

/**
 * A formatter implementation that works on Integer values.
 * 
 */
public class IntegerFormatter extends JFormattedTextField.AbstractFormatter {

	private int minValue;

	private int maxValue;

	/**
	 * Creates a new formatter that allows any integer value.
	 */
	public IntegerFormatter() {
		this(Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * Creates a new formatter that allows all integer values between <code>minValue</code> and
	 * <code>maxValue</code>.
	 * 
	 * @param minValue
	 *            minimum integer value allowed.
	 * @param maxValue
	 *            maximum integer value allowed.
	 */
	public IntegerFormatter(final int minValue, final int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public Object stringToValue(String text) throws ParseException {
		try {
			// parseInt allows a leading sign but no spaces or separators. Numbers beyond the int
			// range throw NumberFormatException, which becomes a ParseException below.
			int converted = Integer.parseInt(text);
			// Both bounds are inclusive. Error offsets are always 0.
			if (converted < minValue || converted > maxValue) {
				throw new ParseException("value out of range " + converted, 0);
			}
			return converted;
		} catch (NumberFormatException nfe) {
			throw new ParseException(nfe.getMessage(), 0);
		}
	}

	@Override
	public String valueToString(Object value) throws ParseException {
		// Only Integer formats; null or any other type, such as Long, throws ParseException.
		if (value != null && value instanceof Integer) {
			return value.toString();
		} else {
			throw new ParseException("not an integer", 0);
		}
	}

	public int getMinValue() {
		return minValue;
	}

	/**
	 * A new bound applies only to later parses; text already accepted is not checked again.
	 */
	public void setMinValue(final int minValue) {
		this.minValue = minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(final int maxValue) {
		this.maxValue = maxValue;
	}
}
