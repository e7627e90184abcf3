/*
 * Forwards every change to a text component's document into the owning field as its new value,
 * turning empty text into null.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Strings;

import de.lanteno.swing.listener.DocumentChangeListener;

import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

class TextChangeListener extends DocumentChangeListener {

	final TextEditorField owner;
	final JTextComponent component;

	TextChangeListener(TextEditorField owner, JTextComponent component) {
		this.owner = owner;
		this.component = component;
	}

	@Override
	protected void onDocumentChanged(DocumentEvent event) {
		// Mapping empty text to null gives the same value getTextValue returns, so a cleared
		// component and a missing original value compare alike.
		owner.setValue(Strings.emptyToNull(component.getText()));
	}

}
