/*
 * Reads the group-of-pictures header at offset in a shared buffer and exposes its time code and
 * closed flag; GopHeaderWriter edits the same buffer. create checks the 184 start code, while wrap
 * skips that check. The fields keep their defaults (ZERO time code, both flags false) until
 * parseFields or read decodes them. Decoding covers the 25-bit time code, two flags and five zero
 * bits that follow the 4-byte start code.
 */
package de.lanteno.media.av.mpeg;

import de.lanteno.media.av.mpeg.header.StreamHeader;
import de.lanteno.media.av.mpeg.header.StreamHeader.HeaderWriter;
import com.google.common.base.Preconditions;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

public class GopHeader implements StreamHeader {

    final ByteBuffer buffer;
    final int offset;

    boolean closedGop;
    private boolean brokenGop;
    TimeCode timeCode = TimeCode.ZERO;

    private GopHeader(ByteBuffer buffer, int offset) {
        Preconditions.checkNotNull(buffer);
        Preconditions.checkArgument(offset >= 0, "startOffset must not be negative");
        this.buffer = buffer;
        this.offset = offset;
    }

    static GopHeader create(ByteBuffer buffer, int offset) {
        MpegScanner.checkStartCode(buffer, offset, 184);
        return new GopHeader(buffer, offset);
    }

    static GopHeader wrap(ByteBuffer buffer, int offset) {
        return new GopHeader(buffer, offset);
    }


    @Override
    public int startCode() {
        return 184;
    }

    @Override
    public int offset() {
        return offset;
    }

    /**
     * 4 start-code bytes, then 25 time-code bits, 2 flag bits and 5 reserved bits, which make
     * exactly 32 bits or 4 bytes: 8 in all.
     */
    @Override public int length() {
        return 8;
    }

    public GopHeader parseFields() {
        BitReader br = new BitReader(buffer, offset + 4);
        readTimeCode(br); // -> timeCode
        closedGop = br.readBoolean();
        brokenGop = br.readBoolean();
        // The five bits after the flags must be zero. Any other value throws
        // IllegalStateException, after timeCode and both flags have already been set by this call.
        int read = br.readBits(5);
        if (read != 0) {
            throw new IllegalStateException("warning: expected 0 but read 0x" + Integer.toHexString(read));
        }
        return this;
    }

    @Override
    public String toString() {
        return "GOPHeader{" +
                timeCode +
                ", closedGop=" + closedGop +
                ", brokenGop=" + brokenGop +
                '}';
    }

    /**
     * Compares only the parsed fields, so headers at different offsets or in different buffers are
     * equal when their time code and flags match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GopHeader gopHeader = (GopHeader) o;

        if (brokenGop != gopHeader.brokenGop) return false;
        if (closedGop != gopHeader.closedGop) return false;
        if (!timeCode.equals(gopHeader.timeCode)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (closedGop ? 1 : 0);
        result = 31 * result + (brokenGop ? 1 : 0);
        result = 31 * result + timeCode.hashCode();
        return result;
    }

    /**
     * Reads the fields in stream order. The single bit between minutes and seconds must be 1, or
     * checkState throws before timeCode is replaced.
     */
    private void readTimeCode(BitReader br) {
        boolean dropFrame = br.readBoolean();
        int hours = br.readBits(5);
        int minutes = br.readBits(6);
        int marker = br.readBit();
        Preconditions.checkState(marker==1, "expected 1, but read "+marker);
        int seconds = br.readBits(6);
        int frames = br.readBits(6);
        timeCode = new TimeCode(dropFrame, hours, minutes, seconds, frames);
    }

    public TimeCode getTimeCode(){
        return timeCode;
    }

    public boolean isClosedGop() {
        return closedGop;
    }

    /**
     * Passes this header as both arguments, so the writer updates this object's fields and its
     * buffer together.
     */
    public GopHeaderWriter newWriter() {
        return new GopHeaderWriter(this, this);
    }

    @Override
    public HeaderWriter writer() {
        return newWriter();
    }

    @Override
    public StreamHeader read() {
        return parseFields();
    }
}
