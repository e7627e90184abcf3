package de.lanteno.mediatool.actions2;

import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.MediaEventUtils;
import de.lanteno.media.components.index.ResourceEventType;
import de.lanteno.media.components.index.VolumeProviderResourceEvent;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.swing2.AbstractEventHandler;

/** Reloads the player's metadata when its source was modified. */
class PlayerMetadataListener extends AbstractEventHandler<VolumeProviderResourceEvent> {

	final PlayerController owner;
	
	PlayerMetadataListener(PlayerController owner) {
		this.owner = owner;
	}
	
	
	@Override
	public void handle(VolumeProviderResourceEvent resdummy) {
		
		// Only ITEMS_MODIFIED events for this player's own RegularFile source trigger a reload.
		if (ResourceEventType.ITEMS_MODIFIED != resdummy.getType()) {
			return;
		}
		
		IoSource f = owner.getSource();
		if (!(f instanceof RegularFile)) {
			return;
		}
		
		RegularFile rootFileOfVolume = (RegularFile) f;
		
		try {		
			
			if (MediaEventUtils.matchesEvent(resdummy, rootFileOfVolume)) {
				
				owner.log.debug("resource updated for player for {}", owner.getSource());
				// setAudioStream reloads the markers and updates the zoom panel with the new item.
				owner.setAudioStream(rootFileOfVolume.adaptTo(MediaItem.class));
			}
		}
		catch(Exception e) {
			// Errors are logged so a failing reload does not propagate out of the handler.
			owner.log.warn("error processing resource update event: " + e.getMessage(), e);
		}
	}
	
}
