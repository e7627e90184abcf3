/*
 * Factory methods build read-only text components styled as labels, and helpers adjust existing
 * fields and spinners. The text-area overloads fill in defaults and all lead to the five-argument
 * createTextArea.
 */
package de.lanteno.swing.text;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;

import java.awt.event.ActionListener;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.JTextComponent;

/**
 * Sparse helper methods for handling JTextComponents.
 */
public class TextComponents {

  public static JTextComponent createLabel() {
    return createLabel((String) null);
  }

  public static JTextComponent createLabel(String s) {
    // A null string gives an empty field.
    JTextField label = s != null ? new JTextField(s) : new JTextField();
    StyleClassUtils.addStyleClasses(label, StyleClass.LABEL);
    label.setEditable(false);
    return label;
  }

  public static JTextComponent createTextArea() {
    return createTextArea((String) null);
  }

  public static JTextComponent createTextArea(String s) {
    return createTextArea(s, 0, 0);
  }

  public static JTextComponent createTextArea(String text, boolean selectOnFocus) {
    return createTextArea(text, 0, 0, selectOnFocus);
  }

  public static JTextComponent createTextArea(String s, int columns, int rows) {
    return createTextArea(s, columns, rows, false);
  }

  public static JTextComponent createTextArea(int columns, int rows) {
    return createTextArea(null, columns, rows);
  }

  public static JTextComponent createTextArea(String text,
      int columns, int rows,
      boolean selectOnFocus) {
    // This overload turns word wrap on. createTextAreaWithWrap instead leaves wrapping to the
    // caller and turns select-on-focus off.
    return createTextArea(text, columns, rows, true, selectOnFocus);
  }

  public static JTextComponent createTextAreaWithWrap(String text,
      int columns, int rows,
      boolean wordWrap) {
    return createTextArea(text, columns, rows, wordWrap, false);
  }

  public static JTextComponent createTextArea(String text,
      int columns, int rows,
      boolean wordWrap,
      boolean selectOnFocus) {
    // JTextArea takes rows before columns, so the order is swapped relative to this method's
    // parameters. A zero for either lets the preferred size follow the text.
    JTextArea area = text != null ? new JTextArea(text, rows, columns) : new JTextArea(rows, columns);
    StyleClassUtils.addStyleClasses(area, StyleClass.LABEL);
    if (selectOnFocus) {
      StyleClassUtils.addStyleClasses(area, StyleClass.ENABLE_SELECT_ALL_ON_FOCUS);
    }
    area.setEditable(false);

    if (wordWrap) {
      area.setLineWrap(true);
      area.setWrapStyleWord(true);
    }
    return area;
  }

  public static JTextComponent setTextIfChanged(JTextComponent textArea, String s) {
    // Equal text skips setText and the document events it would fire. A null s never counts as
    // equal, so setText is called with null.
    if (!textArea.getText().equals(s)) {
      textArea.setText(s);
    }
    return textArea;
  }

  public static JTextField bindListeners(JTextField textField, ActionListener listener, int charLimit) {
    textField.getDocument().addDocumentListener(new LengthLimiter(charLimit, textField));
    textField.addActionListener(listener);
    return textField;
  }

  public static JSpinner commitOnValidEdit(JSpinner spinner) {
    // Casts the editor's first child to a JFormattedTextField with a DefaultFormatter and throws
    // ClassCastException if the editor is built otherwise. With commit on valid edit, each valid
    // keystroke updates the spinner value instead of waiting for Enter or focus loss.
    JFormattedTextField textField = (JFormattedTextField) spinner.getEditor().getComponent(0);
    DefaultFormatter formatter = (DefaultFormatter) textField.getFormatter();
    //noinspection ConstantConditions
    formatter.setCommitsOnValidEdit(true);
    return spinner;
  }

  public static JSpinner useDecimalFormat(JSpinner spinner) {
    if (spinner.getModel() instanceof SpinnerNumberModel) {
      // The pattern shows at least one integer digit and up to three decimals, so 2.0 shows as 2
      // and 1.23456 as 1.235.
      spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.###"));
    }
    return spinner;
  }

  public static void setAllEditable(boolean editable, JTextComponent... fields) {
    for (JTextComponent field : fields) {
      field.setEditable(editable);
    }
  }
}
