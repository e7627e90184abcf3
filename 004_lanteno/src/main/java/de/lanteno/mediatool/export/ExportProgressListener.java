/*
 * Task listener that turns each processed frame into one progress step on the event dispatch
 * thread, and cancels the worker with interruption once the user has cancelled its progress
 * dialog.
 */
package de.lanteno.mediatool.export;

import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.processing.TaskListener;

import javax.swing.SwingUtilities;

class ExportProgressListener implements TaskListener {
        
        final ExportMarkersStillsWorker worker;
        
        ExportProgressListener(ExportMarkersStillsWorker worker) {
            this.worker = worker;
        }

        @Override
        public void onFrameProcessed(Marker marker) {
            SwingUtilities.invokeLater(() -> {
                if ( this.worker.progressDialog.isCancelled()) {
                    this.worker.cancel(true);
                }
                else {
                    this.worker.progressDialog.advance(1);
                }
            });
        }


}
