package de.lanteno.swing.text;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.NumberFormatter;

/**
 * A text field for a decimal number. Its "value" property changes on every valid edit and holds a
 * Float, or null while the field is empty.
 */
public class DecimalSpinner extends JFormattedTextField {

   public DecimalSpinner(final int columns) {
      super(new EmptyAsNullFormatter());
      setColumns(columns);
   }

   public Float getFloatValue() {
      final Object value = getValue();
      return value == null ? null : ((Number) value).floatValue();
   }

   private static final class EmptyAsNullFormatter extends NumberFormatter {

      EmptyAsNullFormatter() {
         super(NumberFormat.getNumberInstance());
         setValueClass(Float.class);
         setCommitsOnValidEdit(true);
      }

      @Override
      public Object stringToValue(final String text) throws ParseException {
         return text == null || text.isBlank() ? null : super.stringToValue(text);
      }
   }
}
