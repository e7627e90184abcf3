package de.lanteno.memory;

import java.nio.ByteBuffer;

public interface MemoryPool {

    interface Block2 {

        ByteBuffer
        getBuffer();

        /**
         * Flips the buffer for reading and returns this block so calls can be chained. Example:
         * after 10 bytes are written, the limit becomes 10 and the position 0.
         */
        default Block2
        flip2() {

            getBuffer().flip();

            return this;

        }

    }

    /**
     * Allocate a memory block of the given size
     * @param size
     *              The size of the buffer
     * @return
     *              The memory block
     */
    Block2
    allocate(int size);

    /**
     * Return the memory block.
     */
    void
    release(Block2 block);

}
