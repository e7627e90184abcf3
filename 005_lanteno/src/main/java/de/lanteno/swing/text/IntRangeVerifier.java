/*
 * Accepts a text component only when its text parses as an int between min and max, both
 * inclusive. With 1 and 12, "12" passes, while "13", "1.5", empty text and non-text components
 * fail.
 */
package de.lanteno.swing.text;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

class IntRangeVerifier extends InputVerifier {
  final int min;
  final int max;

  IntRangeVerifier(int min, int max) {
    this.min = min;
    this.max = max;
  }

  @Override
  public boolean verify(JComponent input) {
    if (input instanceof JTextComponent) {
      JTextComponent field = (JTextComponent) input;
      try {
        int value = Integer.valueOf(field.getText());
        return value >= min && value <= max;
      } catch (NumberFormatException ex) {
        return false;
      }
    }
    return false;
  }
}
