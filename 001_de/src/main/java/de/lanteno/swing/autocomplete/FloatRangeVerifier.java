/*
 * Input verifier that accepts a text component only when its whole text parses as a float within
 * the inclusive range minValue to maxValue.
 */
package de.lanteno.swing.autocomplete;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

class FloatRangeVerifier extends InputVerifier {

	final float minValue;

	final float maxValue;

	FloatRangeVerifier(float minValue, float maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public boolean verify(JComponent input) {
		if (input instanceof JTextComponent) {
			JTextComponent field = (JTextComponent) input;
			try {
				Float value = Float.valueOf(field.getText());
				return value >= minValue && value <= maxValue;
			} catch (NumberFormatException ex) {
				return false;
			}
		}
		return false;
	}

}
