/*
 * A video media header full box holding a 16-bit graphics mode and three 16-bit opcolor values.
 * read and write handle the full-box header through super and then these four shorts in the same
 * order, so the two stay symmetric.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.base.Preconditions;

import de.lanteno.media.isom.Field;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.Reader;
import de.lanteno.media.isom.Writer;
import de.lanteno.media.isom.annotation.Bits;

import java.io.IOException;

public class VMHD extends FullBox {

    private short graphicsMode;
    private short[] opColor = new short[3];

    public final static BoxType TYPE = BoxType.of("vmhd");

    public VMHD(BoxHeader header) {
        super(header, TYPE);
        // The content is 8 bytes: one graphics-mode short plus three opcolor shorts of 2 bytes
        // each.
        setSize(getHeaderSize() + 8);
    }

    @Field
    @Bits(shortSize = 16)
    public short getGraphicsMode() {
        return graphicsMode;
    }

    public void setGraphicsMode(short graphicsMode) {
        this.graphicsMode = graphicsMode;
    }

    @Field
    @Bits(shortSize = 16)
    public short[] getOpColor() {
        return opColor;
    }

    public void setOpColor(short[] opColor) {
        // Rejects null or any length other than 3, because read and write index exactly three
        // elements.
        Preconditions.checkArgument(opColor != null && opColor.length == 3);
        this.opColor = opColor;
    }

    @Override
    public void read(Reader reader) {
        super.read(reader);
        graphicsMode = reader.readShort();
        // A fresh array is allocated on each read, so an array earlier passed to setOpColor is not
        // overwritten.
        opColor = new short[3];
        for (int i = 0; i < 3; ++i) {
            opColor[i] = reader.readShort();
        }
    }

    @Override
    public void write(Writer writer) throws IOException {
        super.write(writer);
        writer.writeShort(graphicsMode);
        for (int i = 0; i < 3; ++i) {
            writer.writeShort(opColor[i]);
        }
    }
}
