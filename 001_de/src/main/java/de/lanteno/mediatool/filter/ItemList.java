/*
 * Presents the panel's visible items as a read-only java.util.List that stores nothing itself.
 * size, get and indexOf forward to the owning BrowsePanel on each call, so the view follows the
 * panel's current visible set. Iteration goes through ItemListIterator, which fetches each item by
 * index through getItem. Every mutating method throws UnsupportedOperationException, and each raw
 * List mutator delegates to a typed one such as addItem that throws.
 */
package de.lanteno.mediatool.filter;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * List of ViewItem instances
 */
public class ItemList implements List {

  private final BrowsePanel owner;

  public ItemList(BrowsePanel owner) {
    this.owner = owner;
  }

  @Override
  public int size() {
    // The size is read live from the panel. Lists and iterators therefore see items appear or
    // vanish between calls.
    return owner.getVisibleCount();
  }

  @Override
  public boolean isEmpty() {
    // A count of zero, or a negative count from the panel, reads as empty.
    return size() <= 0;
  }

  @Override
  public boolean contains(Object o) {
    return this.indexOf(o) >= 0;
  }

  @Override
  public Iterator<ViewItem> iterator() {
    return listIterator();
  }

  @Override
  public Object[] toArray() {
    // Items are first copied through the iterator into an immutable list. They are then copied
    // into a ViewItem[] sized from size(), so callers can cast the result.
    return ImmutableList.copyOf(iterator()).toArray(new ViewItem[size()]);
  }

  @Override
  public Object[] toArray(Object[] a) {
    return ImmutableList.copyOf(iterator()).toArray(a);
  }

  @Override
  public boolean add(Object e) {
    return addItem((ViewItem) e);
  }

  public boolean addItem(ViewItem e) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean remove(Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean containsAll(Collection c) {
    // An empty collection gives true. Each element goes through contains, so an element that is
    // not a ViewItem fails the cast in indexOf with ClassCastException.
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

  @Override
  public Object get(int index) {
    return getItem(index);
  }

  public ViewItem getItem(int index) {
    // An index outside 0 to size()-1 yields null instead of an exception. For example, with 5
    // visible items getItem(5) returns null.
    if (index >= 0 && index < size()) {
      return owner.getItem(index);
    }
    return null;
  }

  @Override
  public Object set(int index, Object element) {
    return setItem(index, (ViewItem) element);
  }

  public ViewItem setItem(int index, ViewItem item) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void add(int index, Object element) {
    insertItem(index, (ViewItem) element);
  }

  public void insertItem(int index, ViewItem item) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object remove(int index) {
    return removeItem(index);
  }

  public ViewItem removeItem(int index) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int indexOf(Object o) {
    // What an absent item returns is up to the panel's indexOfItem. contains treats any negative
    // result as absent.
    return owner.indexOfItem((ViewItem) o);
  }

  @Override
  public int lastIndexOf(Object o) {
    // Uses the same single lookup as indexOf, so both methods always return the same position.
    return owner.indexOfItem((ViewItem) o);
  }

  @Override
  public ListIterator<ViewItem> listIterator() {
    return listIterator(0);
  }

  @Override
  public ListIterator<ViewItem> listIterator(int index) {
    // Each call builds a fresh iterator starting at index. The iterator reads the live list, not a
    // snapshot.
    return new ItemListIterator(this, index);
  }

  @Override
  public List<ViewItem> subList(int fromIndex, int toIndex) {
    throw new UnsupportedOperationException();
  }

}
