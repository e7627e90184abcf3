/*
 * Called by the extraction task for each processed file. It switches to the event thread and there
 * either cancels the worker, when the progress dialog was cancelled, or advances the dialog by
 * one.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.ExtractionListener;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

class TimestampProgressListener implements ExtractionListener {

    final TimestampWorker worker;

    TimestampProgressListener(TimestampWorker worker) {
        this.worker = worker;
    }

    @Override
    public void onItemProcessed(RegularFile item) {
        final ProgressDialog progress = worker.progressDialog;
        SwingUtilities.invokeLater(() -> {
            if (progress.isCancelled()) {
                // cancel(true) may interrupt the worker thread. The worker's done step then logs
                // the cancellation.
                worker.cancel(true);
            } else {
                progress.increment(1);
            }
        });

    }
}
