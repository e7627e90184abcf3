/*
 * Pairs a base IntPointer with an element count so that for-each loops can step over the ints
 * through IntPointerIterator.
 */
package de.lanteno.jni;

import java.util.Iterator;

class IntPointerRange implements Iterable<IntPointer> {
    final IntPointer pointer;
    final long count;

    IntPointerRange(IntPointer pointer, long count) {
        this.pointer = pointer;
        this.count = count;
    }

    @Override
    public Iterator<IntPointer> iterator() {
        return new IntPointerIterator(this);
    }
}
