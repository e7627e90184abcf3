/*
 * Holds a unit whose type byte has no dedicated class, keeping only the buffer, offset and type;
 * the scanner creates it for slice codes. create checks the start code first, and parseBody reads
 * nothing and returns the same object.
 */
package de.lanteno.media.av.mpeg;

import java.nio.ByteBuffer;

public class UnknownUnit implements MpegUnit {

    private final int typeCode;

    private final ByteBuffer buffer;

    private final int startOffset;

    public UnknownUnit(ByteBuffer buffer, int startOffset, int typeCode) {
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
        return this;
    }

    @Override
    public int getOffset() {
        return startOffset;
    }

    public static MpegUnit create(ByteBuffer buffer, int offset, int typeCode) {
        MpegScanner.checkStartCode(buffer, offset, typeCode);
        return new UnknownUnit(buffer, offset, typeCode);
    }
}
