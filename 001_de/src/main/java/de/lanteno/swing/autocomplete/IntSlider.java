package de.lanteno.swing.autocomplete;

import com.google.common.base.Preconditions;

import javax.swing.JSlider;

/**
 * A combined slider and textfield that allows int values
 * 
 */
public class IntSlider {

	final JSlider slider;
	final IntTextField field;
	/**
	 * Guards the two-way sync, so a value pushed from one component does not bounce back.
	 */
	boolean updating;

	/**
	 * Creates a slider
	 * 
	 * @param minValue
	 * @param maxValue
	 * @param initialValue
	 */
	public IntSlider(final int minValue, final int maxValue, int initialValue) {
		Preconditions.checkArgument(minValue < maxValue, "minvalue !> maxvalue: " + minValue + "!<"
				+ maxValue);
		// JSlider throws when initialValue lies outside the bounds, before the field is created.
		this.slider = new JSlider(minValue, maxValue, initialValue);
		this.field = new IntTextField(5, initialValue, minValue, maxValue, false);
		// Formats the text without a change event, since the field already stores initialValue and
		// no listener is attached yet.
		field.setValue(initialValue);
		field.addPropertyChangeListener(IntTextField.VALUE_PROPERTY, new IntSliderPropertyListener(this));
		slider.addChangeListener(new IntSliderChangeListener(this));
	}

	/**
	 * @return field containing this slider's value
	 */
	public IntTextField getField() {
		return field;
	}

	/**
	 * @return slider containing this slider's value
	 */
	public JSlider getSlider() {
		return slider;
	}

	/**
	 * @return the current value
	 */
	public int getValue() {
		return field.getValue();
	}

	/**
	 * @param value
	 *            new value
	 */
	public void setValue(int value) {
		field.setValue(value);
	}

}
