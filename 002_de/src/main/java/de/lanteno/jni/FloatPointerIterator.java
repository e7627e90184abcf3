/*
 * Walks a FloatPointerRange one element at a time, creating a new FloatPointer for each position
 * until the range's count is reached.
 */
package de.lanteno.jni;

import java.util.Iterator;

class FloatPointerIterator implements Iterator {

    final FloatPointerRange range;

    private long index;

    FloatPointerIterator(FloatPointerRange range) {
        this.range = range;
        this.index = 0;
    }

    @Override
    public boolean hasNext() {
        return index < range.count;
    }

    public FloatPointer nextPointer() {
        // The stride is Library.floatSize: the element at index i lies i * floatSize bytes past
        // the range's base address, and the index advances after use.
        return new FloatPointer(range.pointer.getPeer() + Library.floatSize * index++);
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
