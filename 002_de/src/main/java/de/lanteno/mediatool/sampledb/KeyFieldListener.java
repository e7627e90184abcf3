/*
 * Copies the tag dialog's name field into its key on every document change, storing null instead
 * of an empty string.
 */
package de.lanteno.mediatool.sampledb;

import com.google.common.base.Strings;

import de.lanteno.swing.listener.DocumentChangeListener;

import javax.swing.event.DocumentEvent;

class KeyFieldListener extends DocumentChangeListener {
	final EditTagDialog dialog;

	KeyFieldListener(EditTagDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	protected void onDocumentChanged(DocumentEvent ev) {
		dialog.key = Strings.emptyToNull(dialog.keyField.getText());
	}
}
