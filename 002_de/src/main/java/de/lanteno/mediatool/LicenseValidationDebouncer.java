/*
 * Document listener that, once edits pause for the given wait, runs the dialog's license
 * validation through defaultFlags.
 */
package de.lanteno.mediatool;

import de.lanteno.swing.autocomplete.DebouncedDocumentListener;

class LicenseValidationDebouncer extends DebouncedDocumentListener {
	
	final LicenseDialog dialog;

	LicenseValidationDebouncer(LicenseDialog dialog, int waitMillis) {
		super(waitMillis);
		this.dialog = dialog;
	}

	@Override
	protected void onTimeout() {
		dialog.defaultFlags();
	}

}
