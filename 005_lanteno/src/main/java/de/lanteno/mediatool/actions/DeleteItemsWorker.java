/*
 * Deletes a list of file-system nodes on a background thread. deleteItems removes each existing
 * node, recursively for directories, records the nodes that are gone afterwards and advances the
 * progress after each one; its finally block publishes the recorded deletions to the workspace
 * even when a deletion throws. done closes the progress dialog, logs the nodes that remain and
 * shows any failure.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.filesystem.DeleteVisitor;
import de.lanteno.content.Folder;

import de.lanteno.content.FsNode;

import de.lanteno.format.EntryNames;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DeleteItemsWorker extends SwingWorker<Void, FsNode> {

	final List<FsNode> items;
	final ProgressDialog progress;
	final DeleteItemsAction action;
	/**
	 * Nodes confirmed gone; they are published to the workspace and removed from items in done.
	 */
	private List<FsNode> deleted = new ArrayList<>();
	private int processedCount;
	final Window window;

	DeleteItemsWorker(DeleteItemsAction action, List<FsNode> items, ProgressDialog progress, Window w) {
		super();
		this.action = action;
		this.items = items;
		this.progress = progress;
		this.window = w;

	}

	@Override
	protected Void doInBackground() {
		return deleteItems();
	}

	protected Void deleteItems() {
		try {
			for (FsNode item : items) {
				action.logger.debug("deleting resource {}", EntryNames.nameOf(item));
				// A node that is already missing skips the delete call but still counts as deleted
				// below.
				if (item.exists()) {
					if (item.isDirectory()) {
						// A directory node is expected to be a Folder so it can be deleted with
						// its contents.
						Folder dir = (Folder) item;
						dir.deleteRecursively(DeleteVisitor.create(action.logger));
					} else {
						item.delete();
					}
				}
				// Success is judged by checking existence again, not by a result from the delete
				// call.
				if (!item.exists()) {
					deleted.add(item);
				}
				// Progress advances once per node, whether or not its deletion succeeded.
				process(Collections.singletonList(item));
			}
		} finally {
			action.logger.debug("publishing deletions");
			action.workspace.publishDeletions(deleted);
		}
		return null;
	}

	@Override
	protected void process(List<FsNode> chunks) {
		processedCount += chunks.size();
		progress.setProgress(processedCount);
	}

	@Override
	protected void done() {
		progress.close();
		// This changes the list passed in by DeleteItemsAction; afterwards it holds only the nodes
		// that still exist.
		items.removeAll(deleted);
		if (!items.isEmpty()) {
			action.logger.warn("Could not delete {}", items.stream().map(EntryNames::nameOf).toArray());
		}
		// A background failure is shown with its ExecutionException wrapper; an interrupted wait
		// shows nothing.
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			ErrorDialogs.showError(action.injector, window, e);
		}
	}

}
