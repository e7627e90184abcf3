/*
 * Holds the current place and commits changes: a change is offered to bus subscribers as a
 * request, confirmed by the window delegate if a warning comes back, then stored and announced as
 * an event. Re-entrant and forced calls are queued on the Swing event thread.
 */
package de.lanteno.ui.place;

import de.lanteno.support.events.EventBus;

import java.util.Optional;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceNavigator {
    private static final Logger log = LoggerFactory.getLogger(PlaceNavigator.class);

    private final EventBus eventBus;

    private WindowDelegate windowDelegate;

    private Place currentPlace = Place.NOWHERE;

    /**
     * True while requests and events are posted, so nested changePlace calls from subscribers get
     * queued.
     */
    private boolean changing = false;

    public PlaceNavigator(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void setWindowDelegate(WindowDelegate windowDelegate) {
        if (this.windowDelegate != null) {
            throw new IllegalStateException("Window delegate must only be set once");
        }
        this.windowDelegate = windowDelegate;
        // Closing the window asks subscribers whether leaving for NOWHERE is fine, without
        // changing the current place.
        this.windowDelegate.registerCloseHandler(() -> requestChange(Place.NOWHERE));
    }

    public Place getCurrentPlace() {
        return currentPlace;
    }

    public void changePlace(final Place place, boolean force) {
        if (getCurrentPlace().equals(place)) {
            // ignore duplicate requests
            return;
        }

        // nested or forced changes are deferred to the event dispatch thread
        if (changing || force) {
            // The queued call runs with force false, so it repeats the duplicate check and
            // confirmation.
            SwingUtilities.invokeLater(() -> changePlace(place, false));
            return;
        }

        try {
            // Without a delegate a warned change still proceeds; a declined dialog leaves the
            // place and the bus untouched.
            changing = true;
            // first check with others ...
            final Optional<ChangeWarning> confirmation = requestChange(place);

            // then with our own window if necessary
            if (!confirmation.isPresent() || windowDelegate == null || windowDelegate.confirmChange(confirmation.get())) {
                // finally actually set the new place
                log.debug("Changing place to {}", place);
                // Stored before posting so subscribers calling getCurrentPlace see the new place.
                this.currentPlace = place;

                eventBus.post(new PlaceChangeEvent<>(place));
            }
        } finally {
            changing = false;
        }
    }

    private Optional<ChangeWarning> requestChange(Place place) {
        final PlaceChangeRequest change = new PlaceChangeRequest(place);
        eventBus.post(change);
        return change.getWarning() != null ? Optional.of(change.getWarning()) : Optional.empty();
    }
}
