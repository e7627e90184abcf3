/*
 * Forwards each item processed during an export to the worker's ProgressDialog, posting to the
 * Swing event thread, where a cancelled dialog cancels the worker with interruption and otherwise
 * the bar advances by one.
 */
package de.lanteno.mediatool.export;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.ExtractionListener;
import de.lanteno.swing.ProgressDialog;

import javax.swing.SwingUtilities;

class ExportProgressListener implements ExtractionListener {

	final FcpXmlExportWorker worker;

	ExportProgressListener(FcpXmlExportWorker worker) {
		this.worker = worker;
	}

	@Override
	public void onItemProcessed(RegularFile item) {
		ProgressDialog progressMonitor = worker.progressMonitor;
		SwingUtilities.invokeLater(() -> {
			if (progressMonitor.isCancelled()) {
				worker.cancel(true);
			} else {
				progressMonitor.increment(1);
			}
		});
	}
}
