/*
 * Keeps a most-recent-first list of strings in a PreferenceStore under one key. It reads and
 * rewrites the whole stored array on each call rather than caching it. Adding moves an existing
 * value to the front and trims the list toward maxSize.
 */
package de.lanteno.mediatool.util;

import com.google.common.base.Preconditions;

import de.lanteno.config.prefs.PreferenceStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RecentList implements Iterable<String> {


    private final PreferenceStore store;
    private final String key;
    private int maxSize;


    /*
     * Construction
     */


    public RecentList(PreferenceStore store, String key, int maxSize) {
        this.store = store;
        this.key = key;
        this.maxSize = maxSize;
    }


    /*
     * Public
     */


    public synchronized void add(String value) {
        Preconditions.checkNotNull(value);
        // Copied into a LinkedList because getItems returns a fixed-size Arrays.asList view or the
        // immutable empty list.
        LinkedList<String> items = new LinkedList<String>(getItems());
        items.remove(value);
        // With maxSize 3 and [a, b, c], adding b gives [b, a, c], and adding d drops c to give [d,
        // a, b]. Only one element is dropped per add, so a stored list longer than maxSize shrinks
        // gradually.
        if (items.size() >= maxSize) {
            items.removeLast();
        }
        items.addFirst(value);
        store.putStrings(key, items.toArray(new String[0]));
    }

    public synchronized void clear() {
        store.putStrings(key, new String[0]);
    }

    /**
     * Callers cannot add to the result: it is a fixed-size view or an immutable empty list when
     * nothing is stored.
     */
    public synchronized List<String> getItems() {
        String[] value = store.getStrings(key);
        return value != null ? Arrays.asList(value) : Collections.<String>emptyList();
    }


    /*
     * Implemented/overridden methods
     */


    @Override
    public Iterator<String> iterator() {
        // Not synchronized itself, but reads through the synchronized getItems.
        return getItems().iterator();
    }

}
