/*
 * Parses a "cslg" full box of five signed 32-bit values: shift, min and max display offset,
 * display start and display end. The values can only be read through the getters, since this class
 * offers no setters.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.annotation.FixedBits;

public class CSLG extends FullBox {

    public static final BoxType TYPE               = BoxType.of("cslg");

    private int                 shift;
    private int                 minDisplayOffset;
    private int                 maxDisplayOffset;
    private int                 displayStart;
    private int                 displayEnd;

    public CSLG(BoxHeader header) {
        // The size is left as the FullBox constructor sets it from the header.
        super(header, TYPE);
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getShift() {
        return shift;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getMinDisplayOffset() {
        return minDisplayOffset;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getMaxDisplayOffset() {
        return maxDisplayOffset;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getDisplayStart() {
        return displayStart;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getDisplayEnd() {
        return displayEnd;
    }

    @Override
    public void read(DataReader buf) {
        super.read(buf);

        // The five ints are read strictly in declaration order, 20 bytes after the full-box
        // header.
        shift = buf.readInt();
        minDisplayOffset = buf.readInt();
        maxDisplayOffset = buf.readInt();
        displayStart = buf.readInt();
        displayEnd = buf.readInt();
    }
}
