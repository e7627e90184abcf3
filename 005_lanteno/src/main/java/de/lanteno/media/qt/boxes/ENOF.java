/*
 * Holds an "enof" full box with an encoded width and height as 32-bit ints, read and written in
 * that order. JpegMovieWriter stores the frame size here in 16.16 form, width shifted left by 16.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.annotation.FixedBits;

public class ENOF extends FullBox {

    public static final BoxType TYPE   = BoxType.of("enof");

    private int                 encodedWidth;
    private int                 encodedHeight;

    public ENOF(BoxHeader header) {
        super(header, TYPE);
        // The payload is two 4-byte ints.
        setSize(getHeaderSize() + 4 + 4);
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getEncodedWidth() {
        return encodedWidth;
    }

    /**
     * Returns this so width and height setters can be chained.
     */
    public ENOF setEncodedWidth(int encodedWidth) {
        this.encodedWidth = encodedWidth;
        return this;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getEncodedHeight() {
        return encodedHeight;
    }

    public ENOF setEncodedHeight(int encodedHeight) {
        this.encodedHeight = encodedHeight;
        return this;
    }

    @Override
    public void read(DataReader buf) {
        super.read(buf);

        // The read order matches write: width first, then height.
        encodedWidth = buf.readInt();
        encodedHeight = buf.readInt();
    }

    @Override
    protected void write(DataWriter buf) {
        buf.writeInt(encodedWidth);
        buf.writeInt(encodedHeight);
    }
}
