/*
 * Single-line text field for a multi-edit value, built on first request and prefilled with the
 * original value.
 */
package de.lanteno.mediatool.browse;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

class TextInputField extends TextEditorField {

	final EditMultipleDialog parent2 ;
	
	public TextInputField(EditMultipleDialog parent, String fieldName, String originalValue) {
		super( parent, fieldName, originalValue);
		this.parent2 = parent;
	}

	private JTextField textField = null;

	@Override
	protected JTextComponent getTextComponent() {
		// Cached so initEditor and createEditor work on the same text field; a null original value
		// leaves it empty.
		if (textField == null) {
			textField = new JTextField();
			textField.setText((String)originalValue);
		}
		return textField;
	}

	@Override
	protected Component createEditor() {
		return getTextComponent();
	}

}
