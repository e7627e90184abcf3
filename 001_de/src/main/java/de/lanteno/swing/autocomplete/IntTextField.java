package de.lanteno.swing.autocomplete;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.awt.Dimension;

import org.jdesktop.swingx.JXTextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A JTextField that allows int values from a specified range
 */
public class IntTextField extends JXTextField {

	private int minValue;
	private int maxValue;
	private Integer value = null;
	/**
	 * Holds the last committed or set value and follows every change, including null. It is the
	 * fallback for unparseable text when null is not allowed.
	 */
	private Integer lastValidValue = null;

	static Logger logger = LoggerFactory.getLogger(IntTextField.class);

	private final int columns;
	
	private final boolean allowsNull;
	
	/**
	 * property name for the value property
	 */
	public static final String VALUE_PROPERTY = "value";

	/**
	 * Creates a new int textfield
	 * 
	 * @param columns
	 *            number of columns
	 * @param minValue
	 *            minimum allowed value
	 * @param maxValue
	 *            maximum allowed value
	 */
	public IntTextField(int columns, int minValue, int maxValue) {
		this(columns, null, minValue, maxValue, true);
	}

	/**
	 * Creates a new int textfield
	 * 
	 * @param columns
	 *            number of columns
	 * @param initialValue
	 *            initial value
	 * @param minValue
	 *            minimum allowed value
	 * @param maxValue
	 *            maximum allowed value
	 * @param allowsNull
	 *            whether the field allows null values
	 */
	public IntTextField(final int columns, Integer initialValue, final int minValue,
			final int maxValue, final boolean allowsNull) {
		Preconditions.checkArgument(allowsNull || initialValue != null,
				"initialValue must not be null when allowsNull == true");
		Preconditions.checkArgument(minValue <= maxValue, "minValue (" + minValue + ") > maxValue ("
				+ maxValue + ")");

		this.columns = columns;
		this.minValue = minValue;
		this.maxValue = maxValue;

		this.value = initialValue;
		this.lastValidValue = initialValue;
		this.allowsNull = allowsNull;
		
		if (initialValue != null) {
			// The overridden setText parses and clamps the text at once. Since value already
			// equals initialValue, no event fires unless clamping alters it.
			setText(initialValue.toString());
		}
		setHorizontalAlignment(RIGHT);

		addKeyListener(new IntFieldKeyAdapter(this));
		addFocusListener(new IntFieldFocusListener(this));
		addActionListener(new IntFieldActionListener(this));
	}

	/**
	 * Commits the current text as this field's value
	 */
	public void onFocusLost() {
		commitText();
	}

	/**
	 * Check whether the current text is a valid value, if yes, set a new value
	 */
	final void commitText() {
		logger.debug("checking for value update, current value {}", value);
		// parse text
		Integer newValue = parseText();
		// check boundaries
		if (newValue != null) {
			// Out-of-range numbers are clamped. With range 0..100, the text "250" commits 100 and
			// the text is rewritten to "100".
			if (newValue < minValue) {
				newValue = minValue;
			} else if (newValue > maxValue) {
				newValue = maxValue;
			}
		} else if (!allowsNull) {
			// can only happen when input is not parseable and null is not allowed
			// if there is a last valid value, use it
			// else use min value
			if (lastValidValue != null) {
				newValue = lastValidValue;
			} else {
				newValue = minValue;
			}
		}

		// if new value differs from old value, set and fire value property change
		if (!Objects.equal(newValue, value)) {
			Integer oldValue = value;
			this.value = newValue;
			// Clamped and fallback values are recorded as the last valid value too.
			this.lastValidValue = newValue;
			logger.debug("setting last valid value to {}", lastValidValue);
			firePropertyChange(VALUE_PROPERTY, oldValue, newValue);
			logger.debug("value changed, prev={}, new={}", oldValue, newValue);
		}
		// make the field text match the current value
		String str = String.valueOf(value);
		// Rewrites text that differs from the value's string form, so "007" or "+7" becomes "7".
		// For a null value, non-empty text is cleared.
		if ((value == null && !Strings.isNullOrEmpty(getText()) 
		    || !str.equals(getText()))) {
		super.setText(value == null ? null : str);
		}
	}

	private Integer parseText() {
		try {
			// Integer.valueOf takes an optional sign and digits only. Empty text, spaces or
			// numbers beyond the int range give null.
			return Integer.valueOf(getText());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		int textWidth = getFontMetrics(getFont()).stringWidth(Strings.repeat("0", columns));
		// Width is that of columns zeros plus a fixed 14 pixels; the height is kept.
		return new Dimension(textWidth + 14, d.height);
	}

	/**
	 * returns minimum value of that this text field allows
	 * 
	 * @return minimum allowed value
	 */
	public int getMinValue() {
		return minValue;
	}

	/**
	 * Sets the minimum allowed value for this text field. When the current value is lower than the
	 * new minimum, the value of this field will automatically be set to the new minimum
	 * 
	 * @param minValue
	 *            the minimum allowed value
	 */
	public void setMinValue(int minValue) {
		this.minValue = minValue;
		// A current value below the new minimum is raised to it through setValue, which fires the
		// change event.
		if (value != null && value < minValue) {
			setValue(minValue);
		}
	}

	/**
	 * Returns the maximum allowed value of this text field
	 * 
	 * @return maximum allowed value
	 */
	public int getMaxValue() {
		return maxValue;
	}

	/**
	 * Sets the maximum allowed value for this text field. When the current value is higher than the
	 * new maximum, the value of this field will automatically be set to the new maximum
	 * 
	 * @param maxValue
	 *            the maximum allowed value
	 */
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		if (value != null && value > maxValue) {
			setValue(maxValue);
		}
	}

	/**
	 * Returns the current value of this text field
	 * 
	 * @return the current value
	 */
	public Integer getValue() {
		return this.value;
	}

	/**
	 * Sets a new value for this text field
	 * 
	 * @param newValue
	 *            the new value
	 */
	public void setValue(Integer newValue) {
		logger.debug("setting value to {}", newValue);
		// check argument
		Preconditions.checkArgument((newValue != null || allowsNull),
				"configured not to allow null values");
		// Throws IllegalArgumentException for a disallowed null or an out-of-range value, before
		// the text is touched.
		Preconditions.checkArgument(newValue == null || (newValue >= minValue && newValue <= maxValue),
				"invalid value " + newValue + ", min=" + minValue + ", max=" + maxValue);

		// super.setText avoids the overridden setText, which would run commitText on the new text.
		super.setText(newValue != null ? String.valueOf(newValue) : null);
		if (!Objects.equal(value, newValue)) {
			Integer oldValue = value;
			this.value = newValue;
			this.lastValidValue = newValue;
			logger.debug("setting last valid value to {}", lastValidValue);
			firePropertyChange(VALUE_PROPERTY, oldValue, newValue);
			logger.debug("value changed, prev={}, new={}", oldValue, value);
		}
		logger.debug("set value to {}", newValue);
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		// Programmatic text is committed immediately, so getValue matches the text afterwards.
		commitText();
	}

}
