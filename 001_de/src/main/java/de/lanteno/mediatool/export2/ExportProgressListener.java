/*
 * Advances the shared export progress dialog by one step for each processed marker, or cancels the
 * owning export task if the user has cancelled that dialog.
 */
package de.lanteno.mediatool.export2;

import de.lanteno.media.components.metadata.ExtractionListener;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

class ExportProgressListener implements ExtractionListener {

	final ExportTask task;

	ExportProgressListener(final ExportTask task) {
		this.task = task;
	}

	@Override
	public void onMarkerProcessed(final Marker marker) {
		final ProgressDialog progress = task.progress;
		// Hops to the event dispatch thread, where the dialog is read and changed, so the cancel
		// check and the increment happen together there.
		SwingUtilities.invokeLater(() -> {
			if (progress.isCancelled()) {
				task.cancel(true);
			} else {
				progress.increment(1);
			}
		});
	}

}
