/*
 * Clears the index and the media cache on a background thread, for whichever of the owning
 * dialog's flags are set, and updates the progress text before each step. done runs after the work
 * ends. It shows any failure from the background work through ErrorDialogs and always finishes the
 * progress dialog.
 */
package de.lanteno.mediatool;

import de.lanteno.swing.ProgressDialog;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ClearTmpDataWorker extends SwingWorker {
	final ProgressDialog progress;
	final ClearTmpDataDialog owner;

	ClearTmpDataWorker(ClearTmpDataDialog owner, ProgressDialog progress) {
		this.owner = owner;
		this.progress = progress;
	}

	protected Void clearData() {
		// The index is flushed before the cache; if flushing throws, the cache is not cleared.
		if (owner.clearIndex) {
			owner.action.log.info("Clearing index at user request");
			progress.setText(Resources.getString("ClearTmpDataAction.ProgressDialog.Labels.ClearIndex"));
			owner.action.tempDataManager.flush();
		}
		if (owner.clearCache) {
			owner.action.log.info("Clearing cache at user request");
			progress.setText(Resources.getString("ClearTmpDataAction.ProgressDialog.Labels.ClearCache"));
			owner.action.mediaCache.clearCache();
		}
		return null;
	}

	@Override
	protected void done() {
		// get rethrows a failure from clearData wrapped in an ExecutionException; its cause is
		// what gets shown.
		try {
			get();
		} catch (InterruptedException ignore) {
			// ignore
		} catch (ExecutionException e) {
			ErrorDialogs.showError(
					owner.action.application,
					owner.getOwner(),
					e.getCause()
			);
		}
		finally {
			// In finally, so the progress dialog closes even after an error or an interrupt.
			progress.finish();
		}
	}

	@Override
	protected Object doInBackground() {
		return clearData();
	}

}
