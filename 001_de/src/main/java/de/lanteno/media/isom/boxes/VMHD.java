/*
 * Describes a video media header as a full box with a 16-bit graphics mode and a three-element
 * 16-bit opcolor. Its fixed payload size is set at construction, and read and write handle the
 * fields in the same order after the superclass part.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.base.Preconditions;

import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.BoxField;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.attr.Bits;

import java.io.IOException;

/**
 * Video media header box holding the graphics mode and the opcolor.
 *
 */
public class VMHD extends FullBox {

    public static final FourCC TYPE = FourCC.of("vmhd");

    private short graphicsMode;
    /**
     * Defaults to three zero values, so a fresh box writes a valid opcolor without any setter
     * call.
     */
    private short[] opColor = new short[3];

    public VMHD(MovieFile movie) {
        super(movie, TYPE);
        // The payload is 8 bytes: 2 for the graphics mode plus 3 × 2 for the opcolor.
        setSize(headerSize() + 8);
    }

    @BoxField @Bits(bits=16)
    public short getGraphicsMode() {
        return graphicsMode;
    }

    public void setGraphicsMode(short value) {
        graphicsMode = value;
    }

    @BoxField @Bits(bits=16)
    public short[] getOpColor() {
        return opColor;
    }

    public void setOpColor(short[] value) {
        // write emits exactly three shorts, so a shorter array would fail there and a longer one
        // would be silently cut.
        Preconditions.checkArgument(value != null && value.length == 3);
        opColor = value;
    }

    @Override public void read(ByteReader reader) {
        super.read(reader);
        graphicsMode = reader.readShort();
        // A new array is allocated, so an array passed earlier to setOpColor is not overwritten by
        // the read.
        opColor = new short[3];
        for (int i = 0; i < 3; i++)
            opColor[i] = reader.readShort();
    }

    @Override public void write(ByteWriter writer) throws IOException {
        super.write(writer);
        writer.writeShort(graphicsMode);
        for (int i = 0; i < 3; i++)
            writer.writeShort(opColor[i]);
    }
}
