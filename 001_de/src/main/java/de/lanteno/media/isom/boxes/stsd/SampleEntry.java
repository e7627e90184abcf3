/*
 * Base for sample description entries, which share a 6-byte reserved area followed by a 16-bit
 * data reference index. Subclasses add format-specific fields after these 8 bytes.
 */
package de.lanteno.media.isom.boxes.stsd;

import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.attr.Bits;

import java.io.IOException;

/**
 * Base class for the format specific entries of the sample
 * description box.
 *
 */
public abstract class SampleEntry extends Box2 {

    private short dataReferenceIndex;

    protected SampleEntry(MovieFile movie, FourCC type) {
        super(movie, type);
    }

    /** The data reference index */
    @BoxField @Bits(bits=16)
    public short getDataReferenceIndex() {
        return dataReferenceIndex;
    }

    public void setDataReferenceIndex(short dataReferenceIndex) {
        this.dataReferenceIndex = dataReferenceIndex;
    }

    @Override protected int headerSize() {
        // The 8 extra bytes are the 6 reserved bytes plus the 2-byte index, both counted as
        // header.
        return super.headerSize() + 8;
    }

    /**
     * The six reserved bytes are read and discarded so the stream is positioned at the index.
     */
    @Override public void read(ByteReader reader) {
        // Skip 6 bytes
        for (int i = 0; i < 6; i++)
            reader.readByte();
        dataReferenceIndex = reader.readShort();
    }

    @Override public void write(ByteWriter writer) throws IOException {
        super.write(writer);
        // Zero bytes fill the reserved area, matching the six bytes that read skips.
        for (int i = 0; i < 6; i++) {
            writer.writeByte((byte)0x00);
        }
        writer.writeShort(dataReferenceIndex);
    }
}
