/*
 * Read-only raw List view over the items a BrowseController currently holds. Size, lookup and
 * position all delegate to the browser at each call, so the view follows the browser's contents
 * instead of holding a snapshot. Iteration goes through ItemListIterator, which reads items one
 * index at a time via getItem. Every mutating method, and subList, throws
 * UnsupportedOperationException.
 */
package de.lanteno.mediatool.filter;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ItemList implements List {

    /**
     * Sole source of data; no items are copied into this list.
     */
    private final BrowseController browser;

    public ItemList(BrowseController control) {
        browser = control;
    }

    @Override
    public int size() {
        return browser.getItemCount();
    }

    @Override
    public boolean isEmpty() {
        // A negative count from the browser also counts as empty.
        return size() <= 0;
    }

    @Override
    public boolean contains(Object o) {
        // Goes through indexOf, which casts, so a non-MediaItem argument throws ClassCastException
        // instead of returning false.
        return indexOf(o) >= 0;
    }

    @Override
    public Iterator<MediaItem> iterator() {
        return listIterator();
    }

    @Override
    public Object[] toArray() {
        // Iterates into an ImmutableList first, then copies into a MediaItem array sized by a
        // second size() call; ImmutableList.copyOf rejects null elements with a
        // NullPointerException.
        return ImmutableList.copyOf(iterator()).toArray(new MediaItem[size()]);
    }

    @Override
    public Object[] toArray(Object[] array) {
        // Follows the List.toArray contract through ImmutableList: the given array is reused if it
        // is large enough, otherwise a new one of the same type is made.
        return ImmutableList.copyOf(iterator()).toArray(array);
    }

    public boolean addItem(MediaItem mediaItem) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsAll(Collection c) {
        // An empty collection yields true; each element passes through contains and its cast.
        return c.stream().allMatch(this::contains);
    }

    @Override
    public boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(int index, Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    public MediaItem getItem(int index) {
        // Out-of-range indexes return null instead of throwing, so get(-1) and get(size()) both
        // give null.
        return (index >= 0 && index < size()) ? browser.getItemAt(index) : null;
    }

    public MediaItem setItem(int index, MediaItem element) {
        throw new UnsupportedOperationException();
    }

    public void insertItem(int index, MediaItem element) {
        throw new UnsupportedOperationException();
    }

    public MediaItem removeItemAt(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int indexOf(Object o) {
        return browser.indexOf((MediaItem) o);
    }

    @Override
    public int lastIndexOf(Object o) {
        // Gives the same result as indexOf, the single position the browser reports.
        return browser.indexOf((MediaItem) o);
    }

    @Override
    public ListIterator<MediaItem> listIterator() {
        return listIterator(0);
    }

    @Override
    public ListIterator<MediaItem> listIterator(int index) {
        // The start index is not checked; an index past the end simply yields an iterator with no
        // next element.
        return new ItemListIterator(this, index);
    }

    @Override
    public List<MediaItem> subList(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object remove(int index) {
        return removeItemAt(index);
    }

    @Override
    public void add(int index, Object element) {
        insertItem(index, (MediaItem) element);
    }

    @Override
    public Object set(int index, Object element) {
        return setItem(index, (MediaItem) element);
    }

    @Override
    public Object get(int index) {
        return getItem(index);
    }

    @Override
    public boolean add(Object e) {
        return addItem((MediaItem)e);
    }
}
