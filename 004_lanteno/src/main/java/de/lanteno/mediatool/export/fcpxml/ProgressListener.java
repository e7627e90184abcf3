/*
 * Passes export task progress to the Swing progress dialog: each processed item posts to the event
 * thread, which either advances the dialog by one or, once the user has cancelled it, cancels the
 * worker with interruption.
 */
package de.lanteno.mediatool.export.fcpxml;

import de.lanteno.media.components.processing.TaskListener;
import de.lanteno.content.RegularFile;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

class ProgressListener implements TaskListener {

	final ExportWorker worker;

	ProgressListener(ExportWorker worker) {
		this.worker = worker;
	}

	@Override
	public void onItemProcessed(final RegularFile mediaItem) {
		final ProgressDialog progressMonitor = worker.progressMonitor;
		SwingUtilities.invokeLater(() -> {
			if (progressMonitor.isCancelled())
				worker.cancel(true);
			else
				progressMonitor.increment(1);
		});
	}
}
