/*
 * Saves the given metadata through the panel's metadata store for the panel's current source. Once
 * that finishes, it publishes a metadata-changed event for the panel's project session.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Saves the descriptive metadata in the background and then announces
 * the change on the EDT.
 */
class MetadataLoader extends SwingWorker<Void, Void> {
	final DescriptiveMetaData metadata;
	final AVMetaDataPanel owner;
	
	MetadataLoader(AVMetaDataPanel owner, DescriptiveMetaData metadata) {
		this.owner = owner;
		this.metadata = metadata; 
	}
	
	protected Void loadMetadata() {
		// owner.metadataSource is read when the worker runs, not when the loader is created.
		owner.metadataStore.saveMetadataForContext(owner.metadataSource, metadata);
		return null;
	}
	
	@Override
	protected void done() {
		// done already runs on the EDT, so invokeLater pushes the event to a later EDT turn. The
		// event is published even if saving threw, because done runs in either case.
		SwingUtilities.invokeLater(() -> TransferEvents.publishMetadataChanged(owner.projectSession, owner.metadataSource, AVMetaDataPanel.LOG));
	}

	@Override
	protected Void doInBackground() {
		return loadMetadata();
	}
}
