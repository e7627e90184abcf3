/*
 * Counts processed items rather than markers: each processed file steps the shared progress dialog
 * by one on the event dispatch thread, or cancels the task if the dialog was cancelled.
 */
package de.lanteno.mediatool.export2;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.ExtractionListener;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

class ExportStatusListener implements ExtractionListener {

	final ExportTask task;

	ExportStatusListener(final ExportTask task) {
		this.task = task;
	}

	@Override
	public void onItemProcessed(final RegularFile item) {
		final ProgressDialog progress = task.progress;
		SwingUtilities.invokeLater(() -> {
			if (progress.isCancelled()) {
				task.cancel(true);
			} else {
				progress.increment(1);
			}
		});
	}
}
