/*
 * Item-export listener: whenever the exporter reports an item, it posts setProgress(1) on the
 * worker's progress dialog to the Swing event thread, because the export runs on the worker's
 * background thread.
 */
package de.lanteno.mediatool.dialogs;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.ExportListener;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

class ExportItemListener implements ExportListener {
    final ExportExcelWorker worker;

    ExportItemListener(ExportExcelWorker worker) {
        this.worker = worker;
    }

    @Override
    public void onItem(RegularFile item) {
        final ProgressDialog p = worker.progressMonitor;

        SwingUtilities.invokeLater(() -> {
            p.setProgress(1);
        });
    }
}
