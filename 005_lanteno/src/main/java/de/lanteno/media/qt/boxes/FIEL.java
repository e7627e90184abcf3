/*
 * Holds a "fiel" box of two bytes, a field count and a field ordering code. It extends
 * ContainerBox but reads and writes only these two bytes. setInterlaceMode turns a FieldOrder
 * value into the ordering code but leaves the field count as it is.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.av.FieldOrder;
import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.ContainerBox;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.annotation.FixedBits;

public class FIEL extends ContainerBox {

    public static final BoxType TYPE   = BoxType.of("fiel");

    private byte                fieldCount;
    private byte                fieldOrdering;

    public FIEL(BoxHeader header) {
        super(header, TYPE);
        // The payload is one byte for the count and one for the ordering.
        setSize(getHeaderSize() + 2);
    }

    @BoxField
    @FixedBits(bits = 8)
    public byte getFieldCount() {
        return fieldCount;
    }

    public FIEL setFieldCount(byte fieldCount) {
        this.fieldCount = fieldCount;
        return this;
    }

    @BoxField
    @FixedBits(bits = 8)
    public byte getFieldOrdering() {
        return fieldOrdering;
    }

    public FIEL setFieldOrdering(byte fieldOrdering) {
        this.fieldOrdering = fieldOrdering;
        return this;
    }

    /**
     * Sets only fieldOrdering; fieldCount must be set on its own.
     */
    public void setInterlaceMode(FieldOrder fieldOrder) {
        if (fieldOrder == null) {
            // Null is treated as progressive, so it ends in the default branch and code 0.
            fieldOrder = FieldOrder.PROGRESSIVE;
        }

        switch (fieldOrder) {
            case INTERLACED_BOTTOM_FIELD_FIRST:
                // Bottom field first maps to code 14.
                fieldOrdering = (byte) 14;
                break;

            case INTERLACED_TOP_FIELD_FIRST:
                // Top field first maps to code 9.
                fieldOrdering = (byte) 9;
                break;

            default:
                // Progressive and any other FieldOrder value map to 0.
                fieldOrdering = (byte) 0;
        }
    }

    @Override
    public void read(DataReader reader) {
        super.read(reader);

        // Count before ordering, matching write.
        fieldCount = reader.readByte();
        fieldOrdering = reader.readByte();
    }

    @Override
    protected void write(DataWriter writer) {
        writer.writeByte(fieldCount);
        writer.writeByte(fieldOrdering);
    }
}
