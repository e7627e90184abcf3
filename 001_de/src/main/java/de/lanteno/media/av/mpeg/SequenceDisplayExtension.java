/*
 * Decodes the sequence display extension (id 2) into public fields: video format, an optional
 * colour description, and display width and height separated by a marker bit. The colour flag
 * decides whether three 8-bit colour fields are read and whether length() is 12 or 9, so length()
 * holds only after read(). writer() throws IllegalStateException.
 */
package de.lanteno.media.av.mpeg;

import de.lanteno.media.av.mpeg.header.StreamHeader;
import de.lanteno.media.av.mpeg.header.StreamHeader.HeaderWriter;
import com.google.common.base.Preconditions;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

class SequenceDisplayExtension extends ExtensionHeader {

    public int videoFormat;
    public boolean colorDescriptionFlag;
    public int colorPrimaries;
    public int transferCharacteristics;
    public int colorMatrix;
    public int displayHorizontalSize;
    public int displayVerticalSize;

    public SequenceDisplayExtension(ByteBuffer buffer, int offset) {
        super(buffer, offset, 2);
    }


    @Override
    public String toString() {
        return "SequenceDisplayExtensionHeader{" +
                "videoFormat=" + videoFormat +
                ", colorDescFlag=" + colorDescriptionFlag +
                (colorDescriptionFlag
                        ? (", colorPrimaries=" + colorPrimaries +
                        ", transferCharacteristics=" + transferCharacteristics +
                        ", colorMatrix=" + colorMatrix)
                        : ("")) +
                ", displayHSize=" + displayHorizontalSize +
                ", displayVSize=" + displayVerticalSize +
                '}';
    }

    @Override
    public int length() {
        // Bits after the start code: 4 id + 3 + 1 + 14 + 1 + 14 + 3 = 40, or 5 bytes, giving 9.
        // The three colour bytes add 24 bits, giving 12.
        return colorDescriptionFlag ? 12 : 9;
    }

    @Override
    public StreamHeader read() {
        BitReader br = new BitReader(buffer, offset + 4);

        Preconditions.checkState(type==br.readBits(4));

        videoFormat 				= br.readBits(3);
        colorDescriptionFlag		= br.readBoolean();
        if (colorDescriptionFlag){
            colorPrimaries			= br.readBits(8);
            transferCharacteristics = br.readBits(8);
            colorMatrix				= br.readBits(8);
        }
        displayHorizontalSize		= br.readBits(14);

        // The marker between the two sizes must be 1; otherwise checkState throws, after the
        // horizontal size has been stored.
        int marker = br.readBit();
        Preconditions.checkState(1==marker, "read "+marker+", expected 1");

        displayVerticalSize			= br.readBits(14);
        int expected = 0;

        int read = br.readBits(3);
        // The last three bits must be zero; otherwise checkState throws with every field already
        // filled.
        Preconditions.checkState(expected==read, "read "+read+", expected "+expected);

        return this;
    }

    @Override
    public HeaderWriter writer() {
        throw new IllegalStateException("writing not supported");
    }
}
