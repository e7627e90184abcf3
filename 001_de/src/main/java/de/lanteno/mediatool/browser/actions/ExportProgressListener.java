/*
 * Relays each item the extraction task reports as processed to the export worker on the Swing
 * event thread: if the progress dialog was cancelled the worker is cancelled, otherwise one step
 * of progress is published.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.ExtractionListener;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

class ExportProgressListener implements ExtractionListener {

    final ExportWorker worker;

    ExportProgressListener(final ExportWorker worker) {
        this.worker = worker;
    }

    @Override
    public void onItemProcessed(final RegularFile item) {
        ProgressDialog progressDialog = worker.progressMonitor;
        SwingUtilities.invokeLater(() -> {
            if (progressDialog.isCancelled()) {
                worker.cancel(true);
            } else {
                worker.publishProgress(1);
            }
        });
    }
}
