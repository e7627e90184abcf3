/*
 * Posted after a change is committed; HistorySynchronizer turns its place into the new history
 * token.
 */
package de.lanteno.ui.place;

public class PlaceChangeEvent<T extends Place> {
    private final T place;

    public PlaceChangeEvent(T place) {
        this.place = place;
    }

    public T getPlace() {
        return place;
    }

    @Override
    public String toString() {
        return "PlaceChangeEvent [place=" + place + "]";
    }
}
