/*
 * Runs the clearing off the Swing event thread. doInBackground writes null metadata for each item
 * and publishes each finished entry, so process can advance the progress dialog by the chunk size
 * on the event thread. It then notifies the registry of all changed files once, at the end, after
 * which done reports any failure and closes the dialog.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.cache.ClipMetadata;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.vfs.Content;
import de.lanteno.content.RegularFile;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Does clear the descriptive metadata of a list of items.
 */
class ClearMetadataWorker extends SwingWorker<Void, BrowseItem> {

	final List items;
	final Window
	/** The window that is blocked by the progress dialog. */
	owner;

	final ProgressDialog progress;
	final ClearMetadataAction action;

	ClearMetadataWorker(ClearMetadataAction action, List items, Window owner, ProgressDialog progress) {
		this.items = items;
		this.owner = owner;
		this.progress = progress;
        this.action = action;
    }

	protected Void clearMetadata() {
		List toUpdate = new ArrayList();
		for (Object item : items) {
			BrowseItem entry = (BrowseItem) item;
			RegularFile mediaItem = entry.getItem();
			action.owner.mediaStore.writeMetadata((Content) mediaItem, (ClipMetadata) null
			);
			toUpdate.add(mediaItem);
			publish(entry);

			ItemContextMenu.log.debug("cleared descriptive metadata for {}", mediaItem);
		}

		// Reached only if every write succeeded; an exception in the loop skips this notification
		// and surfaces in done.
		action.owner.mediaProcessor.itemsChanged(toUpdate);
		return null;
	}

	@Override
	protected void done() {
		try {
			get();
		}
		catch (InterruptedException ignored) {
		}
		catch (ExecutionException e) {
			ErrorDialogs.showError(action.owner.actionBuilder, owner, e);
		}
		finally {
			// Runs in finally, so the dialog closes on success, failure and interruption alike.
			progress.close();
		}
	}

	@Override
	protected void process(List<BrowseItem> chunks) {
		progress.advance(chunks.size());
	}

	@Override
	protected Void doInBackground() {
		return clearMetadata();
	}
}
