/*
 * Walks an ItemList by index in either direction, fetching each item from the list on demand.
 * Bounds are checked against the list's live size, so items added or removed meanwhile change what
 * remains. remove, set and add throw UnsupportedOperationException.
 */
package de.lanteno.mediatool.filter;

import java.util.ListIterator;
import java.util.NoSuchElementException;

class ItemListIterator implements ListIterator {

  int index;

  final int start;
  final ItemList list;

  ItemListIterator(ItemList list, int index) {
    this.list = list;
    this.index = start = index;
  }

  @Override
  public boolean hasNext() {
    // Compares against the current size, so a starting index at or past the end yields no items.
    return list.size() > index;
  }

  @Override
  public ViewItem next() {
    if (hasNext()) {
      return list.getItem(index++);
    } else {
      throw new NoSuchElementException();
    }
  }

  @Override
  public boolean hasPrevious() {
    // Only the lower bound is checked. If the list has shrunk, previous can get null from getItem
    // instead of throwing; for example, index 5 on a list now holding 2 items.
    return index > 0;
  }

  @Override
  public ViewItem previous() {
    if (hasPrevious()) {
      return list.getItem(--index);
    } else {
      throw new NoSuchElementException();
    }
  }

  @Override
  public int nextIndex() {
    return index;
  }

  @Override
  public int previousIndex() {
    return index - 1;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void set(Object e) {
    replaceItem((ViewItem) e);
  }

  public void replaceItem(ViewItem e) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void add(Object e) {
    insertItem((ViewItem) e);
  }

  public void insertItem(ViewItem e) {
    throw new UnsupportedOperationException();
  }

}
