/*
 * Reads a colr box: a 32-bit colour type and three 16-bit code points for primaries, transfer
 * characteristics and matrix coefficients. It then discards the box's remaining bytes so the
 * reader ends at the box end. The to* methods map a few of those code points onto the program's
 * enums. For any other value they log a warning and return null, so callers must handle null.
 */
package de.lanteno.media.qt.boxes.stsd.video.ext;

import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.attr.Bits;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class COLR extends Box2 {
    private static Logger log = LoggerFactory.getLogger(COLR.class);
    public static final FourCC TYPE = FourCC.of("colr");
    private int colourType;
    private short primaries;
    private short transferCharacteristics;
    private short matrixCoefficients;

    public COLR(final MovieFile file) {
        super(file, TYPE);
    }

    @BoxField
    @Bits(32)
    public int getColourType() {
        return colourType;
    }

    @BoxField
    @Bits(16)
    public short getPrimaries() {
        return primaries;
    }

    @BoxField
    @Bits(16)
    public short getTransferCharacteristics() {
        return transferCharacteristics;
    }

    @BoxField
    @Bits(16)
    public short getMatrixCoefficients() {
        return matrixCoefficients;
    }

    /**
     * Uses the common video code points: 1 is BT.709, 6 is SMPTE 170M and 9 is BT.2020.
     */
    public ColorPrimaries toColorPrimaries() {
        switch (primaries) {
            case 1:
                return ColorPrimaries.BT_709;
            case 6:
                return ColorPrimaries.SMPTE170M;
            case 9:
                return ColorPrimaries.BT2020;
            default:
                log.warn("Missing conversion: primaries[{}] -> ColorPrimaries[?]", this);
                return null;
        }
    }

    /**
     * Transfer code 1 maps to BT.709 and 7 to SMPTE 240M. The result is a ColorSpace value rather
     * than a separate transfer type.
     */
    public ColorSpace toTransferCharacteristics() {
        switch (transferCharacteristics) {
            case 1:
                return ColorSpace.BT_709;
            case 7:
                return ColorSpace.SMPTE240M;
            default:
                log.warn("Missing conversion: transferCharacteristics[{}] -> TransferCharacteristics[?]", this);
                return null;
        }
    }

    /**
     * Code 9 maps to the non-constant-luminance BT.2020 matrix.
     */
    public ColorMatrix toColorMatrix() {
        switch (matrixCoefficients) {
            case 1:
                return ColorMatrix.BT_709;
            case 6:
                return ColorMatrix.SMPTE170M;
            case 7:
                return ColorMatrix.SMPTE240M;
            case 9:
                return ColorMatrix.BT2020_NON_CONSTANT;
            default:
                log.warn("Missing conversion: matrix[{}] -> ColorMatrix[?]", this);
                return null;
        }
    }

    @Override
    public void read(final ByteReader reader) {
        // Reads run in field order, so the getters' declared widths (32, then 16 three times)
        // match the bytes consumed.
        colourType = reader.readInt();
        primaries = reader.readShort();
        transferCharacteristics = reader.readShort();
        matrixCoefficients = reader.readShort();
        // skip the remaining bytes of the box
        long byteCount = getSize() - 18L;
        while (byteCount-- > 0) {
            reader.readByte();
        }
    }
}
