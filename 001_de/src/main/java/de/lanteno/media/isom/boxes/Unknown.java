package de.lanteno.media.isom.boxes;

import de.lanteno.content.ByteUnit;
import de.lanteno.media.isom.Box2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;

/**
 * Box implementation used for boxes of an unrecognized type. Their
 * content is skipped.
 *
 */
public class Unknown extends Box2 {
    public Unknown(MovieFile movieFile, FourCC type) {
        super(movieFile, type);
    }

    /**
     * Shows the size both raw and in a scaled unit with two decimals; the content itself is never
     * read.
     */
    @Override public String toString() {
        return String.format("['%s', size=%d (%s), *** skipped ***]",
                getType(), getSize(), ByteUnit.of(getSize()).format(getSize(), 2));
    }
}
