package de.lanteno.memory;

import java.nio.ByteBuffer;

/**
 * Hands out direct buffers and keeps no record of them, so release has nothing to undo.
 */
class DirectAllocator implements Allocator {

    @Override
    public ByteBuffer
    allocate(long amount) {

        // A negative amount makes allocateDirect throw IllegalArgumentException.
        return ByteBuffer.allocateDirect((int)amount);

    }

    @Override
    public void
    release(ByteBuffer ignore) {
        //the GC has to do all of its clean up job
    }

}
