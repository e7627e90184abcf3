package de.lanteno.media.av.h264.nal;

import de.lanteno.io.bits.ByteSource;

import java.nio.ByteBuffer;

public class EmulationPreventionReader extends ByteSource {

    private int[] lookahead = new int[3];

    public EmulationPreventionReader(final ByteBuffer payload, final int dataOffset) {
        super(payload, dataOffset);
        lookahead[0] = super.nextByte();
        lookahead[1] = super.nextByte();
        lookahead[2] = super.nextByte();
        // an escape may already be in the first bytes
        skipEscape();
    }

    @Override
    public int nextByte() {
        int value = lookahead[0];

        lookahead[0] = lookahead[1];
        lookahead[1] = lookahead[2];
        lookahead[2] = super.nextByte();
        skipEscape();
        return value;
    }



    private void skipEscape() {
        // 0x00 0x00 0x03 = ignore
        if (lookahead[0] == 0x00 && lookahead[1] == 0x00 && lookahead[2] == 0x03) {
            // skip escape character
            lookahead[2] = super.nextByte();
        }
    }

    @Override
    public long position() {
        return super.position() - escapedCount();
    }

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
