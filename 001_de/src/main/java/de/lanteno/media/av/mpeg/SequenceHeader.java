/*
 * Parses the sequence header at offset (start code 179): picture size, aspect ratio and frame rate
 * codes, bit rate, buffer size, a constrained flag and two quantiser matrix flags. create checks
 * the start code first and wrap does not. Fields keep their defaults until parseFields or read
 * runs, and length() depends on the matrix flags set there. The matrices themselves are skipped,
 * not stored. Writing is not available: newWriter and writer both throw IllegalStateException.
 */
package de.lanteno.media.av.mpeg;

import de.lanteno.media.av.mpeg.header.StreamHeader;
import de.lanteno.media.av.mpeg.header.StreamHeader.HeaderWriter;
import de.lanteno.media.av.mpeg.header.SequenceHeader.AspectRatio2;
import de.lanteno.media.av.mpeg.header.SequenceHeader.FrameRate2;
import de.lanteno.media.av.mpeg.header.SequenceHeader.SequenceHeaderWriter;
import com.google.common.base.Preconditions;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

public class SequenceHeader implements StreamHeader {

    // header start
    final ByteBuffer buffer;
    final int offset;

    // header content
    /**
     * Horizontal size in pixels.
     * Does not include extension bits.
     */
    private int hSize;
    /**
     * Vertical size in pixels.
     * Does not include extension bits.
     */
    private int vSize;

    /**
     * FORBIDDEN until parsing, so equals and hashCode never meet a null enum.
     */
    private AspectRatio2 aspectRatio=AspectRatio2.FORBIDDEN;
    private FrameRate2 frameRate=FrameRate2.FORBIDDEN;
    /**
     * Bit rate in units of 400 bit/sec.
     * Does not include extension bits.
     */
    private int bitRate;

    /**
     * VBV buffer size in units of 16k bits.
     * Does not include extension bits.
     */
    private int vbvBufferSize;
    private boolean constrainedParams;
    private boolean loadIntraQuantifierMatrix;
    private boolean loadNonIntraQuantifierMatrix;

    private SequenceHeader(ByteBuffer buffer, int offset) {
        Preconditions.checkNotNull(buffer);
        Preconditions.checkArgument(offset >= 0, "startOffset must not be negative");
        this.buffer = buffer;
        this.offset = offset;
    }

    @Override
    public int startCode() {
        return 179;
    }

    @Override
    public int length() {
        // 12 + 12 + 4 + 4 + 18 + 1 + 10 + 1 + 1 + 1 = 64 bits, which is 8 bytes after the 4-byte
        // start code, so 12 with no matrices. Each loaded matrix adds 64 bytes, up to 140.
        return 12
                + (loadIntraQuantifierMatrix ? 64 : 0)
                + (loadNonIntraQuantifierMatrix ? 64 : 0);
    }

    @Override
    public int offset() {
        return offset;
    }

    static SequenceHeader create(ByteBuffer buffer, int offset) {
        MpegScanner.checkStartCode(buffer, offset, 179);
        return new SequenceHeader(buffer, offset);
    }

    static SequenceHeader wrap(ByteBuffer buffer, int offset) {
        return new SequenceHeader(buffer, offset);
    }

    /**
     * Reads every field in one pass, starting right after the 4-byte start code, and returns this
     * so that the call can be chained after create or wrap.
     */
    public SequenceHeader parseFields() {
        BitReader bitReader = new BitReader(buffer, offset+4);

        this.hSize 			= bitReader.readBits(12);
        this.vSize 			= bitReader.readBits(12);
        this.aspectRatio 	= AspectRatio2.fromCode(bitReader.readBits(4));
        this.frameRate 		= FrameRate2.fromCode(bitReader.readBits(4));
        this.bitRate 		= bitReader.readBits(18);
        {
            // The bit after the bit rate is expected to be 1. A different value is only reported
            // on standard error and parsing goes on, whereas the extension readers throw.
            int v = bitReader.readBit();
            if (v!=1){
                System.err.println("warning: expected 1 but read 0x"+Integer.toHexString(v));
            }
        }
        this.vbvBufferSize	= bitReader.readBits(10);
        this.constrainedParams			= bitReader.readBoolean();

        this.loadIntraQuantifierMatrix	= bitReader.readBoolean();
        // When the flag is set, 512 bits (one 64-byte matrix) are read and discarded. The
        // non-intra flag comes right after, so its position moves by 512 bits.
        if (loadIntraQuantifierMatrix) {
            bitReader.readBits(512);
        }

        this.loadNonIntraQuantifierMatrix	= bitReader.readBoolean();
        if (loadNonIntraQuantifierMatrix) {
            bitReader.readBits(512);
        }

        return this;
    }

    @Override
    public String toString() {
        return "SequenceHeader{" +
                "hSize=" + hSize +
                ", vSize=" + vSize +
                ", aspectRatio=" + aspectRatio +
                ", frameRate=" + frameRate +
                ", bitRate=" + bitRate +
                ", vbvBufferSize=" + vbvBufferSize +
                ", constrainedParams=" + constrainedParams +
                ", loadIntraQuantifierMatrix=" + loadIntraQuantifierMatrix +
                ", loadNonIntraQuantifierMatrix=" + loadNonIntraQuantifierMatrix +
                '}';
    }

    /**
     * Compares parsed fields only, not buffer or offset.
     */
    @Override
    public boolean equals(Object obj) {
        if (this==obj) return true;
        if (obj==null || getClass()!=obj.getClass()) return false;
        SequenceHeader oth = (SequenceHeader) obj;
        if (bitRate != oth.bitRate) return false;
        if (constrainedParams != oth.constrainedParams) return false;
        if (hSize != oth.hSize) return false;
        if (loadIntraQuantifierMatrix != oth.loadIntraQuantifierMatrix) return false;
        if (loadNonIntraQuantifierMatrix != oth.loadNonIntraQuantifierMatrix) return false;
        if (vSize != oth.vSize) return false;
        if (vbvBufferSize != oth.vbvBufferSize) return false;
        if (aspectRatio != oth.aspectRatio) return false;
        if (frameRate != oth.frameRate) return false;
        return true;
    }

    /**
     * Combines the same fields that equals compares, multiplying by 31 at each step, so equal
     * headers get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = hSize;
        result = 31*result + vSize;
        result = 31*result + aspectRatio.hashCode();
        result = 31*result + frameRate.hashCode();
        result = 31*result + bitRate;
        result = 31*result + vbvBufferSize;
        result = 31*result + (constrainedParams ? 1 : 0);
        result = 31*result + (loadIntraQuantifierMatrix ? 1 : 0);
        result = 31*result + (loadNonIntraQuantifierMatrix ? 1 : 0);
        return result;
    }

    /**
     * Always throws IllegalStateException; its declared return type is SequenceHeaderWriter, but
     * it returns nothing.
     */
    public SequenceHeaderWriter newWriter() {
        throw new IllegalStateException("writing not supported");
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
