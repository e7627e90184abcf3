/*
 * Parses a colr box into a 32-bit colour type and three 16-bit indices for primaries, transfer
 * function and matrix, then maps those indices to codec enums on request. The @Property and
 * @BitSize annotations on the raw getters expose each field together with its width. Each mapping
 * getter knows only a few index values and throws IllegalArgumentException for the rest, so
 * callers need parse to have run and must expect that exception.
 */
package de.lanteno.media.qt.boxes.stsd.video.ext;

import de.lanteno.media.codec.ColorMatrix;
import de.lanteno.media.codec.ColorPrimaries;
import de.lanteno.media.codec.ColorSpace;
import de.lanteno.media.isom.AbstractBox;
import de.lanteno.media.isom.BoxContainer;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.Property;
import de.lanteno.media.isom.annotations.BitSize;

public class COLR extends AbstractBox {

    public static final BoxType TYPE = BoxType.of("colr");

    private int colorType;
    private short primariesIndex;
    private short transferIndex;
    private short matrixIndex;
    
    public COLR(BoxContainer parent) {
        super(parent, TYPE);
    }

    @Property
    @BitSize(bits = 32)
    public int getColorType() {
        return colorType;
    }

    @Property
    @BitSize(bits = 16)
    public short getPrimariesIndex() {
        return primariesIndex;
    }

    @Property
    @BitSize(bits = 16)
    public short getTransferIndex() {
        return transferIndex;
    }

    @Property
    @BitSize(bits = 16)
    public short getMatrixIndex() {
        return matrixIndex;
    }

    /**
     * Only indices 1 and 6 are known; e.g. 9 throws.
     */
    public ColorPrimaries getPrimaries() {
        switch (primariesIndex) {
        case 1:
            return ColorPrimaries.BT_709;
        case 6:
            return ColorPrimaries.SMPTE170M;
        default:
            throw new IllegalArgumentException("Unsupported primaries index: " + primariesIndex);
        }
    }

    /**
     * Only transfer indices 1 and 7 map; note that it returns a ColorSpace.
     */
    public ColorSpace getTransferFunction() {
        switch (transferIndex) {
        case 1:
            return ColorSpace.BT_709;
        case 7:
            return ColorSpace.SMPTE240M;
        default:
            throw new IllegalArgumentException("Unsupported transfer function index: " + transferIndex);
        }
    }

    /**
     * Indices 1, 6 and 7 map; anything else throws.
     */
    public ColorMatrix getMatrix() {
        switch (matrixIndex) {
        case 1:
            return ColorMatrix.BT_709;
        case 6:
            return ColorMatrix.SMPTE170M;
        case 7:
            return ColorMatrix.SMPTE240M;
        default:
            throw new IllegalArgumentException("Unsupported matrix index: " + matrixIndex);
        }
    }

    @Override
    public void parse(BoxReader input) {

        colorType = input.readInt();

        primariesIndex = input.readShort();
        transferIndex = input.readShort();
        // The fixed part totals 18 bytes: an 8-byte header, 4 type bytes and three 2-byte indices.
        // The loop below therefore skips getSize() - 18 bytes, e.g. one byte for a 19-byte box and
        // none for 18 bytes or fewer.
        matrixIndex = input.readShort();

        // skip optional trailing bytes
        for (long i = getSize() - 18; i-- > 0;) {
            input.readByte();
        }
    }

}
