/*
 * Hands out managed buffers of a given size and frees them; DEFAULT_ALLOCATOR uses heap buffers.
 */
package de.lanteno.readahead;

public interface BufferAllocator {

    BufferAllocator DEFAULT_ALLOCATOR = new DefaultBufferAllocator();

    ManagedBuffer allocate(int size);

    void free(ManagedBuffer buffer);

}
