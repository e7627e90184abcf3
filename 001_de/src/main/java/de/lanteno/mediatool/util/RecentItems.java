package de.lanteno.mediatool.util;

import com.google.common.base.Preconditions;

import de.lanteno.datastore.DataStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Most-recently-used list of at most maxSize strings, newest first, kept in the store under key.
 * maxSize must be at least 1: with 0, removeLast runs on an empty list and throws.
 */
public class RecentItems implements Iterable<String> {
    private final DataStore store;
    private final String key;
    private int maxSize;

    public RecentItems(DataStore store, String key, int maxSize) {
        this.store = store;
        this.key = key;
        this.maxSize = maxSize;
    }

    public synchronized void add(String item) {
        Preconditions.checkNotNull(item);

        // Copied into a LinkedList because the list from Arrays.asList is fixed-size and does not
        // support remove or addFirst.
        LinkedList<String> items = new LinkedList<String>(getItems());

        // remove it, if it is already in the queue
        items.remove(item);

        // remove last element if list is full such that we can add a new one
        if (items.size() >= maxSize) {
            items.removeLast();
        }

        // insert the new one at the first position
        items.addFirst(item);

        store.putStringArray(key, items.toArray(new String[]{}));
    }

    public synchronized void clear() {
        store.putStringArray(key, new String[]{});
    }

    public synchronized List<String> getItems() {
        String[] items = store.getStringArray(key);
        return items != null ? Arrays.asList(items) : Collections.emptyList();
    }

    @Override
    public Iterator<String> iterator() {
        return getItems().iterator();
    }
}
