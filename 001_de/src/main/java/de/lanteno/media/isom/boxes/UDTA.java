package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;

/**
 * This box is used to store user-defined data.
 *
 */
public class UDTA extends Box2 {

    public static final FourCC TYPE = FourCC.of("udta");

    public UDTA(MovieFile movie) {
        super(movie, TYPE);
    }

    /**
     * Reads the child boxes; if they consumed less than the payload, one further 4-byte value is
     * read after them.
     */
    @Override public void read(ByteReader reader) {
        // Payload length is the box size minus the header, e.g. 40 - 8 = 32 bytes.
        long remaining = getSize() - headerSize();
        long mark = reader.position();
        readChildren(reader);
        // skip trailing data not consumed by the child boxes
        if (reader.position() - mark < remaining) {
            reader.readInt();
        }
    }
}
