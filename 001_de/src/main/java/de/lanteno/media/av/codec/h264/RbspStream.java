/*
 * Reads bytes from a ByteBufferStream while dropping emulation-prevention bytes. It keeps a
 * three-byte lookahead window, and whenever the two oldest bytes are zero and the newest is 0x03,
 * it replaces that 0x03 with the next underlying byte.
 */
package de.lanteno.media.av.codec.h264;

import de.lanteno.bits.ByteBufferStream;

import java.nio.ByteBuffer;

public class RbspStream extends ByteBufferStream {

    private int[] lookahead = new int[3];

    public RbspStream(final ByteBuffer payload, final int dataOffset) {
        super(payload, dataOffset);
        lookahead[0] = super.readByte();
        lookahead[1] = super.readByte();
        lookahead[2] = super.readByte();
        // an escape may already be in the first bytes
        skipEscape();
    }

    @Override
    public int readByte() {
        // Returns the oldest buffered byte, shifts the window by one and refills it. For example,
        // raw 00 00 03 01 yields 00, 00, 01.
        int value = lookahead[0];

        lookahead[0] = lookahead[1];
        lookahead[1] = lookahead[2];
        lookahead[2] = super.readByte();
        skipEscape();
        return value;
    }



    private void skipEscape() {
        // 0x00 0x00 0x03 = ignore
        if (lookahead[0] == 0x00 && lookahead[1] == 0x00 && lookahead[2] == 0x03) {
            // skip escape character
            lookahead[2] = super.readByte();
        }
    }

    @Override
    public long getPosition() {
        return super.getPosition() - escapedCount();
    }

    /**
     * Counts the lookahead slots not holding -1, which are bytes read ahead but not yet returned.
     */
    private long escapedCount() {
        if (lookahead[2] == -1) {
            if (lookahead[1] == -1) {
                if (lookahead[0] == -1) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                return 2;
            }
        } else {
            return 3;
        }
    }

}
