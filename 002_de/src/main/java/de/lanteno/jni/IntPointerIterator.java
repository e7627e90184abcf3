/*
 * Walks an IntPointerRange one element at a time, creating a new IntPointer for each position
 * until the range's count is reached.
 */
package de.lanteno.jni;

import java.util.Iterator;

class IntPointerIterator implements Iterator {

    final IntPointerRange range;

    private long index;

    IntPointerIterator(IntPointerRange range) {
        this.range = range;
        this.index = 0;
    }

    @Override
    public boolean hasNext() {
        return index < range.count;
    }

    public IntPointer nextPointer() {
        // The stride is Library.intSize: the element at index i lies i * intSize bytes past the
        // range's base address, and the index advances after use.
        return new IntPointer(range.pointer.getPeer() + Library.intSize * index++);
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
