/*
 * Forward and backward cursor over an ItemList that reads the list's size again on each hasNext,
 * so items the browser adds or removes during iteration change where it stops. Items are read
 * through getItem; add, set and remove all throw UnsupportedOperationException.
 */
package de.lanteno.mediatool.filter;

import java.util.ListIterator;
import java.util.NoSuchElementException;

class ItemListIterator implements ListIterator {

    /**
     * Index of the item next() returns; previousIndex is cursor - 1, so -1 at position 0.
     */
    int cursor;
    final int startIndex;
    final ItemList list;

    ItemListIterator(ItemList l, int startAt) {
        this.list = l;
        this.startIndex = startAt;
        cursor = startIndex;
    }

    @Override
    public boolean hasNext() {
        return list.size() > cursor;
    }

    public MediaItem nextItem() {
        // At the end this throws NoSuchElementException, e.g. with size 3 and cursor 3.
        if (!hasNext()) throw new NoSuchElementException();
        return list.getItem(cursor++);
    }

    @Override
    public boolean hasPrevious() {
        return cursor > 0;
    }

    public MediaItem previousItem() {
        if (!hasPrevious()) throw new NoSuchElementException();
        // Pre-decrement makes previous() return the item next() just returned: after next() gave
        // index 2, previous() gives index 2 again.
        return list.getItem(--cursor);
    }

    @Override
    public int nextIndex() {
        return cursor;
    }

    @Override
    public int previousIndex() {
        return cursor-1;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public void setItem(MediaItem mediaItem) {
        throw new UnsupportedOperationException();
    }

    public void insertItem(MediaItem mediaItem) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(Object mediaItem) {
        insertItem((MediaItem) mediaItem);
    }

    @Override
    public void set(Object mediaItem) {
        setItem((MediaItem) mediaItem);
    }

    @Override
    public Object previous() {
        return previousItem();
    }

    @Override
    public Object next() {
        return nextItem();
    }
}
