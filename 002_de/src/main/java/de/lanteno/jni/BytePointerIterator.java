/*
 * Hands out a BytePointer for each of a fixed number of consecutive byte-sized slots, starting
 * from a base pointer. The index only grows, and remove is refused.
 */
package de.lanteno.jni;

import java.util.Iterator;

class BytePointerIterator implements Iterator {
    final BytePointer pointer;
    final long count;
    private long index;

    BytePointerIterator(BytePointer pointer, long count) {
        this.pointer = pointer;
        this.count = count;
        this.index = 0;
    }

    @Override
    public boolean hasNext() {
        return index < count;
    }

    public BytePointer nextPointer() {
        // The address is the base peer plus Library.byteSize times the current index, which is
        // then advanced; index 3 gives peer + 3 * byteSize.
        return new BytePointer(pointer.getPeer() + Library.byteSize * index++);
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
