/*
 * Records the offset of a user data unit with start code 0x000001b2; create checks the start code
 * before building it. parseBody reads nothing, and the header length of 0 makes the scanners step
 * one byte past it.
 */
package de.lanteno.media.av.mpeg;

import java.nio.ByteBuffer;

public class UserDataSegment implements MpegUnit {

    private final ByteBuffer buffer;

    private final int startOffset;

    public UserDataSegment(ByteBuffer buffer, int startOffset) {
        this.buffer = buffer;
        this.startOffset = startOffset;
    }

    @Override
    public int getTypeCode() {
        return MpegScanner.USER_DATA_START_CODE;
    }

    @Override
    public int getHeaderLength() {
        return 0;
    }

    @Override
    public MpegUnit parseBody() {
        return this;
    }

    @Override
    public int getOffset() {
        return startOffset;
    }

    public static MpegUnit create(ByteBuffer buffer, int offset) {
        MpegScanner.checkStartCode(buffer, offset, MpegScanner.USER_DATA_START_CODE);
        return new UserDataSegment(buffer, offset);
    }
}
