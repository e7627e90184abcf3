package de.lanteno.mediatool.navigator;

import de.lanteno.app.desktop.AbstractEventListener;
import de.lanteno.mediatool.events.FolderCreatedEvent;

class FolderCreatedHandler extends AbstractEventListener<FolderCreatedEvent> {

	final NavigatorPanel2 navigator;

	FolderCreatedHandler(NavigatorPanel2 navigator) {
		this.navigator = navigator;
	}

	@Override
	public void onEvent(FolderCreatedEvent event) {
		navigator.log.debug("New folder created event {}", event);
		// An event without a folder leaves the navigator's current folder unchanged.
		if (event.hasFolder()) {
			navigator.folder = event.getFolder();
		}
	}
}
