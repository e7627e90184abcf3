/*
 * Runs the legacy license page's updateActivationState from onTimeout, with the delay handed to
 * the superclass; the page registers one instance with delay 300 on both of its input documents.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.swing.autocomplete.DebouncedDocumentListener;

class DebouncedKeyUpdate extends DebouncedDocumentListener
{
	final LegacyLicensePage dialog;

	DebouncedKeyUpdate(LegacyLicensePage dialog, int delay)
	{
		super(delay);
		this.dialog = dialog;
	}

	@Override
	protected void onTimeout()
	{
		dialog.updateActivationState();
	}
}
