/*
 * Posted before a change so subscribers can attach a warning; a non-null warning makes the
 * navigator seek confirmation before committing.
 */
package de.lanteno.ui.place;

public class PlaceChangeRequest<T extends Place> {
    private final T place;

    private ChangeWarning warning;

    public PlaceChangeRequest(T place) {
        this.place = place;
    }

    public T getPlace() {
        return place;
    }

    public ChangeWarning getWarning() {
        return warning;
    }

    /**
     * A later call replaces an earlier warning.
     */
    public void setWarning(ChangeWarning warning) {
        this.warning = warning;
    }

    @Override
    public String toString() {
        return "PlaceChangeEvent [place=" + place + "]";
    }
}
