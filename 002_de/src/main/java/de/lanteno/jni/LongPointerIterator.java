/*
 * Iterates a LongPointerRange, handing out a new LongPointer for each element until the range
 * length is reached.
 */
package de.lanteno.jni;

import java.util.Iterator;

class LongPointerIterator implements Iterator {
    private long index;
    final LongPointerRange range;

    LongPointerIterator(LongPointerRange range) {
        this.range = range;
        this.index = 0;
    }

    @Override
    public boolean hasNext() {
        return index < range.length;
    }

    public LongPointer nextPointer() {
        // The post-increment uses the current index before advancing it, so the first pointer is
        // at the base peer and index 2 is at base plus 2 * Library.longSize.
        return new LongPointer(range.pointer.getPeer() + index++ * Library.longSize);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object next() {
        return nextPointer();
    }
}
