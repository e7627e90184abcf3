/*
 * Switches the main content area between its browse and activity cards when the place changes.
 * Only ActivityRequest places are handled: the root panel type parsed from the request path picks
 * the card. Any other place type leaves the current card showing.
 */
package de.lanteno.mediatool;

import de.lanteno.swing2.EdtEventHandler;
import de.lanteno.mediatool.navigator.PanelType;
import de.lanteno.mediatool.place.ActivityRequest;
import de.lanteno.ui.place.PlaceChangeEvent;

import java.awt.CardLayout;

import javax.swing.JPanel;

class ViewSwitchListener extends EdtEventHandler<PlaceChangeEvent> {

    final CardLayout viewSwitch;
    final JPanel contentPanel;
    final MainWindow mainMenu;

    ViewSwitchListener(MainWindow mainWindow, CardLayout viewSwitch, JPanel contentPanel) {
        this.mainMenu = mainWindow;
        this.viewSwitch = viewSwitch;
        this.contentPanel = contentPanel;
    }

    @Override
    public void handleEventOnEdt(PlaceChangeEvent event) {
        if (event.getPlace() instanceof ActivityRequest) {
            ActivityRequest request = (ActivityRequest)event.getPlace();
            PanelType root = this.mainMenu.viewStateResolver.parseRootType(request.getPath());
            switch(root) {
                case ACTIVITY:
                    // These literals must match the card names MainWindow registers as
                    // ACTIVITY_CARD and BROWSE_CARD, because CardLayout.show does nothing for an
                    // unknown name.
                    this.viewSwitch.show(this.contentPanel, "Activity");
                    break;
                default:
                    this.viewSwitch.show(this.contentPanel, "Browse");
            }

        }
    }
}
