/*
 * Pairs a base LongPointer with an element count, and each call to iterator() starts a new
 * LongPointerIterator at index zero.
 */
package de.lanteno.jni;

import java.util.Iterator;

class LongPointerRange implements Iterable<LongPointer> {
    final LongPointer pointer;
    final long length;

    LongPointerRange(LongPointer pointer, long length) {
        this.pointer = pointer;
        this.length = length;
    }

    @Override
    public Iterator<LongPointer> iterator() {
        return new LongPointerIterator(this);
    }
}
