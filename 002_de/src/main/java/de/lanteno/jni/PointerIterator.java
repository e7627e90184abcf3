/*
 * Iterates a PointerRange2 and produces, for each index, a Pointer carrying the range's type. The
 * stride is computed once from PointerHelper.sizeOf of that type, and nextPointer throws
 * NoSuchElementException once the length is reached.
 */
package de.lanteno.jni;

import java.util.Iterator;
import java.util.NoSuchElementException;

class PointerIterator implements Iterator {
    final PointerRange2 range;
    long index;
    long stride;

    PointerIterator(PointerRange2 range) {
        this.range = range;
        this.index = 0;
        this.stride = PointerHelper.sizeOf(range.pointer.getType());
    }

    @Override
    public boolean hasNext() {
        return index < range.length;
    }

    public Pointer nextPointer() {
        if(!hasNext()) {
            throw new NoSuchElementException();
        }
        // For example, with stride 8, index 3 yields base + 24, after which the index moves to 4.
        long address = range.pointer.getPeer() + index++ * stride;
        return new Pointer(address, range.pointer.getType());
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
