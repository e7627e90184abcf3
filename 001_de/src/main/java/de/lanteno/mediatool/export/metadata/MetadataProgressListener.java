/*
 * Links extraction progress to the worker: for each processed item it either cancels the worker,
 * if the user cancelled the dialog, or publishes one step.
 */
package de.lanteno.mediatool.export.metadata;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.ExtractionListener;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

class MetadataProgressListener implements ExtractionListener {

	final MetadataExportWorker worker;

	MetadataProgressListener(final MetadataExportWorker worker) {
		this.worker = worker;
	}

	@Override
	public void onItemProcessed(final RegularFile item) {
		final ProgressDialog mon = worker.monitor;
		// The dialog state is read on the event thread, and cancel(true) may interrupt the
		// background thread.
		SwingUtilities.invokeLater(() -> {
			if (mon.isCancelled()) {
				worker.cancel(true);
			} else {
				worker.publishProgress(1);
			}
		});
	}
}
