/*
 * Holds the sample table boxes as children. Read parses the children directly, and write emits
 * this box's own header before writing each child.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;

import java.io.IOException;

/**
 * Sample Table Box
 */
public class STBL extends Box2 {

    public static final FourCC TYPE = FourCC.of("stbl");

    public STBL(MovieFile movieFile) {
        super(movieFile, TYPE);
        // A new table starts at the header size alone, with no children counted.
        setSize(headerSize());
    }

    @Override
    public void read(ByteReader reader) {
        readChildren(reader);
    }

    @Override
    public void write(ByteWriter writer) throws IOException {
        super.write(writer);
        writeChildren(writer);
    }
}
