/*
 * Holds a "prof" full box with a 32-bit width and height, read and written in that order.
 * JpegMovieWriter sets both to the frame size shifted left by 16, the same values it gives CLEF
 * and ENOF.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.annotation.FixedBits;

public class PROF extends FullBox {

    public static final BoxType TYPE   = BoxType.of("prof");

    private int                 width;
    private int                 height;

    public PROF(BoxHeader header) {
        super(header, TYPE);
        // The payload is two 4-byte ints.
        setSize(getHeaderSize() + 4 + 4);
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getWidth() {
        return width;
    }

    /**
     * Returns this so calls can be chained.
     */
    public PROF setWidth(int width) {
        this.width = width;
        return this;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getHeight() {
        return height;
    }

    public PROF setHeight(int height) {
        this.height = height;
        return this;
    }

    @Override
    public void read(DataReader buf) {
        super.read(buf);

        // Width before height, as in write.
        width = buf.readInt();
        height = buf.readInt();
    }

    @Override
    protected void write(DataWriter buf) {
        buf.writeInt(width);
        buf.writeInt(height);
    }
}
