package de.lanteno.swing.autocomplete;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.awt.Dimension;
import java.text.DecimalFormat;
import java.text.ParseException;

import org.jdesktop.swingx.JXTextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A JTextField that allows float values from a specified range
 */
public class FloatTextField extends JXTextField {

	private float minValue;

	private float maxValue;

	/**
	 * Null means the field holds no value. When set, it lies within minValue..maxValue.
	 */
	private Float value = null;;

	static Logger logger = LoggerFactory.getLogger(FloatTextField.class.getName());

	private final int columns;

	private final boolean allowsNull;

	private int fractionDigits = 1;

	/**
	 * Read once from the default-locale format when the field is built. FloatFieldKeyAdapter
	 * accepts this character as the separator.
	 */
	final char decimalSeparator = getFormat().getDecimalFormatSymbols().getDecimalSeparator();

	/**
	 * property name for the value property
	 */
	public static final String VALUE_PROPERTY = "value";

	/**
	 * Creates a new float textfield
	 * 
	 * @param columns
	 *            number of columns
	 */
	public FloatTextField(int columns) {
		this(columns, -Float.MAX_VALUE, Float.MAX_VALUE);
	}

	/**
	 * Creates a new float textfield
	 * 
	 * @param columns
	 *            number of columns
	 * @param minValue
	 *            minimum allowed value
	 * @param maxValue
	 *            maximum allowed value
	 */
	public FloatTextField(int columns, float minValue, float maxValue) {
		this(columns, null, minValue, maxValue, true);
	}

	/**
	 * Creates a new float textfield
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
	public FloatTextField(final int columns, Float initialValue, final float minValue,
			final float maxValue, final boolean allowsNull) {
		Preconditions.checkArgument(allowsNull || initialValue != null,
				"initialValue must not be null when allowsNull == true");
		Preconditions.checkArgument(minValue <= maxValue, "minValue (" + minValue + ") > maxValue ("
				+ maxValue + ")");

		this.value = initialValue;
		this.minValue = minValue;
		this.maxValue = maxValue;

		this.columns = columns;
		this.allowsNull = allowsNull;

		if (initialValue != null) {
			// The overridden setText commits at once. Since value already equals initialValue, a
			// change event fires only if clamping alters it.
			setText(getFormat().format(initialValue));
		}
		setHorizontalAlignment(RIGHT);

		addKeyListener(new FloatFieldKeyAdapter(this));
		addFocusListener(new FloatFieldFocusListener(this));
		addActionListener(new FloatFieldActionListener(this));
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
		Float newValue = parseText();
		if (newValue == null && !allowsNull) {
			newValue = value;
		}
		// check boundaries
		if (newValue != null) {
			// Out-of-range input is clamped, not rejected. With range 0..10, typing 12.5 commits
			// 10.
			if (newValue < minValue) {
				newValue = minValue;
			} else if (newValue > maxValue) {
				newValue = maxValue;
			}
		}

		// if new value differs from old value, set and fire value property change
		if (!Objects.equal(newValue, value)) {
			Float oldValue = value;
			this.value = newValue;
			firePropertyChange(VALUE_PROPERTY, oldValue, newValue);
			logger.debug("value changed, prev={} , new={}", oldValue, newValue);
		}
		// show the committed value, or clear the field text if it could not be parsed
		String str = value == null ? null : getFormat().format(value);
		if (!Objects.equal(Strings.emptyToNull(getText()), str)) {
			super.setText(str);
		}
	}

	private Float parseText() {
		try {
			// DecimalFormat.parse stops at the first character it cannot use, so "3x" yields 3.
			// Empty text or text with no leading number throws, which gives null.
			return getFormat().parse(getText()).floatValue();
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		int textWidth = getFontMetrics(getFont()).stringWidth(Strings.repeat("0", columns));
		// Width is that of columns zeros plus a fixed 18 pixels; the height is kept.
		return new Dimension(textWidth + 18, d.height);
	}

	/**
	 * returns minimum value of that this text field allows
	 * 
	 * @return minimum allowed value
	 */
	public float getMinValue() {
		return minValue;
	}

	/**
	 * Sets the minimum allowed value for this text field. When the current value is lower than the
	 * new minimum, the value of this field will automatically be set to the new minimum
	 * 
	 * @param minValue
	 *            the minimum allowed value
	 */
	public void setMinValue(float minValue) {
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
	public float getMaxValue() {
		return maxValue;
	}

	/**
	 * Sets the maximum allowed value for this text field. When the current value is higher than the
	 * new maximum, the value of this field will automatically be set to the new maximum
	 * 
	 * @param maxValue
	 *            the maximum allowed value
	 */
	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
		if (value != null && value > maxValue) {
			setValue(maxValue);
		}
	}

	/**
	 * return the minimum number of fraction digits displayed
	 * 
	 * @return minimum number of fraction digits displayed
	 */
	public int getFractionDigits() {
		return fractionDigits;
	}

	/**
	 * sets the minimum number of fraction digits displayed
	 * 
	 * @param minimumFractionDigits
	 *            minimum number of fraction digits to display
	 */
	public void setFractionDigits(int minimumFractionDigits) {
		Preconditions.checkArgument(minimumFractionDigits >= 0,
				"minimumFractionDigits must be >= 0: " + minimumFractionDigits);
		// Takes effect from the next format or parse, because getFormat builds a new format each
		// call. The existing text is not reformatted.
		this.fractionDigits = minimumFractionDigits;
	}

	/**
	 * Returns the current value of this text field
	 * 
	 * @return the current value
	 */
	public Float getValue() {
		return this.value;
	}

	/**
	 * Sets a new value for this text field
	 * 
	 * @param newValue
	 *            the new value
	 */
	public void setValue(Float newValue) {
		logger.debug("setting value to {}", newValue);
		// check argument
		Preconditions.checkArgument((newValue != null || allowsNull),
				"configured not to allow null values");
		Preconditions.checkArgument(newValue == null || (newValue >= minValue && newValue <= maxValue),
				"invalid value " + newValue + ", min=" + minValue + ", max=" + maxValue);

		// Writes through super.setText, so the overridden setText does not parse the formatted
		// text back through commitText.
		super.setText(newValue != null ? getFormat().format(newValue) : null);
		if (!Objects.equal(value, newValue)) {
			Float oldValue = value;
			this.value = newValue;
			firePropertyChange(VALUE_PROPERTY, oldValue, newValue);
			logger.debug("value changed, prev={}, new={}", oldValue, value);
		}
		this.value = newValue;
		logger.debug("set value to {}", newValue);
	}

	@Override
	public void setText(String text) {
		// Every programmatic setText commits, so the value follows the text and may fire a change
		// event.
		super.setText(text);
		commitText();
	}

	private DecimalFormat getFormat() {
		// A new default-locale format on each call, with fractionDigits as its minimum. With 1 and
		// an English locale, 2 formats as "2.0".
		DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
		format.setMinimumFractionDigits(fractionDigits);
		return format;
	}
}
