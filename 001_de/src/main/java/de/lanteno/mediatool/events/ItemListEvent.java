/*
 * Keeps its own list of RegularFile items: the constructor copies the given Iterable, and getItems
 * returns a new copy on each call.
 */
package de.lanteno.mediatool.events;

import com.google.common.collect.Iterables;

import de.lanteno.content.RegularFile;

import java.util.ArrayList;
import java.util.List;

public class ItemListEvent {

    private List<RegularFile> items = new ArrayList<>();

    ItemListEvent(Iterable<RegularFile> items) {
        Iterables.addAll(this.items, items);
    }

    public List<RegularFile> getItems() {
        return new ArrayList<>(items);
    }
}
