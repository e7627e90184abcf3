/*
 * Opens the task activity view when the status bar is clicked, by sending the owner window's
 * dispatcher to the navigator folder for the activity root's jobs entry.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.navigator.NavigatorFolder;
import de.lanteno.mediatool.navigator.PlaceRoot;
import de.lanteno.mediatool.places.NavigatorFolderPlace;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ActivityClickListener extends MouseAdapter {
    final MainWindow owner;

    ActivityClickListener(MainWindow owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Every click navigates, whatever the button or click count, and the place change then
        // switches the centre card.
        owner.eventDispatcher.navigateTo(
                new NavigatorFolderPlace(owner.navigator.folderFor(PlaceRoot.ACTIVITY, NavigatorFolder.JOBS)));
    }
}
