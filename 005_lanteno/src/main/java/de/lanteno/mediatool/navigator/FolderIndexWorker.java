/*
 * Runs one folder indexing request on a SwingWorker background thread. doInBackground passes the
 * stored provider path, indexing mode and delay to that path's provider. done then runs on the
 * event thread and writes any failure to the tree model's shared logger.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.content.FsPath;

import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.index.ProviderPath;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FolderIndexWorker extends SwingWorker<Void, Void> {

	final ProviderPath volumePath;
	final IndexingMode priority;
	final int delayMillis;
	final NavigatorTreeModel model;

	FolderIndexWorker(NavigatorTreeModel model, ProviderPath volumePath, IndexingMode priority, int delayMillis) {
		this.volumePath = volumePath;
		this.priority = priority;
		this.delayMillis = delayMillis;
		this.model = model;
	}

	protected Void indexVolume() {
		VolumeProvider provider = volumePath.getProvider();
		FsPath folder = volumePath.getPath();
		// Only FILE_DATA metadata is requested, and the delay is passed on in milliseconds exactly
		// as given.
		provider.indexFolder(folder, priority, false, false, delayMillis, model, MetadataType.FILE_DATA);
		return null;
	}

	@Override
	protected void done() {
		// get() rethrows any exception from indexVolume wrapped in ExecutionException, so
		// background failures reach the log here.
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
