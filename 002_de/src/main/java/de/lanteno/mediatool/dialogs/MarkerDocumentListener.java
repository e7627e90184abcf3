/*
 * Forwards every change in a MarkerDialog time field to validateDuration, so the warning and the
 * OK button follow each edit.
 */
package de.lanteno.mediatool.dialogs;

import de.lanteno.swing.listener.DocumentChangeListener;

import javax.swing.event.DocumentEvent;

/**
 * Validates durations on this dialog.
 *
 */
class MarkerDocumentListener extends DocumentChangeListener
{
	final MarkerDialog dialog;

	MarkerDocumentListener(final MarkerDialog forDialog)
	{
		dialog = forDialog;
	}

	@Override
	protected void onDocumentChanged(final DocumentEvent e)
	{
		dialog.validateDuration();
	}
}
