/*
 * Iterates the indices of a visible range from first to last inclusive, e.g. 3, 4, 5 for first 3
 * and last 5. Validity and last are read on every call, so an invalidated range ends iteration.
 */
package de.lanteno.mediatool.browse;

import java.util.Iterator;
import java.util.NoSuchElementException;

class RangeIterator implements Iterator {
    int next;
    final VisibleRange range;

    RangeIterator(VisibleRange range) {
        this.range = range;
        this.next = range.first;
    }

    @Override
    public boolean hasNext() {
        return range.isValid() && next <= range.last;
    }

    public Integer nextIndex() {
        if (range.isValid() && next <= range.last) {
            return next++;
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object next() {
        return nextIndex();
    }
}
