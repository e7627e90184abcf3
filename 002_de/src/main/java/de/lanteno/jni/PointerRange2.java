/*
 * Holds a typed base Pointer and an element count; iterator() returns a raw Iterator whose
 * elements are Pointer objects from PointerIterator.
 */
package de.lanteno.jni;

import java.util.Iterator;

class PointerRange2 implements Iterable {
    final Pointer pointer;
    final long length;

    PointerRange2(Pointer pointer, long length) {
        this.pointer = pointer;
        this.length = length;
    }

    @Override
    public Iterator iterator() {
        return new PointerIterator(this);
    }
}
