/*
 * Parses the opening fields of an MPEG unit whose start code 0xB6 (182) is checked by create.
 * parseBody reads from four bytes past the start code. It reads a 2-bit coding type, a unary
 * modulo time base and a marker, then a 5-bit time increment, another marker and the coded flag.
 * When the plane is not coded, it moves its reader to the next start code and returns early.
 * Marker failures throw, leaving the fields read so far set.
 */
package de.lanteno.media.av.mpeg;

import com.google.common.base.Preconditions;

import de.lanteno.bitio.BitReader;

import java.nio.ByteBuffer;

public class VideoObjectPlane implements MpegUnit {

    private final ByteBuffer buffer;

    private final int startOffset;

    private VideoObjectPlane.VopCodingType vopCodingType;

    private int moduloTimeBase;

    private int vopTimeIncrement;

    private boolean vopCoded;

    private int vopId;

    private boolean vopIdForPredictionIndication;

    private int vopIdForPrediction;

    public VideoObjectPlane(ByteBuffer buffer, int startOffset) {
        // A null buffer raises NullPointerException and a negative offset raises
        // IllegalArgumentException, both before any field is set.
        Preconditions.checkNotNull(buffer);
        Preconditions.checkArgument(startOffset >= 0, "startOffset must not be negative");

        this.buffer = buffer;
        this.startOffset = startOffset;
    }

    @Override
    public int getTypeCode() {
        // 0xB6 equals the 182 that create checks.
        return 0xB6;
    }

    @Override
    public int getHeaderLength() {
        return 0;
    }

    @Override
    public int getOffset() {
        return startOffset;
    }

    @Override
    public MpegUnit parseBody() {
        BitReader reader = new BitReader(buffer, startOffset + 4);
        vopCodingType = VideoObjectPlane.VopCodingType.fromCode(reader.readBits(2));
        parseModuloTimeBase(reader);
        int bit = reader.readBit();
        // This marker uses checkState and so throws IllegalStateException, while the marker after
        // the time increment throws IllegalArgumentException.
        Preconditions.checkState(bit == 1, "expected 1, but read " + bit);
        int lengthBits = 5; // hardcoded width of the time increment field
        vopTimeIncrement = reader.readBits(lengthBits);
        Preconditions.checkArgument(1 == reader.readBit(), "expected marker bit");
        vopCoded = reader.readBoolean();
        // An uncoded plane has no further fields here, so the reader advances to the next start
        // code and parsing stops.
        if (!vopCoded) {
            MpegScanner.skipToStartCode(reader);
            return this;
        }
        if (false) {
            int min = Math.min(8, 15);
            vopId = reader.readBits(min);
            vopIdForPredictionIndication = reader.readBoolean();
            if (vopIdForPredictionIndication) {
                this.vopIdForPrediction = reader.readBits(min);
                Preconditions.checkArgument(1 == reader.readBit(), "expected marker bit");
            }
        }

        return this;
    }

    /**
     * Counts 1 bits up to and including the first 0 bit. For example, the bits 1, 1, 0 add 2 to
     * moduloTimeBase and consume three bits. The field is incremented, not assigned.
     */
    private void parseModuloTimeBase(BitReader reader) {
        while (reader.readBoolean()) {
            moduloTimeBase++;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Vop{");
        sb.append("vopCodingType=").append(vopCodingType);
        sb.append(", moduleTimebase=").append(moduloTimeBase);
        sb.append(", vopTimeIncrement=").append(vopTimeIncrement);
        sb.append(", vopCoded=").append(vopCoded);
        sb.append(", vopID=").append(vopId);
        sb.append(", vopIdForPredictionIndication=").append(vopIdForPredictionIndication);
        sb.append(", vopIdForPrediction=").append(vopIdForPrediction);
        sb.append('}');
        return sb.toString();
    }

    public static MpegUnit create(ByteBuffer buffer, int offset) {
        MpegScanner.checkStartCode(buffer, offset, 182);
        return new VideoObjectPlane(buffer, offset);
    }

    public static enum VopCodingType {
        I, P, B, S;

        /**
         * A 2-bit code maps directly to I, P, B or S, so the exception needs a value outside 0 to
         * 3.
         */
        public static VideoObjectPlane.VopCodingType fromCode(int code) {
            switch (code) {
                case 0:
                    return I;
                case 1:
                    return P;
                case 2:
                    return B;
                case 3:
                    return S;
            }
            throw new IllegalArgumentException("unknown vop coding type " + code);
        }
    }
}
