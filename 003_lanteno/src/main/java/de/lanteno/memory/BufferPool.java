/*
 * Hands out heap blocks, each backed by a fresh ByteBuffer.allocate of the given size. Nothing is
 * reused, and release only detaches the buffer so that later access fails.
 */
package de.lanteno.memory;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

/**
 * Memory pool handing out heap buffers.
 */
public class BufferPool implements MemoryPool {

    public static MemoryPool instance = new BufferPool();

    private static class HeapBlock implements Block2 {

        private volatile ByteBuffer buffer;

        private HeapBlock(int size) {

            this.buffer = ByteBuffer.allocate(size);

        }

        @Override
        public ByteBuffer
        getBuffer() {

            // After release the buffer is null, so any further getBuffer call throws
            // IllegalStateException.
            Preconditions.checkState(buffer != null, "Mem already freed!");

            return buffer;

        }

    }

    @Override
    public Block2
    allocate(int size) {

        return new HeapBlock(size);

    }

    @Override
    public void
    release(Block2 bl) {

        // Blocks from another pool are rejected with IllegalArgumentException.
        Preconditions.checkArgument(bl instanceof HeapBlock);

        ((HeapBlock)bl).buffer = null;

    }

}
