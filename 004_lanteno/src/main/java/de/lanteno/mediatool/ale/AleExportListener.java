/*
 * Forwards per-file progress from the extraction task to the worker's progress dialog. Each
 * processed file advances the dialog by one on the Swing event thread. If the user has cancelled
 * the dialog, the worker is cancelled instead.
 */
package de.lanteno.mediatool.ale;

import de.lanteno.media.components.metadata.ExtractionListener;
import de.lanteno.content.RegularFile;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

class AleExportListener implements ExtractionListener {

    final AleExportWorker worker;

    AleExportListener(AleExportWorker worker) {
        this.worker = worker;
    }

    @Override
    public void onItemProcessed(RegularFile processed) {
        final ProgressDialog progress = worker.progress;
        SwingUtilities.invokeLater(() -> {
            if(progress.isCancelled()) {
                worker.cancel(true);
            } else {
                progress.increment(1);
            }
        });
    }
}
