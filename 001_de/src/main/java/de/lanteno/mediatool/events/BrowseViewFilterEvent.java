/*
 * Event carrying a BrowsePanel filter; its package-private constructor means outside code obtains
 * instances through EventFactory.
 */
package de.lanteno.mediatool.events;

import de.lanteno.mediatool.filter.BrowsePanel;

public class BrowseViewFilterEvent {

    private BrowsePanel filter;

    BrowseViewFilterEvent(BrowsePanel filter) {
        this.filter = filter;
    }

    public BrowsePanel getFilter() {
        return filter;
    }

    @Override
    public String toString() {
        return "BrowseViewFilterEvent";
    }
}
