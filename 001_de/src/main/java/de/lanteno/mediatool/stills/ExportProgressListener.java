package de.lanteno.mediatool.stills;

import de.lanteno.media.components.metadata.ExtractionListener;
import de.lanteno.media.components.metadata.Marker;

import javax.swing.SwingUtilities;

/**
 * Passes extraction callbacks on to the worker's progress dialog.
 */
class ExportProgressListener implements ExtractionListener {


  final ExportMarkerStillsWorker worker;

  ExportProgressListener(ExportMarkerStillsWorker worker) {
    this.worker = worker;
  }

  @Override
  public void onMarkerProcessed(Marker marker) {

    // The callback can arrive off the event thread, so dialog state is read and changed there.
    // cancel(true) may interrupt the worker thread.
    SwingUtilities.invokeLater(() -> {
      if (worker.progressMonitor.isCancelled()) {
        worker.cancel(true);

      } else {
        worker.progressMonitor.increment(1);
      }
    });

  }
}
