/*
 * Accepts a text component only when its text parses as a float between min and max, both
 * inclusive. With 0 and 1, "1.0" passes, while "1.5", "abc" and any non-text component fail.
 */
package de.lanteno.swing.text;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

class FloatRangeVerifier extends InputVerifier {
  final float min;
  final float max;

  FloatRangeVerifier(float min, float max) {
    this.min = min;
    this.max = max;
  }

  @Override
  public boolean verify(JComponent input) {
    if (input instanceof JTextComponent) {
      JTextComponent field = (JTextComponent) input;
      try {
        Float value = Float.valueOf(field.getText());
        return value >= min && value <= max;
      } catch (NumberFormatException ex) {
        return false;
      }
    }
    return false;
  }
}
