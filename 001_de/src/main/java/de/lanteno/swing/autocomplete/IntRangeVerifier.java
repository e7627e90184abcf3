/*
 * Input verifier accepting a text component only when its entire text parses as an int within the
 * inclusive range minValue to maxValue.
 */
package de.lanteno.swing.autocomplete;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

class IntRangeVerifier extends InputVerifier {

	final int minValue;

	final int maxValue;

	IntRangeVerifier(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public boolean verify(JComponent input) {
		if (input instanceof JTextComponent) {
			JTextComponent field = (JTextComponent) input;
			try {
				int value = Integer.valueOf(field.getText());
				return value >= minValue && value <= maxValue;
			} catch (NumberFormatException ex) {
				return false;
			}
		}
		return false;
	}

}
