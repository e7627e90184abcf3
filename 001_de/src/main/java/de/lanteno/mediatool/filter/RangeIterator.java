/*
 * Yields each integer from range.start through range.end inclusive, checking range.isValid before
 * every step. For example, start 3 and end 5 give 3, 4 and 5, while an invalid range gives
 * nothing. Removal is unsupported.
 */
package de.lanteno.mediatool.filter;

import java.util.Iterator;
import java.util.NoSuchElementException;

class RangeIterator implements Iterator {

  int index;
  final VisibleRange range;
  
  RangeIterator(VisibleRange range) {
    this.range = range;
    this.index = range.start;
  }
  
  @Override
  public boolean hasNext() {
    return range.isValid() && index <= range.end;
  }

  @Override
  public Integer next() {
    if (range.isValid() && index <= range.end) {
      return index++;
    } else {
      throw new NoSuchElementException();
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  public Integer nextValue() {
    return next();
  }
  
}
