/*
 * Advances the export task's progress dialog by one for each item the exporter reports as
 * exported, posting the update to the Swing event thread.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.ProgressListener;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

class ExportTaskProgressListener implements ProgressListener {

    final ExportFcpXmlTask task;

    ExportTaskProgressListener(final ExportFcpXmlTask exportFcpXmlTask) {
        this.task = exportFcpXmlTask;
    }


    @Override
    public void itemExported(final RegularFile item) {
        final ProgressDialog p = task.progressMonitor;
        // itemExported may run on the background export thread, so the dialog update is posted to
        // the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> {
            p.increment(1);
        });
    }

}
