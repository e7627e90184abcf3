/*
 * Event holding a list of files copied from the given Iterable at construction.
 */
package de.lanteno.mediatool.events;

import com.google.common.collect.Iterables;

import de.lanteno.content.RegularFile;

import java.util.ArrayList;
import java.util.List;

public class ItemsEvent {

    private List<RegularFile> items = new ArrayList<>();

    ItemsEvent(Iterable<RegularFile> items) {
        Iterables.addAll(this.items, items);
    }

    /**
     * @return the items
     */
    public List<RegularFile> getItems() {
        // Returns a fresh copy on each call, so a caller changing the returned list never alters
        // the event.
        return new ArrayList<RegularFile>(items);
    }
}
