/*
 * Runs the recursive cache clearing for a list of folders on a background thread. processItems
 * calls the cache once per folder, passing a callback tied to the progress dialog's cancel state
 * and the categories as an array; done reports a failure and closes the dialog. The cache comes
 * from the owning ClearCacheRecursiveAction.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.content.Folder;

import de.lanteno.content.VisitResult;

import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.cache.MetadataType;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ClearCacheWorker extends SwingWorker<Void, Folder> {

	final List<Folder> items;
	final ProgressDialog progress;
	final ClearCacheRecursiveAction action;
	/**
	 * Categories to clear as chosen in the dialog, passed on unchanged as varargs.
	 */
	final List<MetadataType> ignored;
	final Window window;

	ClearCacheWorker(ClearCacheRecursiveAction action, List<Folder> items, ProgressDialog progress, List<MetadataType> ignored, Window window) {
		super();
		this.action = action;
		this.items = items;
		this.progress = progress;
		this.ignored = ignored;
		this.window = window;
	}

	@Override
	protected Void doInBackground() {
		return processItems();
	}

	protected Void processItems() {

		for (Folder item : items) {
			MetadataCache cache = action.cache;
			ProgressDialog dialog = progress;
			// The callback answers TERMINATE once the user has cancelled and CONTINUE otherwise;
			// the loop itself does not check cancellation, so each remaining folder still gets a
			// call with the same callback.
			cache.clearFolderCategoriesRecursive(item, true, () -> {
				if (dialog.isCancelled()) return VisitResult.TERMINATE;
				return VisitResult.CONTINUE;
			}, ignored.toArray(new MetadataType[0]));
		}
		return null;
	}

	@Override
	protected void done() {
		// get rethrows a background failure as ExecutionException, whose cause is shown; the
		// progress dialog is closed in every case.
		try {
			get();
		} catch (ExecutionException e) {
			ErrorDialogs.showError(action.injector, window, e.getCause());
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			progress.close();
		}
	}
}
