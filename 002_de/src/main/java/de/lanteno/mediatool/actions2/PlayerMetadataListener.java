package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.controls.PlaybackController;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.ResourceEvent;
import de.lanteno.media.components.index.ResourceEventType;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.swing2.EdtEventHandler;

/** Reloads the player's metadata when its source was modified. */
public class PlayerMetadataListener extends EdtEventHandler<ResourceEvent> {

	final PlaybackController owner;
	
	public PlayerMetadataListener(PlaybackController owner) {
		this.owner = owner;
	}
	
	
	@Override
	protected void handleEventOnEdt(ResourceEvent resdummy) {
		
		// Only ITEMS_MODIFIED and DESCRIPTIVE_METADATA_CHANGED events (the one the player's own
		// publishMetadata sends) for this player's own RegularFile source trigger a reload.
		if (ResourceEventType.ITEMS_MODIFIED != resdummy.getType()
				&& ResourceEventType.DESCRIPTIVE_METADATA_CHANGED != resdummy.getType()) {
			return;
		}
		
		IoSource f = owner.reset();
		if (!(f instanceof RegularFile)) {
			return;
		}
		
		RegularFile rootFileOfVolume = (RegularFile) f;
		
		try {		
			
			if (TransferEvents.isApplicable(resdummy, rootFileOfVolume)) {
				
				owner.logger.debug("resource updated for player for {}", owner.reset());
				// setMetadata reloads the markers and the in and out points.
				owner.setMetadata(rootFileOfVolume.adaptTo(DescriptiveMetaData.class));
			}
		}
		catch(Exception e) {
			// Errors are logged so a failing reload does not propagate out of the handler.
			owner.logger.warn("error processing resource update event: " + e.getMessage(), e);
		}
	}
	
}
