package de.lanteno.mediatool.navigator;

import de.lanteno.content.FsPath;

import de.lanteno.media.components.mediamanager.IndexAspect;
import de.lanteno.media.components.mediamanager.IndexPriority;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.ProviderLocation;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Submits one file-data indexing task off the Swing event thread. done() runs on the event thread
 * and only logs failures.
 */
class FolderIndexWorker extends SwingWorker<Void, Void> {

	final ProviderLocation volumePath;
	final IndexPriority priority;
	final int delayMillis;
	final NavigatorTreeModel model;

	FolderIndexWorker(NavigatorTreeModel model, ProviderLocation volumePath, IndexPriority priority, int delayMillis) {
		this.volumePath = volumePath;
		this.priority = priority;
		this.delayMillis = delayMillis;
		this.model = model;
	}

	protected Void indexVolume() {
		MediaProvider provider = volumePath.getProvider();
		FsPath folder = volumePath.getPath();
		provider.submitTask(folder, priority, false, false, delayMillis, model, IndexAspect.FILE_DATA);
		return null;
	}

	@Override
	protected void done() {
		// get() rethrows a failure from submitTask wrapped in ExecutionException, which is logged
		// here and not propagated.
		try {
			get();
		} catch (InterruptedException e) {
			NavigatorTreeModel.log.warn("Interrupted", e);
		} catch (ExecutionException e) {
			NavigatorTreeModel.log.error("Error triggering indexing", e);
		}
	}

	@Override
	protected Void doInBackground() {
		return indexVolume();
	}

}
