/*
 * Holds a "pasp" box with horizontal and vertical spacing as 32-bit ints, read and written in that
 * order. It extends ContainerBox but its payload is just these 8 bytes.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.ContainerBox;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.annotation.FixedBits;

public class PASP extends ContainerBox {

    public static final BoxType TYPE          = BoxType.of("pasp");

    private int                 hSpacing;
    private int                 vSpacing;

    public PASP(BoxHeader header) {
        super(header, TYPE);
        // The payload is two 4-byte ints.
        setSize(getHeaderSize() + 4 + 4);
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getHSpacing() {
        return hSpacing;
    }

    /**
     * Returns this so the two setters can be chained.
     */
    public PASP setHSpacing(int hSpacing) {
        this.hSpacing = hSpacing;
        return this;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getVSpacing() {
        return vSpacing;
    }

    public PASP setVSpacing(int vSpacing) {
        this.vSpacing = vSpacing;
        return this;
    }

    @Override
    public void read(DataReader buf) {
        super.read(buf);

        // Horizontal spacing is read first, matching write.
        hSpacing = buf.readInt();
        vSpacing = buf.readInt();
    }

    @Override
    protected void write(DataWriter buf) {
        buf.writeInt(hSpacing);
        buf.writeInt(vSpacing);
    }
}
