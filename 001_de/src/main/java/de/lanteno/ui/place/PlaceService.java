/*
 * Facade that builds and wires the navigator, tokenizer and history synchronizer on the shared bus
 * and token holder, then forwards navigation and token calls to them.
 */
package de.lanteno.ui.place;

import de.lanteno.support.events.EventBus;
import de.lanteno.base.ThrowingTask;

import javax.inject.Inject;

public class PlaceService implements ThrowingTask, Tokenizer {
    private final EventBus eventBus;

    private final TokenHolder tokenHolder;

    private PlaceNavigator navigator;

    private SeparatedTokenizer tokenizer;

    private HistorySynchronizer historySync;

    @Inject
    public PlaceService(EventBus eventBus, TokenHolder tokenHolder) {
        this.eventBus = eventBus;
        this.tokenHolder = tokenHolder;
    }

    /**
     * Must run before any other method, since they all use the objects created here.
     */
    @Override
    public void run() {
        navigator = new PlaceNavigator(eventBus);
        tokenizer = new SeparatedTokenizer();
        historySync = new HistorySynchronizer(tokenizer, tokenHolder, navigator, eventBus);
    }

    /**
     * Starts from the history token only while no place has been set yet.
     */
    public void startIfNoPlace() {
        if (getCurrentPlace() == Place.NOWHERE) {
            historySync.start();
        }
    }

    public void registerPlace(Class<? extends Place> clazz, String token, PlaceCodec codec) {
        tokenizer.register(clazz, token, codec);
    }

    /**
     * Sets the home place that the synchronizer maps to and from the empty token; the navigator's
     * place is unchanged.
     */
    public void setCurrentPlace(Place place) {
        historySync.setCurrentPlace(place);
    }

    public void setWindowDelegate(WindowDelegate windowDelegate) {
        navigator.setWindowDelegate(windowDelegate);
    }

    public Place getCurrentPlace() {
        return navigator.getCurrentPlace();
    }

    @Override
    public String toToken(Place place) {
        return tokenizer.toToken(place);
    }

    @Override
    public Place fromToken(String token) {
        return tokenizer.fromToken(token);
    }

    public void goTo(Place place) {
        navigator.changePlace(place, false);
    }

    /**
     * Forcing queues the change on the Swing event thread instead of running it now.
     */
    public void goTo(Place place, boolean force) {
        navigator.changePlace(place, force);
    }
}
