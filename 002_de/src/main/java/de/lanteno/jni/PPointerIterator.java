package de.lanteno.jni;

import java.util.Iterator;

/**
 * Yields count consecutive pointer slots from the start, each as a PPointer at that slot. A count
 * of zero or less yields nothing.
 */
class PPointerIterator<P> implements Iterator<PPointer<P>> {
    final PPointer<P> pointer;
    final long count;
    private long index;

    PPointerIterator(PPointer<P> pointer, long count) {
        this.pointer = pointer;
        this.count = count;
    }

    @Override
    public boolean hasNext() {
        return index < count;
    }

    @Override
    public PPointer<P> next() {
        return pointer.at(index++);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
