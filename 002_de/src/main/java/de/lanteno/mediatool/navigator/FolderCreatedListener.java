/*
 * On a folder creation event that asks for auto-selection, stores the new folder in the
 * navigator's folder field; events without that flag are only logged.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.swing2.AbstractEventHandler;
import de.lanteno.mediatool.events.FolderCreationEvent;

class FolderCreatedListener extends AbstractEventHandler<FolderCreationEvent> {
    final Navigator navigator;

    FolderCreatedListener(Navigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void handle(FolderCreationEvent creationEvent) {
        navigator.logger.debug("New folder created event {}", creationEvent);

        if (creationEvent.getAutoSelect()) {
            navigator.folder = creationEvent.getFolder();
        }
    }
}
