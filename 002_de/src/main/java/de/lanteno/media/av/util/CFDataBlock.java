/*
 * Pairs a CFData with a ByteBuffer view as a DataBlock; the length comes from the CFData, cast to
 * int, not from the buffer.
 */
package de.lanteno.media.av.util;

import de.lanteno.apple.frameworks.corefoundation.CFData;
import de.lanteno.media.av.info.block.DataBlock;

import java.nio.ByteBuffer;

final class CFDataBlock implements DataBlock {

    final CFData data;
    final ByteBuffer buffer;

    CFDataBlock(CFData data, ByteBuffer buffer) {
        this.data = data;
        this.buffer = buffer;
    }

    @Override
    public int getLength() {
        return (int) data.length();
    }

    @Override
    public ByteBuffer getBuffer() {
        return buffer;
    }
}
