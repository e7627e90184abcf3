/*
 * Factories for read-only, label-styled text fields and text areas, plus small helpers for
 * updating text, posting delayed action events and configuring spinner editors. Every text-area
 * factory funnels into newConfigurableTextArea and differs only in its defaults. A size of 0
 * columns and 0 rows is used when none is given, word wrapping is on except where
 * newTextAreaWithoutSelectAll is told otherwise, and select-all on focus is off unless requested.
 */
package de.lanteno.swing.autocomplete;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;

import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.JTextComponent;

/**
 * Some commonly used swing objects are rather plain or cumbersome.
 *
 */
public class TextComponents {
  public static JTextComponent newReadOnlyField() {
    return newLabeledField(null);
  }

  public static JTextComponent newLabeledField(final String text) {
    final JTextField field;
    // Null text uses the no-argument constructor, which gives an empty field.
    if (text!=null) {
      field = new JTextField(text);
    } else {
      field = new JTextField();
    }
    StyleClasses.addStyleClasses(field, StyleClass.LABEL);
    // Every field made here starts read-only; setEditableAll can switch that later.
    field.setEditable(false);
    return field;
  }

  public static JTextComponent newTextArea() {
    return newTextAreaWithText(null);
  }

  public static JTextComponent newTextAreaWithText(final String text) {
    return newSizedTextArea(text, 0, 0);
  }
  public static JTextComponent newWrappingTextArea(final String text, final boolean selectAllOnFocus) {
    return newWrappingSizedTextArea(text, 0, 0, selectAllOnFocus);
  }

  public static JTextComponent newSizedTextArea(final String text, final int columns, final int rows) {
    return newWrappingSizedTextArea(text, columns, rows, false);
  }
  
  public static JTextComponent newEmptySizedTextArea(final int columns, final int rows)
  {
	  return newSizedTextArea(null, columns, rows);
  }
  
  public static JTextComponent newWrappingSizedTextArea(String text, int columns, int rows,
                                                        boolean selectAllOnFocus) {
    return newConfigurableTextArea(text, columns, rows, true, selectAllOnFocus);
  }

  public static JTextComponent newTextAreaWithoutSelectAll(String text, int columns, int rows, boolean wrap) {
    return newConfigurableTextArea(text, columns, rows, wrap, false);
  }
  
  public static JTextComponent newConfigurableTextArea(String text, int columns, int rows,
			boolean wrap, boolean selectAllOnFocus) {
		final JTextArea textComp;
		if (text != null) {
			// JTextArea takes rows before columns, the reverse of this method's parameter order.
			textComp = new JTextArea(text, rows, columns);
		} else {
			// With 0 rows and 0 columns, the preferred size follows the text content.
			textComp = new JTextArea(rows, columns);
		}
		StyleClasses.addStyleClasses(textComp, StyleClass.LABEL);
		if (selectAllOnFocus) {
		  // Select-all on focus is only requested through a style class; no focus listener is
		  // added here.
		  StyleClasses.addStyleClasses(textComp, StyleClass.ENABLE_SELECT_ALL_ON_FOCUS);
		}
		
		textComp.setEditable(false);

		if (wrap) {
			textComp.setLineWrap(true);
			// Word-style wrapping applies only once line wrapping is on; it then breaks lines at
			// word boundaries.
			textComp.setWrapStyleWord(true);
		}
    return textComp;
  }

  /**
   * Set the text of a text component if the content is different than the passed in text.
   *
   * @param t component to conditionally modify
   * @param text text to set
   * @return the same text component
   */
  public static JTextComponent setTextIfChanged(JTextComponent t, String text) {
    // An identical text is not set again, so document listeners see no remove and insert events
    // for it. t.getText() must not return null.
    if (!t.getText().equals(text)) {
      t.setText(text);
    }
    return t;
  }

  /**
   * Posts an action event on the field after its document changed, delayed by
   * {@code delayMillis}, and registers the given listener for these events.
   */
  public static JTextField bindActionListener(final JTextField field, final ActionListener updater, final int delayMillis) {
    // Both registrations are needed: ActionPoster posts events on the field, and the field
    // delivers them to updater.
    field.getDocument().addDocumentListener(new ActionPoster(delayMillis, field));
    field.addActionListener(updater);
    return field;
  }
  
  /**
   * Makes the spinner commit its value on every valid edit.
   */
  public static JSpinner commitOnValidEdit(final JSpinner spinner) {
	  final JComponent editor = spinner.getEditor();
	  // Assumes the spinner's default editor, whose first child is a JFormattedTextField with a
	  // DefaultFormatter; any other editor makes these casts throw ClassCastException.
	  final JFormattedTextField textField = (JFormattedTextField) editor.getComponent(0);
	  DefaultFormatter formatter = (DefaultFormatter) textField.getFormatter();
	  // The spinner value now follows each valid keystroke instead of waiting for Enter or a focus
	  // change.
	  formatter.setCommitsOnValidEdit(true);
	  return spinner;
  }

  public static JSpinner useDecimalEditor(final JSpinner spinner) {
    if (spinner.getModel() instanceof SpinnerNumberModel) {
      // The pattern shows up to three decimals and drops trailing zeros: 2.0 shows as 2 and
      // 1.23456 as 1.235. Spinners with other models are returned unchanged.
      spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.###"));
    }
    return spinner;
  }

  public static void setEditableAll(final boolean editable, final JTextComponent ... f) {
	  // An empty argument list changes nothing.
	  for (final JTextComponent r : f) {
		  r.setEditable(editable);
	  }
  }
}
