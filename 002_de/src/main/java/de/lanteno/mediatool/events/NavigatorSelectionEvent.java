/*
 * Generic event reporting a selection in a navigator view, together with the view it came from and
 * its cause. All fields are final and none is checked for null.
 */
package de.lanteno.mediatool.events;

import de.lanteno.mediatool.navigator.NavigatorView;
import de.lanteno.swing2.Selection;

public class NavigatorSelectionEvent<T> {

    private final NavigatorView location;
    private final Selection<T> selection;
    private final SelectionCause cause;
    
    NavigatorSelectionEvent(NavigatorView location, Selection<T> selection, SelectionCause cause) {
        this.location = location;
        this.selection = selection;
        this.cause = cause;
    }

    /**
     * @return the location
     */
    public NavigatorView getLocation() {
        return location;
    }

    /**
     * @return the selection
     */
    public Selection<T> getSelection() {
        return selection;
    }

    /**
     * @return the cause
     */
    public SelectionCause getCause() {
        return cause;
    }

    @Override
    public String toString() {
        // Only the selection is printed; location and cause are left out of the text.
        return "NavigatorSelectionEvent [selection=" + selection + "]";
    }
}
