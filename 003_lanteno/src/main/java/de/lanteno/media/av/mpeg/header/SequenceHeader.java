/*
 * Reads the fields of a sequence header that starts at startOffset with the 4-byte start code
 * 0x000001b3. parse checks that start code and wrap does not. Both leave every field at its
 * default until parseHeader, also reached through read, walks the bit fields. length, equals,
 * hashCode and toString all depend on those parsed values, so they are only meaningful after
 * parsing. Both createWriter and writer throw.
 */
package de.lanteno.media.av.mpeg.header;

import com.google.common.base.Preconditions;

import de.lanteno.bitio.BitReader;
import de.lanteno.bitio.BitWriter;

import java.nio.ByteBuffer;

public class SequenceHeader implements StreamHeader {

    private final ByteBuffer buffer;

    private final int startOffset;

    private int hSize;

    private int vSize;

    /**
     * Starts as FORBIDDEN rather than null, so hashCode works on an unparsed header.
     */
    private AspectRatio2 aspectRatio = AspectRatio2.FORBIDDEN;

    private FrameRate2 frameRate = FrameRate2.FORBIDDEN;

    private int bitRate;

    private int vbvBufferSize;

    private boolean constrainedParams;

    private boolean loadIntraQuantifierMatrix;

    private boolean loadNonIntraQuantifierMatrix;

    /**
     * The order of the constants matters: fromCode maps a 4-bit code to the constant whose ordinal
     * equals it.
     */
    public enum FrameRate2 {

        FORBIDDEN("Forbidden"),
        _23_97("24000/1001 (23.976)"),
        _24("24"),
        _25("25"),
        _29_97("30000/1001 (29.97)"),
        _30("30"),
        _50("50"),
        _59_94("60000/1001 (59.94)"),
        _60("60"),
        RESERVED("Reserved");

        private final String description;

        FrameRate2(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }

        /**
         * Example: code 3 passes ordinals 0 to 2 and returns _25 at ordinal 3. Codes 9 to 15
         * return RESERVED in the first pass. A code below 0 or above 15 throws
         * IllegalArgumentException.
         */
        public static FrameRate2 fromCode(int code) {
            for (FrameRate2 fr : FrameRate2.values()) {
                if (fr.ordinal() == code) return fr;
                if (code >= 9 && code <= 15) return RESERVED;
            }
            throw new IllegalArgumentException("unknown code " + code);
        }
    }

    public enum AspectRatio2 {

        FORBIDDEN("Forbidden"),
        _1_1("1:1"),
        _4_3("4:3"),
        _16_9("16:9"),
        _2("2.21:1(not used in DVD)"),
        RESERVED("Reserved");

        private final String description;

        AspectRatio2(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }

        /**
         * Same scheme as FrameRate2.fromCode. Codes 0 to 4 map by ordinal, 5 to 15 give RESERVED,
         * and anything else throws IllegalArgumentException.
         */
        public static AspectRatio2 fromCode(int code) {
            for (AspectRatio2 fr : AspectRatio2.values()) {
                if (fr.ordinal() == code) return fr;
                if (code >= 5 && code <= 15) return RESERVED;
            }
            throw new IllegalArgumentException("unknown code " + code);
        }
    }

    private SequenceHeader(ByteBuffer buffer, int startOffset) {
        Preconditions.checkNotNull(buffer);
        Preconditions.checkArgument(startOffset >= 0, "startOffset must not be negative");
        this.buffer = buffer;
        this.startOffset = startOffset;
    }

    @Override
    public int startCode() {
        return 0xb3;
    }

    @Override
    public int length() {
        // Depends on the matrix flags, so it is only meaningful after parsing. With no matrices it
        // is 12; with both it is 8 + 4 + 64 + 64 = 140.
        return 8 + 4 + (loadIntraQuantifierMatrix ? 64 : 0) + (loadNonIntraQuantifierMatrix ? 64 : 0);
    }

    @Override
    public int offset() {
        return startOffset;
    }

    /**
     * Checks the start code at startOffset, then builds the header unparsed.
     */
    static SequenceHeader parse(ByteBuffer buffer, int startOffset) {
        HeaderParser.checkStartCode(buffer, startOffset, 0xb3);
        return new SequenceHeader(buffer, startOffset);
    }

    /**
     * Builds the header without checking the start code.
     */
    static SequenceHeader wrap(ByteBuffer buffer, int startOffset) {
        return new SequenceHeader(buffer, startOffset);
    }

    /**
     * Pulls out the parameters of the sequence header.
     *
     * @return this instance for call-chaining.
     */
    public SequenceHeader parseHeader() {
        // The field widths after the start code total 64 bits (12 + 12 + 4 + 4 + 18 + 1 + 10 + 1 +
        // 1 + 1), plus 512 bits for each quantizer matrix present. This matches what length()
        // reports, less the 4-byte start code.
        BitReader reader = new BitReader(buffer, startOffset + 4);
        hSize = reader.readBits(12);
        vSize = reader.readBits(12);
        aspectRatio = AspectRatio2.fromCode(reader.readBits(4));
        frameRate = FrameRate2.fromCode(reader.readBits(4));
        bitRate = reader.readBits(18);
        int i = reader.readBit();
        // A marker bit other than 1 is only logged, and parsing continues.
        if(i != 1) System.err.println("warning: expected 1 but read 0x" + Integer.toHexString(i));
        vbvBufferSize = reader.readBits(10);
        constrainedParams = reader.readBoolean();
        loadIntraQuantifierMatrix = reader.readBoolean();
        // The 64 matrix bytes are read past and not stored; the next flag bit comes right after
        // them.
        if(loadIntraQuantifierMatrix) reader.readBits(64 * 8);
        loadNonIntraQuantifierMatrix = reader.readBoolean();
        if(loadNonIntraQuantifierMatrix) reader.readBits(64 * 8);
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
                ", loadIntraQuantifierMatrix=" +
                loadIntraQuantifierMatrix +
                ", loadNonIntraQuantifierMatrix=" +
                loadNonIntraQuantifierMatrix + '}';
    }

    /**
     * Compares only parsed values, not the buffer or offset. Two headers at different offsets with
     * equal fields are equal, and any two unparsed headers are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SequenceHeader that = (SequenceHeader) o;

        if (bitRate != that.bitRate) return false;
        if (constrainedParams != that.constrainedParams) return false;
        if (hSize != that.hSize) return false;
        if (loadIntraQuantifierMatrix != that.loadIntraQuantifierMatrix) return false;
        if (loadNonIntraQuantifierMatrix != that.loadNonIntraQuantifierMatrix) return false;
        if (vSize != that.vSize) return false;
        if (vbvBufferSize != that.vbvBufferSize) return false;
        if (aspectRatio != that.aspectRatio) return false;
        if (frameRate != that.frameRate) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, combined by repeated multiplication by 31.
        int result = hSize;
        result = 31 * result + vSize;
        result = 31 * result + aspectRatio.hashCode();
        result = 31 * result + frameRate.hashCode();
        result = 31 * result + bitRate;
        result = 31 * result + vbvBufferSize;
        result = 31 * result + (constrainedParams ? 1 : 0);
        result = 31 * result + (loadIntraQuantifierMatrix ? 1 : 0);
        result = 31 * result + (loadNonIntraQuantifierMatrix ? 1 : 0);
        return result;
    }

    /**
     * Throws IllegalStateException on every call, so writer() never returns a writer.
     */
    public SequenceHeaderWriter createWriter() {
        throw new IllegalStateException("writing not supported");
    }

    @Override
    public StreamHeader.HeaderWriter writer() {
        return createWriter();
    }

    public class SequenceHeaderWriter implements HeaderWriter {

        private final BitWriter bitWriter;

        private final SequenceHeader header;

        public SequenceHeaderWriter(SequenceHeader header) {
            this.header = header;
            // The BitWriter is set on the header's own buffer at the header's startOffset.
            this.bitWriter = new BitWriter(header.buffer, header.startOffset);
        }
    }

    /**
     * Same as parseHeader, returned as a StreamHeader.
     */
    @Override
    public StreamHeader read() {
        return parseHeader();
    }
}
