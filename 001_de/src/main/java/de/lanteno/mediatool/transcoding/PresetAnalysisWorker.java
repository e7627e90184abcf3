/*
 * SwingWorker that runs the owner's transcoder analysis over its source items off the event
 * thread. In done, it stores the results in the owner's mediaInfo, clears pendingCheck, closes the
 * busy indicator and queues the onDone callback. If analysis threw, the cause is logged and shown
 * in an error dialog, and onDone is not run.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.media.components.transcode.InputAnalysisResults;
import de.lanteno.swing.ProgressDialog;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

@SuppressWarnings("rawtypes")
class PresetAnalysisWorker extends SwingWorker {
	final ProgressDialog busyIndicator;
	final Runnable onDone;

	final TranscodingDialog owner;

	PresetAnalysisWorker(TranscodingDialog o, ProgressDialog busyIndicator, Runnable onDone) {
		owner = o;
		this.busyIndicator = busyIndicator;
		this.onDone = onDone;
	}

	protected InputAnalysisResults analyze() {
		return owner.transcoder.analyzeInputs(owner.sourceItems);
	}

	@Override
	protected void done() {
		try {
			owner.mediaInfo = (InputAnalysisResults) get();
			owner.pendingCheck = false;
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			owner.pendingCheck = false;
			owner.logger.error("Error analyzing input", e.getCause());
			busyIndicator.finish();
			ErrorDialogs.showError(owner.application, owner.getOwner(), "Error analyzing input",
					e.getCause());
			return;
		}
		busyIndicator.finish();
		if (onDone != null) {
			SwingUtilities.invokeLater(onDone);
		}
	}

	@Override
	protected Object doInBackground() {
		return analyze();
	}
}
