package de.lanteno.mediatool.filter;

import java.util.Iterator;

/**
 * The rows from start to end (both included) that the browser shows; -1 for none. Iterating
 * yields the row indices.
 */
public final class VisibleRange implements Iterable<Integer> {

    final int start;
    final int end;

    VisibleRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /** @return whether the range holds at least one row */
    public boolean isValid() {
        return start >= 0 && end >= start;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<Integer> iterator() {
        return new RangeIterator(this);
    }

    @Override
    public String toString() {
        return "[" + start + ".." + end + "]";
    }
}
