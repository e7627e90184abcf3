/*
 * Marker-export listener: whenever the exporter reports a marker, it posts setProgress(1) on the
 * worker's progress dialog to the Swing event thread, because the export runs on the worker's
 * background thread.
 */
package de.lanteno.mediatool.dialogs;

import de.lanteno.media.components.metadata.ExportListener;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

class ExportMarkerListener implements ExportListener {
    final ExportExcelWorker worker;

    ExportMarkerListener(ExportExcelWorker worker) {
        this.worker = worker;
    }

    @Override
    public void onMarker(Marker2 marker) {
        final ProgressDialog p = worker.progressMonitor;

        SwingUtilities.invokeLater(() -> {
            p.setProgress(1);
        });
    }
}
