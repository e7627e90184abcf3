/*
 * Reacts to folder-creation events by logging them through the navigator's logger and making the
 * new folder the navigator's active volume.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.support.events.EventHandler;
import de.lanteno.mediatool.events.FolderCreationEvent;

class FolderCreatedHandler implements EventHandler<FolderCreationEvent> {

	final NavigatorPanel2 navigator;

	FolderCreatedHandler(NavigatorPanel2 navigator) {
		this.navigator = navigator;
	}

	@Override
	public void handleEvent(FolderCreationEvent event) {
		navigator.log.debug("New folder created event {}", event);
		// An event that carries no new folder leaves the current active volume unchanged.
		if (event.getNewFolder() != null) {
			navigator.activeVolume = event.getNewFolder();
		}
	}
}
