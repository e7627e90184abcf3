/*
 * Base for multi-edit fields edited as text, where subclasses supply the component and this class
 * wires its document changes back into the field. The value read from the component treats empty
 * text as null.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Strings;

import java.awt.Component;

import javax.swing.text.JTextComponent;

abstract class TextEditorField extends MultiEditField {

	final EditMultipleDialog parent;

	public TextEditorField(EditMultipleDialog parent, String fieldName, String originalValue) {
		super( parent, fieldName, originalValue);
		this.parent = parent;
	}

	@Override
	protected void initEditor() {
		// Subclasses must return the same component on every call, because the listener goes on
		// this instance while createEditor fetches it again.
		JTextComponent textComponent = getTextComponent();
		textComponent.getDocument().addDocumentListener(new TextChangeListener(this, textComponent));
	}

	protected String getTextValue() {
		return Strings.emptyToNull(getTextComponent().getText());
	}

	protected abstract JTextComponent getTextComponent();


	@Override
	protected Component createEditor() {
		return getTextComponent();
	}

	@Override
	protected Object getValue() {
		return getTextValue();
	}

}
