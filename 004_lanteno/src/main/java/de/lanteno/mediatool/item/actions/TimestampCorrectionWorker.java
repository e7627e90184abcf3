/*
 * Runs the action's shared timestamp corrector over all selected items on a background thread and
 * reports each finished item through a CorrectionProgressListener. When the work ends, done runs
 * on the event thread: it closes the progress dialog, refreshes the current selection, and then
 * reports the outcome.
 */
package de.lanteno.mediatool.item.actions;

import com.google.common.collect.Lists;

import de.lanteno.app.selection.MediaSelection;
import de.lanteno.media.components.cache.TimestampModel;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class TimestampCorrectionWorker extends SwingWorker<Void, Void> {
	final TimestampModel timestamp;
	final MediaSelection items;
	final ProgressDialog progress;
	final Window owner;
	final SetLastModifiedAction action;

	TimestampCorrectionWorker(SetLastModifiedAction action_,
			TimestampModel ts_, MediaSelection items_, ProgressDialog progressDialog_, Window owner_) {
		this.action = action_;
		this.timestamp = ts_;
		this.items = items_;
		this.progress = progressDialog_;
		this.owner = owner_;
	}

	protected Void correctTimestamps() {
		// The corrector is shared through the action, so the chosen timestamp must be set on it
		// before the run starts.
		action.timestampCorrector.setTimestamp(timestamp);
		action.taskRunner
				.prepare(action.timestampCorrector)
				.items(Lists.newArrayList(items))
				.listener(new CorrectionProgressListener(this))
				.build()
				.run();
		return null;
	}

	@Override
	protected void done() {
		// The progress dialog is finished first, so it closes on success, failure and cancellation
		// alike.
		progress.finish();
		try {
			// The refresh runs before get(), so items are refreshed even after a failed or
			// cancelled run. get() then rethrows a task failure as ExecutionException, or a cancel
			// from the listener as CancellationException.
			action.itemRefresher.refresh(action.selectionSource.selection());
			get();
		} catch (IOException | ExecutionException e) {
			// The cause is shown rather than the wrapping exception.
			ErrorDialogs.showError(action.errorReporter, owner, e.getCause());
		} catch (InterruptedException | CancellationException e) {
			// Cancellation or interruption is only logged at debug level; no dialog is shown.
			action.logger.debug("Timestamp correction canceled or interrupted: {}", e);
		}
	}

	@Override
	protected Void doInBackground() {
		return correctTimestamps();
	}
}
