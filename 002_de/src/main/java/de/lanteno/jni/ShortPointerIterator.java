/*
 * Iterates a ShortPointerRange, creating a new ShortPointer for each element until the range
 * length is reached.
 */
package de.lanteno.jni;

import java.util.Iterator;

class ShortPointerIterator implements Iterator {

    private long index;

    final ShortPointerRange range;

    ShortPointerIterator(ShortPointerRange range) {
        this.range = range;
        this.index = 0;
    }

    @Override
    public boolean hasNext() {
        return index < range.length;
    }

    public ShortPointer nextPointer() {
        // Addresses step by Library.shortSize from the base peer, so index 3 gives base + 3 *
        // shortSize; the index advances after use.
        return new ShortPointer(range.pointer.getPeer() + index++
                * Library.shortSize);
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
