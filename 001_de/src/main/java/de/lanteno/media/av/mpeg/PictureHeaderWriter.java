package de.lanteno.media.av.mpeg;

import de.lanteno.media.av.mpeg.header.StreamHeader.HeaderWriter;
import de.lanteno.media.av.mpeg.header.PictureHeader.CodingType;
import com.google.common.base.Preconditions;

import de.lanteno.bitio.BitWriter;

/**
 * Header writer for a {@link PictureHeader}.
 */
public class PictureHeaderWriter implements HeaderWriter {

    /**
     * Each setter first moves the writer to a byte and bit position counted from the header
     * offset, so the setters can be called in any order.
     */
    private final BitWriter writer;
    private final PictureHeader header;

    public PictureHeaderWriter(PictureHeader header) {
        this.header = header;
        this.writer = new BitWriter(header.buffer, header.offset);
    }

    /**
     * The temporal reference indicates the position of the picture in display order in that group of pictures.
     *
     * @param tempRef
     *         the temporal reference to set
     */
    public void setTemporalReference(int tempRef) {
        header.temporalReference = tempRef;
        writer.seek(4, 0); // skip start code
        writer.writeBits(tempRef, 10);
    }

    /**
     * Set the CodingType
     *
     * @param codingType
     *         type of the picture.
     */
    public void setCodingType(CodingType codingType) {
        header.codingType = codingType;
        writer.seek(5, 2); // skip start code, temporal reference
        // The enum ordinal is written as the 3-bit code, while parsing uses CodingType.fromCode.
        // Reordering the enum constants changes what is written.
        writer.writeBits(codingType.ordinal(), 3);
    }

    public void setVbvDelay(int vbvDelay) {
        header.vbvDelay = vbvDelay;
        // vbv_delay starts after 32+10+3 = 45 bits: byte 5, bit 5.
        writer.seek(5, 5); // skip start code, temporal reference, coding type
        writer.writeBits(vbvDelay, 16);
    }


    /**
     * Bit 61 (byte 7, bit 5). It is always written as 0, the only value parseFields accepts.
     */
    public void setFullPelForwardVector() {
        Preconditions.checkState(header.hasForwardVector(), "fullFelForwardVector only allowed for CodingType.B or CodingType.P");
        header.fullPelForwardVector = 0;
        writer.seek(7, 5); // skip start code, temporal reference, coding type, vbvDelay
        writer.writeBit(0);
    }

    /**
     * Always writes 7 at bit 62; this setter cannot write any other value.
     */
    public void setForwardFCode() {
        Preconditions.checkState(header.hasForwardVector(), "forwardFCode only allowed for CodingType.B or CodingType.P");
        header.forwardFCode = 7;
        writer.seek(7, 6); // skip start code, temporal reference, coding type, vbvDelay, fullFellForwardVector
        writer.writeBits(7, 3);
    }

    /**
     * Bit 65, after the 4 forward-vector bits.
     */
    public void setFullPelBackwardVector() {
        Preconditions.checkState(header.getCodingType() == CodingType.B, "fullFellBackVector only allowed for CodingType.B");
        header.fullPelBackwardVector = 0;
        writer.seek(8, 1); // skip start code, temporal reference, coding type, vbvDelay,
        // fullFellForwardVector, forwardFCode
        writer.writeBit(0);
    }

    public void setBackwardFCode() {
        Preconditions.checkState(header.getCodingType() == CodingType.B, "backwardFCode only allowed for CodingType.B");
        header.backwardFCode = 7;
        writer.seek(8, 2); // skip start code, temporal reference, coding type, vbvDelay,
        // fullFellForwardVector, forwardFCode, fullFellBackVector
        writer.writeBits(7, 3);
    }
}
