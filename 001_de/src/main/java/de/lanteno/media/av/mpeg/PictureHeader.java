/*
 * Parses the picture header at offset (start code 0) into package-visible fields and hands out a
 * PictureHeaderWriter that patches the same buffer. The coding type is decoded first, and it
 * decides which optional fields follow: P and B pictures carry a forward vector pair, and B
 * pictures also carry a backward pair. create checks the start code and wrap does not. Until
 * parseFields or read runs, every numeric field is 0 and codingType is FORBIDDEN, so length()
 * reports 8.
 */
package de.lanteno.media.av.mpeg;

import de.lanteno.media.av.mpeg.header.StreamHeader;
import de.lanteno.media.av.mpeg.header.StreamHeader.HeaderWriter;
import de.lanteno.media.av.mpeg.header.PictureHeader.CodingType;
import com.google.common.base.Preconditions;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

public class PictureHeader implements StreamHeader {

    final ByteBuffer buffer;
    final int offset;

    int temporalReference;
    /**
     * Starting at FORBIDDEN keeps hasForwardVector false and keeps hashCode from calling hashCode
     * on null before parsing.
     */
    CodingType codingType = CodingType.FORBIDDEN;
    int vbvDelay;
    int fullPelForwardVector;
    int forwardFCode;
    int fullPelBackwardVector;
    int backwardFCode;

    private PictureHeader(ByteBuffer buffer, int offset) {
        Preconditions.checkNotNull(buffer);
        Preconditions.checkArgument(offset >= 0, "startOffset must not be negative");
        this.buffer = buffer;
        this.offset = offset;
    }

    @Override
    public int startCode() {
        return 0;
    }

    @Override
    public int length() {
        // 10 + 3 + 16 = 29 bits after the 4-byte start code fit in 4 bytes, giving 8. The forward
        // pair adds 4 bits, making 33, which needs a fifth byte and gives 9. The backward pair of
        // a B picture brings the total to 37 bits, still within 5 bytes.
        return hasForwardVector() ? 9 : 8;
    }

    @Override
    public int offset() {
        return offset;
    }

    public int getTemporalReference() {
        return temporalReference;
    }

    public int getVbvDelay() {
        return vbvDelay;
    }

    public int getFullPelForwardVector() {
        return fullPelForwardVector;
    }

    public int getForwardFCode() {
        return forwardFCode;
    }

    public int getFullPelBackwardVector() {
        return fullPelBackwardVector;
    }

    public int getBackwardFCode() {
        return backwardFCode;
    }

    public CodingType getCodingType() {
        return codingType;
    }

    @Override
    public String toString() {
        return "PictureHeader{" +
                "temporalReference=" + temporalReference +
                ", codingType=" + codingType +
                ", vbvDelay=" + vbvDelay +
                (hasForwardVector()
                        ? (", fullFelForwardVector=" + fullPelForwardVector +
                        ", forwarFCode=" + forwardFCode)
                        : "") +
                (hasBackwardVector()
                        ? (", fullFellBackVector=" + fullPelBackwardVector +
                        ", backwardFCode=" + backwardFCode)
                        : "") +
                '}';
    }

    /**
     * Compares decoded fields only, not buffer or offset, so equal headers read from different
     * positions compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PictureHeader that = (PictureHeader) o;

        if (backwardFCode != that.backwardFCode) return false;
        if (forwardFCode != that.forwardFCode) return false;
        if (fullPelForwardVector != that.fullPelForwardVector) return false;
        if (fullPelBackwardVector != that.fullPelBackwardVector) return false;
        if (temporalReference != that.temporalReference) return false;
        if (vbvDelay != that.vbvDelay) return false;
        if (codingType != that.codingType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = temporalReference;
        result = 31 * result + vbvDelay;
        result = 31 * result + fullPelForwardVector;
        result = 31 * result + forwardFCode;
        result = 31 * result + fullPelBackwardVector;
        result = 31 * result + backwardFCode;
        result = 31 * result + codingType.hashCode();
        return result;
    }

    static PictureHeader create(ByteBuffer buffer, int offset) {
        MpegScanner.checkStartCode(buffer, offset, 0);
        return new PictureHeader(buffer, offset);
    }

    /**
     * Unlike create, this does not verify the start code, so bytes at offset that are not a
     * picture header fail only later, if at all.
     */
    static PictureHeader wrap(ByteBuffer buffer, int offset) {
        return new PictureHeader(buffer, offset);
    }

    public PictureHeader parseFields() {
        BitReader bitReader = new BitReader(buffer, offset + 4);
        temporalReference = bitReader.readBits(10);
        // The coding type must be decoded before the optional fields, because hasForwardVector and
        // hasBackwardVector test it.
        codingType = CodingType.fromValue(bitReader.readBits(3));
        vbvDelay = bitReader.readBits(16);

        if (hasForwardVector()) {
            // The full-pel bit must be 0; a 1 throws IllegalStateException, with the earlier
            // fields already set.
            fullPelForwardVector = bitReader.readBit();
            Preconditions.checkState(fullPelForwardVector == 0, "illegal value read, expected 0, read " + fullPelForwardVector);
            forwardFCode = bitReader.readBits(3);
        }
        // Read only for B pictures and after the forward pair, the same bit order that
        // PictureHeaderWriter seeks to: 8 bytes plus 1 bit is 32 + 33 bits.
        if (hasBackwardVector()) {
            fullPelBackwardVector = bitReader.readBit();
            Preconditions.checkState(fullPelBackwardVector == 0, "illegal value read, expected 0, read " + fullPelBackwardVector);
            backwardFCode = bitReader.readBits(3);
        }
        return this;
    }

    private boolean hasBackwardVector() {
        return codingType == CodingType.B;
    }

    final boolean hasForwardVector() {
        return codingType == CodingType.P || codingType == CodingType.B;
    }

    public PictureHeaderWriter newWriter() {
        return new PictureHeaderWriter(this);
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
