/*
 * Reads and writes the colr box: a 32-bit colour type code followed by three 16-bit codes for
 * primaries, transfer characteristics and matrix. The raw codes are stored as they are and exposed
 * both directly and through conversions to the ColorPrimaries, ColorSpace and ColorMatrix enums.
 * Each conversion getter knows four codes, logs a warning and returns null for any other. Each
 * setter maps its four enum values back and falls back to a fixed code otherwise. applyHeader
 * reads the 10 content bytes and discards any extra bytes, and writeContent emits the same 10.
 */
package de.lanteno.media.qt.boxes.stsd.video.ext;

import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class COLR extends Box
{
    private static Logger LOG = LoggerFactory.getLogger(COLR.class);

    public static final BoxType TYPE = BoxType.fromString("colr");
    /**
     * int forms of the four-character codes, for comparing with colorType.
     */
    public static final int NCLC_TYPE = BoxType.fromString("nclc").getCode();
    public static final int PROF_TYPE = BoxType.fromString("prof").getCode();

    private int colorType;
    private short primaries;
    private short transferCharacteristics;
    private short matrix;


    public COLR(IsomFile parentIsomFile)
    {
        super(parentIsomFile, TYPE);

        // 10 content bytes: 4 for colorType and 2 for each of the three codes, matching
        // writeContent.
        setSize(headerSize() + 10);
    }

    @MethodMarker
    @Width3(bits = 32)
    public int getColorType()
    {
        return colorType;
    }

    public void setColorType(int colorType)
    {
        this.colorType = colorType;
    }

    @MethodMarker
    @Width3(bits = 16)
    public short getPrimaries()
    {
        return primaries;
    }

    public void setPrimaries(short primaries)
    {
        this.primaries = primaries;
    }

    @MethodMarker
    @Width3(bits = 16)
    public short getTransferCharacteristicsCode()
    {
        return transferCharacteristics;
    }

    public void setTransferCharacteristicsCode(short transferCharacteristics)
    {
        this.transferCharacteristics = transferCharacteristics;
    }

    @MethodMarker
    @Width3(bits = 16)
    public short getMatrix()
    {
        return matrix;
    }

    public void setMatrix(short matrix)
    {
        this.matrix = matrix;
    }

    public ColorPrimaries getColorPrimaries()
    {
        switch (primaries)
        {
            case 1:
                return ColorPrimaries.BT_709;
            case 5:
                return ColorPrimaries.BT470BG;
            case 6:
                return ColorPrimaries.SMPTE170M;
            case 9:
                return ColorPrimaries.BT2020;
            default:
                // The placeholder formats the box itself (this), not the raw primaries value; the
                // same holds in the other two getters.
                LOG.warn("Missing conversion: primaries[{}] -> ColorPrimaries[?]", this);
                return null;
        }
    }

    /**
     * Both null and any enum value without a mapping store 2, which getColorPrimaries then reports
     * as null with a warning. The null check must come first, because a switch on a null enum
     * throws NullPointerException.
     */
    public void setColorPrimaries(ColorPrimaries colorPrimaries)
    {
        if (colorPrimaries == null)
        {
            primaries = 2;
            return;
        }
        switch (colorPrimaries)
        {
            case BT_709:
                primaries = 1;
                break;
            case BT470BG:
                primaries = 5;
                break;
            case SMPTE170M:
                primaries = 6;
                break;
            case BT2020:
                primaries = 9;
                break;
            default:
                primaries = 2;
        }
    }

    public ColorSpace getTransferCharacteristics()
    {
        switch (transferCharacteristics)
        {
            case 1:
                return ColorSpace.BT_709;
            case 7:
                return ColorSpace.SMPTE240M;
            case 16:
                return ColorSpace.SMPTE2084;
            case 18:
                return ColorSpace.BT2100_HLG;
            default:
                LOG.warn("Missing conversion: transferCharacteristics[{}] -> TransferCharacteristics[?]", this);
                return null;
        }
    }

    /**
     * Unlike the other two setters, null stores 1, which reads back as BT_709, while an unmapped
     * value stores 2, which reads back as null.
     */
    public void setTransferCharacteristics(ColorSpace colorSpace)
    {
        if (colorSpace == null)
        {
            transferCharacteristics = 1;
            return;
        }
        switch (colorSpace)
        {
            case BT_709:
                transferCharacteristics = 1;
                break;
            case SMPTE240M:
                transferCharacteristics = 7;
                break;
            case SMPTE2084:
                transferCharacteristics = 16;
                break;
            case BT2100_HLG:
                transferCharacteristics = 18;
                break;
            default:
                transferCharacteristics = 2;
        }
    }

    public ColorMatrix getColorMatrix()
    {
        switch (matrix)
        {
            case 1:
                return ColorMatrix.BT_709;
            case 6:
                return ColorMatrix.SMPTE170M;
            case 7:
                return ColorMatrix.SMPTE240M;
            case 9:
                return ColorMatrix.BT2020_NON_CONSTANT;
            default:
                LOG.warn("Missing conversion: matrix[{}] -> ColorMatrix[?]", this);
                return null;
        }
    }

    /**
     * Same scheme as setColorPrimaries: null or an unmapped value stores 2, which getColorMatrix
     * reads back as null.
     */
    public void setColorMatrix(ColorMatrix colorMatrix)
    {
        if (colorMatrix == null)
        {
            matrix = 2;
            return;
        }

        switch (colorMatrix)
        {
            case BT_709:
                matrix = 1;
                break;
            case SMPTE170M:
                matrix = 6;
                break;
            case SMPTE240M:
                matrix = 7;
                break;
            case BT2020_NON_CONSTANT:
                matrix = 9;
                break;
            default:
                matrix = 2;
        }
    }

    @Override
    public void applyHeader(BoxReader boxReader)
    {
        // Fields are read in the same order writeContent writes them.
        colorType = boxReader.readInt();
        primaries = boxReader.readShort();
        transferCharacteristics = boxReader.readShort();
        matrix = boxReader.readShort();
        // skip whatever follows the 18 bytes read so far
        for (long remaining = totalSize() - 18L; remaining-- > 0L;)
        {
            // The 18 treats the header as 8 bytes plus the 10 just read; for example, totalSize 22
            // skips 4 bytes. The skipped bytes are not kept, so writeContent does not write them
            // back.
            boxReader.readByte();
        }
    }

    @Override
    protected void writeContent(BoxWriter boxWriter)
    {
        // Emits exactly the 10 bytes counted in the constructor.
        boxWriter.writeInt(colorType);
        boxWriter.writeShort(primaries);
        boxWriter.writeShort(transferCharacteristics);
        boxWriter.writeShort(matrix);
    }
}
