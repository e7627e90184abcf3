/*
 * Decodes the picture coding extension (id 8) from the buffer into public fields. read() walks the
 * bits once: it checks the 4-bit id, then fills the four motion-vector codes, precision, structure
 * and ten flags. The composite flag decides both whether five more fields are read and how long
 * the header is, so length() is only right after read(). Writing is not offered: writer() throws
 * IllegalStateException.
 */
package de.lanteno.media.av.mpeg;

import de.lanteno.media.av.mpeg.header.StreamHeader;
import de.lanteno.media.av.mpeg.header.StreamHeader.HeaderWriter;
import com.google.common.base.Preconditions;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

class PictureCodingExtension extends ExtensionHeader {
    /**
     * Four 4-bit values, read in the order [0][0], [0][1], [1][0], [1][1]; formatFCode prints them
     * in that same nesting.
     */
    int[][] fCode = new int[2][2];
    public int intraDCPrecision;
    public int pictureStructure;
    public boolean topFieldFirst;
    public boolean framePredFrameDct;
    public boolean concealmentMotionVectors;
    public boolean qScaleType;
    public boolean intraVlcFormat;
    public boolean alternateScan;
    public boolean repeatFirstField;
    public boolean chroma420Type;
    public boolean progressiveFrame;
    public boolean compositeDisplay;
    public boolean vAxis;
    public int fieldSequence;
    public boolean subCarrier;
    public int burstAmplitude;
    public int subCarrierPhase;

    public PictureCodingExtension(ByteBuffer buffer, int offset) {
        super(buffer, offset, 8);
    }

    @Override
    public String toString() {
        return "PictureEncodingExtensionHeader{" +
                "fCode=" + formatFCode() +
                ", intraDCPrecision=" + intraDCPrecision +
                ", pictureStructure=" + pictureStructure +
                ", topFieldFirst=" + topFieldFirst +
                ", framePredFrameDct=" + framePredFrameDct +
                ", concealmentMotionVectors=" + concealmentMotionVectors +
                ", qScaleType=" + qScaleType +
                ", intraVlcFormat=" + intraVlcFormat +
                ", alternateScan=" + alternateScan +
                ", repeatFirstField=" + repeatFirstField +
                ", chroma420Type=" + chroma420Type +
                ", progressiveFrame=" + progressiveFrame +
                ", compositeDisplay=" + compositeDisplay +
                (compositeDisplay
                        ? (", vAxis=" + vAxis
                        + ", fieldSequence=" + fieldSequence
                        + ", subCarrier=" + subCarrier
                        + ", burstAmplitude=" + burstAmplitude
                        + ", subCarrierPhase=" + subCarrierPhase)
                        : "") +
                '}';
    }

    private String formatFCode() {
        return "[" +
                "[" + fCode[0][0] + ", " + fCode[0][1] + "]" + ", " +
                "[" + fCode[1][0] + ", " + fCode[1][1] + "]" +
                ']';
    }

    @Override
    public int length() {
        // Bits after the start code: id 4, codes 16, precision and structure 4, flags 10, which
        // makes 34. The composite block adds 20 more and 2 zero bits, giving 56 bits or 7 bytes,
        // so 11. Without it, the 5 zero bits follow the 34 and fall within the 5 bytes counted by
        // 9.
        return compositeDisplay ? 11 : 9;
    }

    @Override
    public StreamHeader read() {
        BitReader br = new BitReader(buffer, offset + 4);

        // Throws IllegalStateException if the id in the buffer differs from the type passed at
        // construction.
        Preconditions.checkState(type == br.readBits(4));

        fCode[0][0] = br.readBits(4);
        fCode[0][1] = br.readBits(4);
        fCode[1][0] = br.readBits(4);
        fCode[1][1] = br.readBits(4);

        intraDCPrecision = br.readBits(2);
        pictureStructure = br.readBits(2);
        topFieldFirst = br.readBoolean();
        framePredFrameDct = br.readBoolean();
        concealmentMotionVectors = br.readBoolean();
        qScaleType = br.readBoolean();
        intraVlcFormat = br.readBoolean();
        alternateScan = br.readBoolean();
        repeatFirstField = br.readBoolean();
        chroma420Type = br.readBoolean();
        progressiveFrame = br.readBoolean();
        compositeDisplay = br.readBoolean();

        // The composite fields are read only when this flag is set. Otherwise they keep their
        // earlier or default values, and toString leaves them out.
        if (compositeDisplay) {
            vAxis = br.readBoolean();
            fieldSequence = br.readBits(3);
            subCarrier = br.readBoolean();
            burstAmplitude = br.readBits(7);
            subCarrierPhase = br.readBits(8);

            // Two trailing bits must be zero; a nonzero value throws after every field above has
            // already been stored.
            int expected = 0;
            int read = br.readBits(2);
            if (read != 0) {
                throw new IllegalStateException("read " + read + ", expected " + expected);
            }
        } else {
            int expected = 0;
            int read = br.readBits(5);
            if (read != 0) {
                throw new IllegalStateException("read " + read + ", expected " + expected);
            }
        }

        return this;
    }

    @Override
    public HeaderWriter writer() {
        throw new IllegalStateException("writing not supported");
    }
}
