/*
 * Copies the tag dialog's value field into its value on every document change, storing null in
 * place of empty text.
 */
package de.lanteno.mediatool.sampledb;

import com.google.common.base.Strings;

import de.lanteno.swing.listener.DocumentChangeListener;

import javax.swing.event.DocumentEvent;

class ValueFieldListener extends DocumentChangeListener {
	final EditTagDialog dialog;

	ValueFieldListener(EditTagDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	protected void onDocumentChanged(DocumentEvent ev) {
		dialog.value = Strings.emptyToNull(dialog.valueField.getText());
	}
}
