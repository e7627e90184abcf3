/*
 * Advances a progress dialog by one step per exported file and cancels the export task once the
 * user cancels that dialog.
 */
package de.lanteno.mediatool.excelexport;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.cache.export.ExportListener;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

class ExportProgressListener implements ExportListener {

    final ProgressDialog progress;
    final ExcelExportTask task;

    ExportProgressListener(ExcelExportTask task, ProgressDialog progress) {
        this.progress = progress;
        this.task = task;
    }

    @Override
    public void onProgress(final RegularFile item) {
        ProgressDialog current = progress;
        // The dialog is checked and updated on the event thread rather than on the thread that
        // reports progress; cancel(true) also interrupts the worker running the export.
        SwingUtilities.invokeLater(() -> {
            if (current.isCancelled()) {
                task.cancel(true);
            } else {
                current.increment(1);
            }
        });
    }
}
