/*
 * Summarizes the model's items with ItemSummarizer on a SwingWorker background thread, stores any
 * failure in the model's exportError, and publishes the summary to validationResult in done, which
 * Swing runs on the event thread.
 */
package de.lanteno.mediatool.export;

import de.lanteno.media.components.export.fcpxml.ItemMetadataSummary;
import de.lanteno.media.components.export.fcpxml.ItemSummarizer;

import javax.swing.SwingWorker;

class ValidationWorker extends SwingWorker {
	private ItemMetadataSummary result;
	final ExportDialogModel dialog;

	ValidationWorker(ExportDialogModel dialog) {
		this.dialog = dialog;
	}

	protected Void validate() {
		try {
			result = ItemSummarizer.summarize(dialog.items);
		} catch (Exception e) {
			dialog.exportError.set(e);
		}
		return null;
	}

	@Override
	protected void done() {
		// After a failure result is still null, so validationResult becomes null and isExportReady
		// stays false.
		dialog.validationResult.set(result);
	}

	@Override
	protected Object doInBackground() {
		return validate();
	}
}
