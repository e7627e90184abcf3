/*
 * Writes clip metadata for the media panel's current item on a background thread, then refreshes
 * that item in the main window.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.cache.ClipMetadata;
import de.lanteno.media.components.mediamanager.MediaManagerUtils;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class StoreWorker extends SwingWorker {

	final ClipMetadata pipeline;
	final MediaPanel mediaPanel;

	StoreWorker(MediaPanel parent, ClipMetadata pipelinep) {
		this.pipeline = pipelinep;
		this.mediaPanel = parent;
	}

	protected Void runStore() {
		// Both the writer and the item are read from the panel when the worker runs, not when it
		// is created.
		mediaPanel.metaDataWriter.write(mediaPanel.currentItem, pipeline);
		return null;
	}

	@Override
	protected void done() {
		SwingUtilities.invokeLater(() -> {
			MediaManagerUtils.refresh(mediaPanel.mainWindow, mediaPanel.currentItem, MediaPanel.log);
		});
	}

	@Override
	protected Object doInBackground() {
		return runStore();
	}

}
