/*
 * Walks a DoublePointerRange one element at a time, creating a new DoublePointer for each position
 * until the range's count is reached.
 */
package de.lanteno.jni;

import java.util.Iterator;

class DoublePointerIterator implements Iterator {

    final DoublePointerRange range;

    private long index;

    DoublePointerIterator(DoublePointerRange range) {
        this.range = range;
        this.index = 0;
    }

    @Override
    public boolean hasNext() {
        return index < range.count;
    }

    public DoublePointer nextPointer() {
        // The stride is Library.doubleSize: the element at index i lies i * doubleSize bytes past
        // the range's base address, and the index advances after use.
        return new DoublePointer(range.pointer.getPeer() + Library.doubleSize * index++);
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
