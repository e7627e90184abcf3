/*
 * Serves bytes one at a time from a ByteBuffer by absolute index, starting at a given offset and
 * leaving the buffer's own position untouched; the bulk read is built on the single-byte read.
 */
package de.lanteno.bitstream;

import java.nio.ByteBuffer;

public class ByteBufferSource implements ByteSource {

    private final ByteBuffer buffer;
    private int position = 0;

    public ByteBufferSource(ByteBuffer buffer, int startOffset) {
        this.buffer = buffer;
        this.position = startOffset;
    }

    @Override
    public int read() {
        if (position < buffer.limit()) {
            // Masking yields 0 to 255, so -1 stays free to signal that the limit has been reached.
            return (buffer.get(position++) & 0xff);
        }
        return -1;
    }

    @Override
    public int readInto(ByteBuffer buffer) {
        final var limit = buffer.remaining();
        for (int i = 0; i < limit; ++i) {
            final int val = read();
            if (val == -1) return i > 0 ? i : -1; // -1 only if nothing was read
            else buffer.put((byte) val);
        }
        return limit;
    }

    @Override
    public long getPosition() {
        return this.position;
    }

}
