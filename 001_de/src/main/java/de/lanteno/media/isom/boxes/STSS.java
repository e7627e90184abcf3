/*
 * Reads the sync sample table, which is a 32-bit entry count followed by one 32-bit sample number
 * per entry.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.attr.Bits;

/**
 * Sync Sample Box
 */
public class STSS extends FullBox {

    public static final FourCC TYPE = FourCC.of("stss");

    private int[] syncSamples;

    public STSS(MovieFile movieFile) {
        super(movieFile, TYPE);
    }

    @BoxField
    @Bits(bits = 16)
    public int[] getSyncSamples() {
        return syncSamples;
    }

    @Override
    public void read(ByteReader reader) {
        super.read(reader);
        int entries = reader.readInt();

        long available = getSize() - headerSize() - 4;
        // The count is checked against the body size at 4 bytes per entry, so an oversized or
        // negative count fails before the array is allocated.
        if (entries < 0 || entries > available / 4) {
            throw new IllegalArgumentException("invalid stss entry count: " + entries);
        }

        syncSamples = new int[entries];

        for (int i = 0; i < entries; i++) {
            syncSamples[i] = reader.readInt();
        }
    }
}
