/*
 * Reads a two-byte local tag followed by its universal label; PrimerPack matches labels through
 * the package-visible uid.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.io.bits.BitReader;

public class LocalTag {
    private int tag;
    UniversalLabel uid;

    public static LocalTag read(final BitReader reader) {
        final LocalTag lt = new LocalTag();
        lt.tag = reader.readUInt16();
        lt.uid = UniversalLabel.read(reader);

        return lt;
    }

    public int getTag() {
        return tag;
    }

    @Override
    public String toString() {
        // The space padding is swapped for zeros, so tag 0x102 prints as 0x0102.
        return "LocalTag{" +
                "tag=" + String.format("0x%4x", tag).replace(' ', '0') +
                ", uid=" + uid +
                '}';
    }
}
