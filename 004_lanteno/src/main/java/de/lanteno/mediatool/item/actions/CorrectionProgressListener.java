/*
 * Feeds each file finished by a timestamp correction run back to the worker's progress dialog, and
 * cancels the worker once the user has cancelled that dialog.
 */
package de.lanteno.mediatool.item.actions;

import de.lanteno.media.components.processing.TaskListener;
import de.lanteno.content.RegularFile;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

class CorrectionProgressListener implements TaskListener {
	final TimestampCorrectionWorker worker;

	CorrectionProgressListener(TimestampCorrectionWorker androidPukeRaceCondition) {
		this.worker = androidPukeRaceCondition;
	}

	@Override
	public void onItemProcessed(RegularFile item) {
		final ProgressDialog progressDialog = worker.progress;
		// The task runs inside the worker's doInBackground, so the dialog is read and updated only
		// on the event thread.
		SwingUtilities.invokeLater(() -> {
			if (progressDialog.isCancelled()) {
				// Kill the worker if the user hit cancel.
				worker.cancel(true);
			} else {
				progressDialog.increment(1);
			}
		});
	}
}
