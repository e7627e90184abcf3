/*
 * Wraps one BrowseFilter in an event object; the constructor is package-private, so code outside
 * this package builds it through EventFactory.
 */
package de.lanteno.mediatool.events;

import de.lanteno.mediatool.browse.BrowseFilter;

public class BrowseViewFilterEvent {

    private BrowseFilter filter;

    BrowseViewFilterEvent(BrowseFilter filter) {
        this.filter = filter;
    }

    /**
     * @return the filter
     */
    public BrowseFilter getFilter() {
        return filter;
    }

    @Override
    public String toString() {
        return "BrowseViewFilterEvent";
    }
}
