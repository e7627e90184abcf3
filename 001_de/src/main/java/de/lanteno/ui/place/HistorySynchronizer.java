/*
 * Keeps the history token and the navigator in step both ways: committed place changes are written
 * out as tokens, and token changes are decoded and handed to the navigator unforced. The current
 * place held here is a home place whose token is empty.
 */
package de.lanteno.ui.place;

import com.google.common.base.Strings;

import de.lanteno.support.events.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistorySynchronizer {
    private static final Logger log = LoggerFactory.getLogger(HistorySynchronizer.class);

    private final Tokenizer tokenizer;

    private final TokenHolder tokenHolder;

    private final PlaceNavigator navigator;

    private final EventBus eventBus;

    private Place currentPlace;

    public HistorySynchronizer(Tokenizer handler, TokenHolder tokenHolder, PlaceNavigator navigator, EventBus eventBus) {
        this(handler, tokenHolder, navigator, eventBus, Place.NOWHERE);
    }

    public HistorySynchronizer(Tokenizer handler, TokenHolder tokenHolder, PlaceNavigator navigator, EventBus eventBus, Place currentPlace) {
        this.tokenizer = handler;
        this.tokenHolder = tokenHolder;
        this.navigator = navigator;
        this.eventBus = eventBus;
        this.currentPlace = currentPlace;

        // Writing the token fires handleToken again; that echo reaches changePlace, which returns
        // early only when the decoded place equals the navigator's current one.
        this.eventBus.subscribe(event -> this.tokenHolder.setToken(toToken(event.getPlace())), PlaceChangeEvent.class);
        this.tokenHolder.addListener(this::handleToken);
    }

    public void setCurrentPlace(Place currentPlace) {
        this.currentPlace = currentPlace;
    }

    /**
     * An empty stored token navigates to the current place, so set that first; with the navigator
     * still at NOWHERE, a NOWHERE result is ignored.
     */
    public void start() {
        handleToken("", tokenHolder.getToken());
    }

    private void handleToken(String old, String n) {
        Place place = null;

        if (Strings.isNullOrEmpty(n)) {
            place = currentPlace;
        }

        if (place == null) {
            place = tokenizer.fromToken(n);
        }

        if (place == null) {
            log.warn("History token not recognized {}", n);
            place = currentPlace;
        }

        navigator.changePlace(place, false);
    }

    /**
     * Empty for the current place or for a place the tokenizer cannot map, so both share the blank
     * token.
     */
    private String toToken(Place place) {
        if (currentPlace.equals(place)) {
            return "";
        }

        final String token = tokenizer.toToken(place);
        if (!Strings.isNullOrEmpty(token)) {
            return token;
        }

        log.warn("Place not mapped to a token {}", place);
        return "";
    }
}
