/*
 * Pairs a base DoublePointer with an element count so that for-each loops can step over the
 * doubles through DoublePointerIterator.
 */
package de.lanteno.jni;

import java.util.Iterator;

class DoublePointerRange implements Iterable<DoublePointer> {
    final DoublePointer pointer;
    final long count;

    DoublePointerRange(DoublePointer pointer, long count) {
        this.pointer = pointer;
        this.count = count;
    }

    @Override
    public Iterator<DoublePointer> iterator() {
        return new DoublePointerIterator(this);
    }
}
