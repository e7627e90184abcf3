/*
 * Models a box with a two-byte payload: a field count and a field ordering, one byte each. read
 * and write handle the base header first and then the two bytes in that order. Besides the raw
 * setters, setScanType derives the ordering byte from a ScanType.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.av.ScanType;
import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

import java.io.IOException;

public class FIEL extends Box2 {

    public static final FourCC TYPE = FourCC.of("fiel");

    private byte fieldCount;
    private byte fieldOrdering;

    public FIEL(MovieFile file) {
        super(file, TYPE);
        // Two one-byte fields give a fixed 2-byte payload.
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
        // A null scan type is treated as progressive, which falls to the default branch and stores
        // 0. Only the ordering byte is set here, and fieldCount keeps its current value.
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
    public void read(ByteReader reader) {
        super.read(reader);
        fieldCount = reader.readByte();
        fieldOrdering = reader.readByte();
    }


    @Override
    public void write(ByteWriter writer) throws IOException {
        super.write(writer);
        writer.writeByte(fieldCount);
        writer.writeByte(fieldOrdering);
    }


}
