/*
 * Computes the byte total of one source folder on a SwingWorker background thread and writes it
 * into the model's totalSize on completion.
 */
package de.lanteno.mediatool.offload;

import com.google.common.base.Stopwatch;

import de.lanteno.content.Folder;
import de.lanteno.resources.SizeCounter;
import de.lanteno.resources.SizeCounters;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class SourceSizeWorker extends SwingWorker {

	final Folder folder;
	final OffloadingDialogModel dialog;

	SourceSizeWorker(OffloadingDialogModel dialog, Folder folder) {
		this.dialog = dialog;
		this.folder = folder;
	}

	/**
	 * Sums sizes through folder.measureInto and logs the elapsed time at debug level.
	 */
	protected Long computeTotalSize() {
		Stopwatch stopwatch = Stopwatch.createStarted();
		SizeCounter sizeCounter = SizeCounters.create();
		folder.measureInto(sizeCounter);
		OffloadingDialogModel.LOG.debug("Computation of total size of folder {} took {}", folder, stopwatch.toString());
		return sizeCounter.total();
	}

	@Override
	protected void done() {
		// A cancelled worker skips the update. Failures are logged and leave totalSize as it was.
		if (isDone() && !isCancelled()) {
			try {
				dialog.totalSize.setValue((Number) get());
			} catch (InterruptedException | ExecutionException e) {
				OffloadingDialogModel.LOG.error("Failed to compute total size of source folder {}", dialog.sourceFolder.get(),
						e);
			}
		}
	}

	@Override
	protected Object doInBackground() {
		return computeTotalSize();
	}
}
