/*
 * Single-line text row whose field is created on the first component() call and seeded with the
 * original value. bindListeners makes that first call before adding the listener, so the seeding
 * does not count as an edit.
 */
package de.lanteno.mediatool.filter;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

class TextFieldEditor extends TextEditor {

    private JTextField textField = null;

    TextFieldEditor(MultipleEditDialog dialog, String labelKey, String originalValue) {
        super(dialog, labelKey, originalValue);
    }

    @Override
    protected JTextComponent component() {
        if (textField == null) {
            textField = new JTextField();
            textField.setText(originalValue);
        }
        return textField;
    }

    @Override
    protected Component inputComponent() {
        return component();
    }
}
