/*
 * Advances the progress dialog of an FcpXmlExportWorker by one for each item the exporter reports
 * as exported, posting the update to the Swing event thread.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.ProgressListener;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

class ExportWorkerProgressListener implements ProgressListener {

    final FcpXmlExportWorker worker;

    ExportWorkerProgressListener(final FcpXmlExportWorker fcpXmlExportWorker) {
        this.worker = fcpXmlExportWorker;
    }


    @Override
    public void itemExported(final RegularFile item) {
        final ProgressDialog p = worker.progressMonitor;
        // itemExported may run on the worker's background thread, so the increment is queued on
        // the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> {
            p.increment(1);
        });
    }

}
