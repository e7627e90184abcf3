/*
 * Advances the worker's progress dialog by one for each processed item. The check runs later on
 * the event thread, and once the dialog reports a cancel it cancels the worker instead of
 * incrementing.
 */
package de.lanteno.mediatool.export3;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.processing.TaskListener;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

/**
 * Simple listener, update progress dialog.
 */
class ExportStatusListener implements TaskListener {

	final ExcelExportWorker worker;
	
	ExportStatusListener(ExcelExportWorker worker) {
		this.worker = worker;
	}
	
	@Override
	public void onItemProcessed(RegularFile item) {
		final ProgressDialog progress = worker.progress;
		SwingUtilities.invokeLater(() -> {
			if (progress.isCancelled()) {
				worker.cancel(true);
			}
			else {
				progress.increment(1);
			}
		});
	}
	
}
