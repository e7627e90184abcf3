/*
 * Forwards per-item callbacks from the export task to the worker. For each processed file it
 * schedules, on the Swing event thread, either cancellation of the worker if the progress dialog
 * was cancelled, or a progress step of one.
 */
package de.lanteno.mediatool.export.targets;

import de.lanteno.media.components.processing.TaskListener;
import de.lanteno.content.RegularFile;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

class ExportProgressListener implements TaskListener {

    final ExportWorker worker;

    ExportProgressListener(ExportWorker worker) {
        this.worker = worker;
    }

    @Override
    public void onItemProcessed(RegularFile file) {
        ProgressDialog progressMonitor = worker.progressMonitor;
        SwingUtilities.invokeLater(() -> {
            if (progressMonitor.isCancelled()) {
                worker.cancel(true);
            } else {
                worker.publishProgress(1);
            }
        });
    }

}
