/*
 * Keeps the main window's centre card in step with navigation. On each place change that targets a
 * navigator folder, it resolves the folder's root and shows the activity card or the browse card.
 */
package de.lanteno.mediatool;

import de.lanteno.core.ui.MessageListener;
import de.lanteno.mediatool.navigator.PlaceRoot;
import de.lanteno.mediatool.places.NavigatorFolderPlace;
import de.lanteno.nav.dispatch.PlaceChangedEvent;

import java.awt.CardLayout;

import javax.swing.JPanel;

class CardSwitchListener extends MessageListener<PlaceChangedEvent> {
    final CardLayout cardLayout;
    final JPanel panel;
    final MainWindow owner;

    CardSwitchListener(MainWindow owner, CardLayout cardLayout, JPanel panel) {
        this.owner = owner;
        this.cardLayout = cardLayout;
        this.panel = panel;
    }

    @Override
    public void onMessage(PlaceChangedEvent event) {
        // Places that are not navigator folders are ignored, so the card already shown stays
        // visible.
        if (event.getPlace() instanceof NavigatorFolderPlace) {
            PlaceRoot hint = owner.viewModeResolver.rootOf(((NavigatorFolderPlace) event.getPlace()).getFolder());
            // For example, a jobs folder under the activity root shows "Activity", and a folder
            // under any other root falls to "Browse". These names must match the card names
            // MainWindow used when adding the panels.
            switch (hint) {
                case ACTIVITY:
                    cardLayout.show(panel, "Activity");
                    break;
                default:
                    cardLayout.show(panel, "Browse");
                    break;
            }
        }
    }
}
