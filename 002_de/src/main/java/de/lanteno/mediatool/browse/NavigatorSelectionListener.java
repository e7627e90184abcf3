package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.filter.BrowserPanelManager;
import de.lanteno.swing2.AbstractEventHandler;
import de.lanteno.ui.place.Place;
import de.lanteno.ui.place.PlaceChangeEvent;

import javax.swing.SwingUtilities;

/**
 * Forwards the navigator's places to the manager on the EDT.
 */
public class NavigatorSelectionListener
        extends AbstractEventHandler<PlaceChangeEvent> {

    final BrowserPanelManager manager;

    public NavigatorSelectionListener(final BrowserPanelManager manager) {
        this.manager = manager;
    }

    @Override
    public void handle(final PlaceChangeEvent event) {
        manager.logger.debug("handling navigator place event: {}", event.getPlace());
        final Place place = event.getPlace();
        // The place is captured now and handled later on the EDT.
        SwingUtilities.invokeLater(
                () -> manager.handlePlaceEvent(place));
    }
}
