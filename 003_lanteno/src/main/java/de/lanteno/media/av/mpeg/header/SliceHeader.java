/*
 * Represents a slice start code, with a type byte from 0x01 to 0xaf, at startOffset. parse checks
 * the 4-byte start code, and the constructor rejects any other type byte. Nothing past the start
 * code is read: readSlice and read return the same object, length counts only the 4 start code
 * bytes, and writer throws.
 */
package de.lanteno.media.av.mpeg.header;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

public class SliceHeader implements StreamHeader {

    private final ByteBuffer buffer;

    private final int startOffset;

    private final int typeCode;

    private SliceHeader(ByteBuffer buffer, int startOffset, int typeCode) {
        Preconditions.checkNotNull(buffer);
        Preconditions.checkArgument(startOffset >= 0, "startOffset must not be negative");
        // A type byte outside the range, such as 0x00 or 0xb3, throws IllegalArgumentException.
        Preconditions.checkArgument((typeCode >= 0x1 && typeCode <= 0xaf), String.format("invalid packet data, not a valid slice type %02x", typeCode));
        this.buffer = buffer;
        this.startOffset = startOffset;
        this.typeCode = typeCode;
    }

    @Override
    public String toString() {
        return "SliceHeader{" +
                "typeCode=" + String.format("%02x", typeCode) +
                '}';
    }

    static SliceHeader parse(ByteBuffer buffer, int startOffset, int typeCode) {
        HeaderParser.checkStartCode(buffer, startOffset, typeCode);
        return new SliceHeader(buffer, startOffset, typeCode);
    }

    public SliceHeader readSlice() {
        return this;
    }

    @Override
    public HeaderWriter writer() {
        throw new IllegalStateException("writing not supported");
    }

    @Override
    public int startCode() {
        return typeCode;
    }

    @Override
    public int length() {
        return 4;
    }

    @Override
    public int offset() {
        return startOffset;
    }

    @Override
    public StreamHeader read() {
        return readSlice();
    }
}
