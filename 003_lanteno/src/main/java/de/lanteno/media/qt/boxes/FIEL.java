package de.lanteno.media.qt.boxes;

import de.lanteno.media.av.ScanType;
import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

public class FIEL extends Box {

    public static final BoxType TYPE = BoxType.fromString("fiel");

    private byte fieldCount;
    private byte fieldOrdering;

    public FIEL(IsomFile file) {
        super(file, TYPE);
        setSize(headerSize() + 2);
    }


    @MethodMarker
    @Width3(intSize = 8)
    public byte getFieldCount() {
        return fieldCount;
    }

    public FIEL setFieldCount(byte fieldCount) {
        this.fieldCount = fieldCount;
        return this;
    }


    @MethodMarker
    @Width3(intSize = 8)
    public byte getFieldOrdering() {
        return fieldOrdering;
    }

    public FIEL setFieldOrdering(byte fieldOrdering) {
        this.fieldOrdering = fieldOrdering;
        return this;
    }

    public void setScanType(ScanType st) {
        st = (st == null) ? ScanType.PROGRESSIVE : st;
        switch (st) {
            case INTERLACED_BOTTOM_FIELD_FIRST:
                fieldOrdering = 14;
                break;

            case INTERLACED_TOP_FIELD_FIRST:
                fieldOrdering = 9;
                break;

            default:
                fieldOrdering = 0;
                break;
        }
    }


    @Override
    public void applyHeader(BoxReader reader) {
        super.applyHeader(reader);
        fieldCount = reader.readByte();
        fieldOrdering = reader.readByte();
    }


    @Override
    protected void writeContent(BoxWriter writer) {
        writer.writeByte(fieldCount);
        writer.writeByte(fieldOrdering);
    }


}
