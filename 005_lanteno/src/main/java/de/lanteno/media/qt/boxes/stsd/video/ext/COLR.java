/*
 * Models a colr extension box holding a 32-bit colour type and three 16-bit codes for primaries,
 * transfer characteristics and matrix. read and writeFields move these four fields in the same
 * order, and construction sets the size to header plus 10 bytes. Paired methods translate between
 * the raw codes and the ColorPrimaries, ColorTransfer and ColorSpace enums. The getters log a
 * warning and return null for codes without a mapping, and the setters fall back to fixed codes
 * for null or unmapped values.
 */
package de.lanteno.media.qt.boxes.stsd.video.ext;

import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.ColorTransfer;
import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.ContainerBox;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.annotation.FixedBits;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class COLR extends ContainerBox {

    private static Logger logger = LoggerFactory.getLogger(COLR.class);

    public static final BoxType TYPE = BoxType.fromString("colr");

    /**
     * Colour type tags stored as ints so they can be compared directly with colourType as read.
     */
    public static final int nclcType = BoxType.fromString("nclc").toInt();

    public static final int profType = BoxType.fromString("prof").toInt();

    private int colourType;

    private short primaries;

    private short transferCharacteristics;

    private short matrix;

    public COLR(final BoxHeader header) {
        super(header, TYPE);
        // 4 + 2 + 2 + 2 = 10 field bytes after the header.
        this.setSize(getHeaderSize() + 10); // 32 + 16 + 16 + 16 bits, 4 + 2 + 2 + 2 bytes
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getColourType() {
        return colourType;
    }

    public void setColourType(int colourType) {
        this.colourType = colourType;
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getPrimaries() {
        return primaries;
    }

    public void setPrimaries(short primaries) {
        this.primaries = primaries;
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getTransferCharacteristics() {
        return transferCharacteristics;
    }

    public void setTransferCharacteristics(short transferCharacteristics) {
        this.transferCharacteristics = transferCharacteristics;
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getMatrix() {
        return matrix;
    }

    public void setMatrix(short matrix) {
        this.matrix = matrix;
    }

    /**
     * Only codes 1, 5, 6 and 9 map to a value; any other code, including 2, logs a warning and
     * yields null.
     */
    public ColorPrimaries getColorPrimaries() {

        switch (this.primaries) {

            case 0x0001:
                return ColorPrimaries.BT_709;

            case 0x0005:
                return ColorPrimaries.BT470BG;

            case 0x0006:
                return ColorPrimaries.SMPTE170M;

            case 0x0009:
                return ColorPrimaries.BT2020;

            default:
                // The warning formats the box itself, not only the code.
                logger.warn(
                        "Missing conversion: primaries[{}] -> ColorPrimaries[?]",
                        this);
        }

        return null;
    }

    /**
     * Inverse of getColorPrimaries for the four mapped values. Null and any other constant both
     * store 2, which getColorPrimaries turns back into null.
     */
    public void setColorPrimaries(final ColorPrimaries colorPrimaries) {

        if (colorPrimaries == null) {
            this.primaries = 0x0002; // unknown
            return;
        }

        switch (colorPrimaries) {
            case BT_709:
                this.primaries = 0x0001;
                break;
            case BT470BG:
                this.primaries = 0x0005;
                break;
            case SMPTE170M:
                this.primaries = 0x0006;
                break;
            case BT2020:
                this.primaries = 0x0009;
                break;
            default:
                this.primaries = 0x0002; // unknown
                break;
        }
    }

    /**
     * Maps codes 1, 7, 0x10 (16) and 0x12 (18); any other code logs a warning and returns null.
     */
    public ColorTransfer getTransferFunction() {

        switch (this.transferCharacteristics) {

            case 0x0001:
                return ColorTransfer.BT_709;

            case 0x0007:
                return ColorTransfer.SMPTE240M;

            case 0x0010:
                return ColorTransfer.SMPTE2084;

            case 0x0012:
                return ColorTransfer.BT2100_HLG;

            default:
                logger.warn(
                        "Missing conversion: transferCharacteristics[{}] -> TransferCharacteristics[?]",
                        this);
        }

        return null;
    }

    /**
     * Null stores 1, the same code as BT_709, whereas an unmapped constant stores 2. So after
     * setTransferFunction(null), the getter returns BT_709, not null.
     */
    public void setTransferFunction(final ColorTransfer colorTransfer) {

        if (colorTransfer == null) {
            this.transferCharacteristics = 1;
            return;
        }

        switch (colorTransfer) {
            case BT_709:
                this.transferCharacteristics = 0x0001;
                break;
            case SMPTE240M:
                this.transferCharacteristics = 0x0007;
                break;
            case SMPTE2084:
                this.transferCharacteristics = 0x0010;
                break;
            case BT2100_HLG:
                this.transferCharacteristics = 0x0012;
                break;
            default:
                this.transferCharacteristics = 2; // unknown
                break;
        }
    }

    /**
     * Maps codes 1, 6, 7 and 9; any other code logs a warning and returns null.
     */
    public ColorSpace getColorMatrix() {

        switch (this.matrix) {

            case 0x0001:
                return ColorSpace.BT_709;

            case 0x0006:
                return ColorSpace.SMPTE170M;

            case 0x0007:
                return ColorSpace.SMPTE240M;

            case 0x0009:
                return ColorSpace.BT2020_NON_CONSTANT;

            default:
                logger.warn(
                        "Missing conversion: matrix[{}] -> ColorMatrix[?]",
                        this);
        }

        return null;
    }

    /**
     * Null and unmapped spaces both store 2, which getColorMatrix reads back as null.
     */
    public void setColorMatrix(final ColorSpace colorSpace) {

        if (colorSpace == null) {
            this.matrix = 2; // unknown
            return;
        }

        switch (colorSpace) {
            case BT_709:
                this.matrix = 0x0001;
                break;
            case SMPTE170M:
                this.matrix = 0x0006;
                break;
            case SMPTE240M:
                this.matrix = 0x0007;
                break;
            case BT2020_NON_CONSTANT:
                this.matrix = 0x0009;
                break;
            default:
                this.matrix = 2; // unknown
                break;
        }
    }

    @Override
    public void read(DataReader reader) {

        // The four fields are read straight from the reader's current position.
        this.colourType = reader.readInt();
        this.primaries = reader.readShort();
        this.transferCharacteristics = reader.readShort();
        this.matrix = reader.readShort();

        // 18 is an 8-byte header plus the 10 field bytes, so a box of size 18 skips nothing and
        // one of size 22 skips 4 trailing bytes. A size below 18 gives a negative count, and the
        // loop then reads nothing.
        long bytesToSkip = this.getSize() - /* header and fields */ 18L;

        // Post-decrement tests the count before lowering it, so exactly bytesToSkip bytes are
        // read.
        while (bytesToSkip-- > 0) {
            reader.readByte();
        }
    }

    @Override
    protected void writeFields(DataWriter writer) {

        // Same order and widths as read, 10 bytes in all, matching the size set in the
        // constructor.
        writer.writeInt(this.colourType);
        writer.writeShort(this.primaries);
        writer.writeShort(this.transferCharacteristics);
        writer.writeShort(this.matrix);
    }
}
