/*
 * Unit that the scanner creates for the 0x00 start code; create checks the start code and stores
 * the offset and type. parseBody reads from just past the 4-byte start code and, while the next
 * word matches 0x000001b2, builds a UserDataSegment at the reader's byte position. Its header
 * length of 0 makes the scanners restart one byte past its offset.
 */
package de.lanteno.media.av.mpeg;

import de.lanteno.bitio.BitReader;

import java.nio.ByteBuffer;

public class UserDataGroup implements MpegUnit {

    private final int typeCode;

    private final ByteBuffer buffer;

    private final int startOffset;

    public UserDataGroup(ByteBuffer buffer, int startOffset, int typeCode) {
        this.buffer = buffer;
        this.startOffset = startOffset;
        this.typeCode = typeCode;
    }

    @Override
    public int getTypeCode() {
        return typeCode;
    }

    @Override
    public int getHeaderLength() {
        return 0;
    }

    @Override
    public MpegUnit parseBody() {
        BitReader reader = new BitReader(buffer, startOffset + 4);
        while(reader.peekMatches(MpegScanner.startCodeWord(MpegScanner.USER_DATA_START_CODE))) {
        System.err.println("parsing user data");
            UserDataSegment.create(buffer, (int) reader.getBytePosition());
        }
        return this;
    }

    @Override
    public int getOffset() {
        return startOffset;
    }

    public static MpegUnit create(ByteBuffer buffer, int offset, int typeCode) {
        MpegScanner.checkStartCode(buffer, offset, typeCode);
        return new UserDataGroup(buffer, offset, typeCode);
    }
}
