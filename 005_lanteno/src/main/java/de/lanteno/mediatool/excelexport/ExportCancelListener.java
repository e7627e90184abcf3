/*
 * Forwards per-item export progress to a progress dialog and cancels the export task once the user
 * cancels that dialog.
 */
package de.lanteno.mediatool.excelexport;

import de.lanteno.media.components.cache.MediaRecord;
import de.lanteno.media.components.cache.export.ExportListener;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

class ExportCancelListener implements ExportListener {

    final ProgressDialog progress;
    final ExcelExportTask task;

    ExportCancelListener(ExcelExportTask task, ProgressDialog progress) {
        this.progress = progress;
        this.task = task;
    }

    @Override
    public void onProgress(final MediaRecord item) {
        ProgressDialog current = progress;
        // The cancel check and the increment both run on the event thread; each item adds one
        // step, and cancel(true) also interrupts the worker.
        SwingUtilities.invokeLater(() -> {
            if (current.isCancelled()) {
                task.cancel(true);
            } else {
                current.increment(1);
            }
        });
    }
}
