/*
 * Walks the browser's visible items by view position as a read-only ListIterator, starting at a
 * given index. The cursor sits between items: next returns the item at the cursor and then
 * advances, previous steps back and then returns, and every mutating call throws
 * UnsupportedOperationException.
 */
package de.lanteno.mediatool.browse;

import java.util.ListIterator;
import java.util.NoSuchElementException;

class BrowseItemIterator implements ListIterator {

  /**
   * Cursor position. nextIndex returns it and previousIndex returns one less, so at 0
   * previousIndex is -1.
   */
  int index;
  final int start;
  final BrowsePanel browser;

  BrowseItemIterator(BrowsePanel browser, int start) {
    this.browser = browser;
    this.start = start;
    this.index = this.start;
  }

  public boolean hasNext() {
    // The visible count is read again on each call, so items shown or hidden after creation change
    // where iteration stops.
    return browser.getVisibleCount() > index;
  }

  public ViewItem nextItem() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return browser.getItemAt(index++);
  }

  public boolean hasPrevious() {
    return index > 0;
  }

  public ViewItem previousItem() {
    if (!hasPrevious()) {
      throw new NoSuchElementException();
    }
    return browser.getItemAt(--index);
  }

  public int nextIndex() {
    return index;
  }

  public int previousIndex() {
    return index - 1;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  public void setItem(ViewItem elem) {
    throw new UnsupportedOperationException();
  }

  public void addItem(ViewItem elem) {
    throw new UnsupportedOperationException();
  }

  public void add(Object e) {
    addItem((ViewItem) e);
  }

  public void set(Object e) {
    setItem((ViewItem) e);
  }

  public Object previous() {
    return previousItem();
  }

  public Object next() {
    return nextItem();
  }
}
