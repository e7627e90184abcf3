/*
 * Advances the worker's progress dialog by one for each processed frame. The check runs later on
 * the event thread, and once the dialog reports a cancel it cancels the worker instead of
 * incrementing.
 */
package de.lanteno.mediatool.export3;

import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.processing.TaskListener;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

/**
 * Simple listener, update progress dialog.
 */
class ExportProgressListener implements TaskListener {

	final ExcelExportWorker worker;
	
	ExportProgressListener(ExcelExportWorker worker) {
		this.worker = worker;
	}
	
	@Override
	public void onFrameProcessed(Marker marker) {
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
