/*
 * Clears cached thumbnails when a volume provider reports events. Only ITEMS_MODIFIED and
 * ITEMS_REMOVED events are handled; every other type is ignored.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.ResourceEventType;
import de.lanteno.media.components.index.VolumeProviderResourceEvent;
import de.lanteno.content.FsPath;
import de.lanteno.support.events.EventHandler;

import java.io.IOException;

class CacheEventListener implements EventHandler<VolumeProviderResourceEvent> {

	final MediaCache cache;
	
	CacheEventListener(final MediaCache cache) {
		this.cache = cache;
	}

	@Override
	public void handleEvent(final VolumeProviderResourceEvent event) {
		if (event.getType().equals(ResourceEventType.ITEMS_MODIFIED) ||
				event.getType().equals(ResourceEventType.ITEMS_REMOVED)) {
			FileSystemProvider provider = event.getProvider();

			// Each path is resolved against the provider's volume file system and cleared on its
			// own, so an I/O error is logged and the loop goes on.
			for (FsPath context : event.getPaths()) {
				try {
					cache.clearThumbnails(provider.getVolume().getFileSystem().resolve(context));
				} catch (IOException e) {
					cache.logger.error("Error clearing cache for {}", context, e);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

}
