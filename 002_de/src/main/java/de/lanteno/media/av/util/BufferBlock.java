/*
 * Exposes a ByteBuffer as a ByteBlock without copying; getLimit reads the buffer's current limit
 * on each call.
 */
package de.lanteno.media.av.util;

import de.lanteno.media.av.info.block.ByteBlock;

import java.nio.ByteBuffer;

final class BufferBlock implements ByteBlock {

    final ByteBuffer buffer;

    BufferBlock(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public ByteBuffer getBuffer() {
        return buffer;
    }

    @Override
    public int getLimit() {
        return buffer.limit();
    }
}
