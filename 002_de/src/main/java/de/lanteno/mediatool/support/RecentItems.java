/*
 * Keeps a most-recent-first list of strings in a DataStore under one key, reading and rewriting
 * the whole array on each change. The synchronized methods serialize these read-modify-write steps
 * within one instance.
 */
package de.lanteno.mediatool.support;

import com.google.common.base.Preconditions;
import de.lanteno.storage.DataStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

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

        // Copied into a LinkedList because getItems returns a fixed-size Arrays.asList view that
        // can neither shrink nor grow.
        LinkedList<String> newItems = new LinkedList<>(getItems());
        newItems.remove(item);
        // With maxSize 3, adding d to [a, b, c] drops c and stores [d, a, b]. Adding b instead
        // only moves it to the front: [b, a, c].
        if(newItems.size() >= maxSize) {
            newItems.removeLast();
        }
        newItems.addFirst(item);
        store.putStringArray(key, newItems.toArray(new String[0]));
    }

    public synchronized void clear() {
        store.putStringArray(key, new String[0]);
    }

    public synchronized List<String> getItems() {
        String[] values = store.getStringArray(key);
        return values != null ? Arrays.asList(values) : Collections.emptyList();
    }

    @Override
    public Iterator<String> iterator() {
        return getItems().iterator();
    }
}
