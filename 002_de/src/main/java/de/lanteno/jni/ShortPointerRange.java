/*
 * Pairs a base ShortPointer with an element count, and each call to iterator() returns a new
 * ShortPointerIterator starting at index zero.
 */
package de.lanteno.jni;

import java.util.Iterator;

class ShortPointerRange implements Iterable<ShortPointer> {

    final ShortPointer pointer;

    final long length;

    ShortPointerRange(ShortPointer pointer, long length) {
        this.pointer = pointer;
        this.length = length;
    }

    @Override
    public Iterator<ShortPointer> iterator() {
        return new ShortPointerIterator(this);
    }
}
