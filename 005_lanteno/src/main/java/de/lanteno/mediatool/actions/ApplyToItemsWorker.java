/*
 * Clears chosen metadata categories from the cache for each selected media item on a background
 * thread and reports progress. processItems clears and publishes one item at a time, process adds
 * the published chunks to a running count for the progress dialog, and done surfaces a failure in
 * an error dialog and closes the progress dialog. The cache and injector are read from the owning
 * ClearCacheAction.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.app.desktop.Selection;
import de.lanteno.filesystem.MediaItem;
import de.lanteno.media.components.cache.MetadataType;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ApplyToItemsWorker extends SwingWorker<Void, MediaItem> {

	final Selection<MediaItem> items;
	final ProgressDialog progress;
	final ClearCacheAction action;
	final List<MetadataType> targets;
	final Window parent;
	/**
	 * Items acknowledged so far; only process updates it.
	 */
	int processedCount = 0;

	ApplyToItemsWorker(ClearCacheAction action, Selection<MediaItem> items, ProgressDialog progress, List<MetadataType> targets, Window parent) {
		super();
		this.action = action;
		this.items = items;
		this.progress = progress;
		this.targets = targets;
		this.parent = parent;
	}

	@Override
	protected Void doInBackground() {
		return processItems();
	}

	protected Void processItems() {
		for (MediaItem item : items) {
			// Cancellation is checked before each item, so the item being cleared always finishes
			// first.
			if (progress.isCancelled()) {
				break;
			}
			action.cache.clearItemCategories(item, targets.toArray(new MetadataType[0]));
			publish(item);
		}
		return null;
	}

	@Override
	protected void process(List<MediaItem> chunks) {
		processedCount += chunks.size();
		// The dialog gets an absolute count: chunks of 2 and then 3 items set it to 2 and then 5.
		progress.setProgress(processedCount);
	}

	@Override
	protected void done() {
		// get rethrows a background failure as ExecutionException, whose cause is shown; the
		// progress dialog is closed in every case.
		try {
			get();
		} catch (ExecutionException e) {
			ErrorDialogs.showError(action.injector, parent, e.getCause());
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			progress.close();
		}
	}
}
