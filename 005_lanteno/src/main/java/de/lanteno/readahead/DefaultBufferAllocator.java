/*
 * Allocates heap buffers and frees one by dropping its ByteBuffer, after which getBuffer fails;
 * other buffer kinds are rejected.
 */
package de.lanteno.readahead;

import com.google.common.base.Preconditions;

class DefaultBufferAllocator implements BufferAllocator {

    @Override
    public ManagedBuffer allocate(int size) {
        return new HeapBuffer(size);
    }

    @Override
    public void free(ManagedBuffer buffer) {
        Preconditions.checkArgument(buffer instanceof HeapBuffer);
        ((HeapBuffer) buffer).buffer = null;
    }

}
