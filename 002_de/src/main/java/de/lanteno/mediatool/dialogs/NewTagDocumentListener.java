package de.lanteno.mediatool.dialogs;

import de.lanteno.swing.listener.DocumentChangeListener;

import javax.swing.event.DocumentEvent;

/**
 * Revalidates the tag name whenever the name field changes.
 *
 */
class NewTagDocumentListener extends DocumentChangeListener
{
	final NewTagDialog dialog;

	NewTagDocumentListener(final NewTagDialog dialog)
	{
		this.dialog = dialog;
	}

	/**
	 * Every edit of the name field revalidates it, so the OK state follows the text.
	 */
	@Override
	public void onDocumentChanged(final DocumentEvent e)
	{
		dialog.defaultFlags();
	}
}
