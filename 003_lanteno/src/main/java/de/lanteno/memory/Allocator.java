package de.lanteno.memory;

import java.nio.ByteBuffer;

/**
 * Memory allocator
 */
public interface Allocator {

    /**
     * Shared default allocator; every caller that uses it gets direct buffers.
     */
    Allocator instance = new DirectAllocator();

    /**
     * Allocate the specified (byte) amount of (direct) memory and return a bytebuffer
     * @param amount
     *              The amount of memory to allocate
     * @return
     *              A bytebuffer
     */
    ByteBuffer
    allocate(long amount);

    /**
     * Mark the specified buffer as available for garbage collection. No further access to memory associated with this buffer.
     */
    void
    release(ByteBuffer buf);

}
