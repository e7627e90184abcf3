package de.lanteno.swing.autocomplete;

import com.google.common.base.Preconditions;

import javax.swing.JSlider;

import de.lanteno.math.MathUtil;

/**
 * A combined slider and textfield that allows float values
 * 
 */
public class FloatSlider {
	private final float minValue;
	private final float step;
	private final JSlider slider;
	private final FloatTextField field;
	/**
	 * Set while one component pushes a value into the other, so the event this causes does not
	 * echo back.
	 */
	private boolean updating;

	/**
	 * Creates a slider
	 * 
	 * @param minValue
	 * @param maxValue
	 * @param initialValue
	 * @param step
	 * @param fractionDigits
	 *            digits to display
	 */
	public FloatSlider(float minValue, float maxValue, float initialValue, float step,
			int fractionDigits) {
		Preconditions.checkArgument(minValue < maxValue, "minvalue !> maxvalue: " + minValue + "!<"
				+ maxValue);
		this.minValue = minValue;
		this.step = step;
		// The slider counts whole steps from minValue, and the division truncates. With range 0..1
		// and step 0.3 the slider runs 0..3, so its top position is 0.9.
		this.slider = new JSlider(0, (int) ((maxValue - minValue) / step),
				toSliderValue(initialValue));
		this.field = new FloatTextField(5, initialValue, minValue, maxValue, false);
		field.setValue((float) MathUtil.roundTo(initialValue, fractionDigits));
		field.addPropertyChangeListener(FloatTextField.VALUE_PROPERTY, (evt) -> {
			if (!updating) {
				try {
					updating = true;
					Float value = field.getValue();
					if (value != null) {
						slider.setValue(toSliderValue(value));
					}
				} finally {
					updating = false;
				}
			}
		});
		slider.addChangeListener((e) -> {
			int v = slider.getValue();
			if (!updating) {
				try {
					updating = true;
					// Converts the slider position back: minValue + v * step, rounded to
					// fractionDigits.
					field.setValue((float) MathUtil.roundTo(minValue + v * step, fractionDigits));
				} finally {
					updating = false;
				}
			}
		});
	}

	private int toSliderValue(float value) {
		// Rounds to the nearest step. With minValue 0 and step 0.1, the value 0.34 maps to slider
		// value 3.
		return Math.round((value - minValue) / step);
	}

	/**
	 * @return field containing this slider's value
	 */
	public FloatTextField getField() {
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
	public float getValue() {
		return field.getValue();
	}

	/**
	 * @param value
	 *            new value
	 */
	public void setValue(float value) {
		field.setValue(value);
	}
}
