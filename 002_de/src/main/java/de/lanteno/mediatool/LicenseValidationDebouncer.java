package de.lanteno.mediatool;

import de.lanteno.swing.text.Debouncer;

/**
 * Runs license validation once edits have paused for waitMillis.
 */
class LicenseValidationDebouncer extends Debouncer {
	
	final LicenseDialog dialog;

	LicenseValidationDebouncer(LicenseDialog dialog, int waitMillis) {
		super(waitMillis);
		this.dialog = dialog;
	}

	@Override
	protected void fire() {
		dialog.defaultFlags();
	}

}
