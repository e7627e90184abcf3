/*
 * Pairs a base FloatPointer with an element count so that for-each loops can step over the floats
 * through FloatPointerIterator.
 */
package de.lanteno.jni;

import java.util.Iterator;

class FloatPointerRange implements Iterable<FloatPointer> {
    final FloatPointer pointer;
    final long count;

    FloatPointerRange(FloatPointer pointer, long count) {
        this.pointer = pointer;
        this.count = count;
    }

    @Override
    public Iterator<FloatPointer> iterator() {
        return new FloatPointerIterator(this);
    }
}
