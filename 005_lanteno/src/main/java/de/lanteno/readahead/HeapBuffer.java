/*
 * Heap-backed managed buffer. Freeing nulls the field, and volatile makes that visible across
 * threads so that a later getBuffer fails.
 */
package de.lanteno.readahead;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

class HeapBuffer implements ManagedBuffer {

    volatile ByteBuffer buffer;

    HeapBuffer(int size) {
        this.buffer = ByteBuffer.allocate(size);
    }

    @Override
    public ByteBuffer getBuffer() {
        Preconditions.checkState(buffer != null, "Mem already freed!");
        return buffer;
    }

}
