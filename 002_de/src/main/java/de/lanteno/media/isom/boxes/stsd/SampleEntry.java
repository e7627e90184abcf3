/*
 * A base class for sample description entries: after the box header come six reserved bytes and a
 * 16-bit data reference index. read discards the reserved bytes and write emits them as zeros.
 * getHeaderSize counts these 8 bytes as header.
 */
package de.lanteno.media.isom.boxes.stsd;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.Field;
import de.lanteno.media.isom.Reader;
import de.lanteno.media.isom.Writer;
import de.lanteno.media.isom.annotation.Bits;

import java.io.IOException;

public abstract class SampleEntry extends Box {

    private short dataReferenceIndex;

    protected SampleEntry(BoxHeader header, BoxType type) {
        super(header, type);
    }

    @Field
    @Bits(shortSize = 16)
    public short getDataReferenceIndex() {
        return dataReferenceIndex;
    }

    @Override
    protected int getHeaderSize() {
        // Adds 6 reserved bytes plus the 2-byte index, so subclass content is measured from after
        // them.
        return super.getHeaderSize() + 8;
    }

    @Override
    public void read(Reader reader) {
        // read does not call super.read, so only these 8 bytes are consumed here.
        for (int i = 0; i < 6; ++i) {
            reader.readByte();
        }
        dataReferenceIndex = reader.readShort();
    }

    @Override
    public void write(Writer writer) throws IOException {
        super.write(writer);
        for (int i = 0; i < 6; ++i) {
            writer.writeByte((byte) 0);
        }
        writer.writeShort(dataReferenceIndex);
    }
}
