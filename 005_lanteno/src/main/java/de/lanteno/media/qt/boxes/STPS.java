/*
 * Parses an "stps" full box: a 32-bit count followed by that many 32-bit sample numbers, with the
 * count checked against the box size before any array is allocated.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.annotation.FixedBits;

public class STPS extends FullBox {

    public static final BoxType TYPE   = BoxType.of("stps");

    private int[]               syncSamples;

    public STPS(BoxHeader header) {
        super(header, TYPE);
    }

    @BoxField
    @FixedBits(bits = 32)
    public int[] getSyncSamples() {
        return syncSamples;
    }

    @Override
    public void read(DataReader buf) {
        super.read(buf);

        int syncSamplesCount = buf.readInt();
        // Each entry takes 4 bytes after the 4-byte count, e.g. size 28 with header 12 allows (28
        // - 12 - 4) / 4 = 3 entries.
        long maxSyncSamples = (getSize() - getHeaderSize() - 4) / 4;
        // A negative count, or one larger than the box can hold, stops parsing before a large
        // array is allocated.
        if (syncSamplesCount < 0 || syncSamplesCount > maxSyncSamples) {
            throw new IllegalArgumentException("invalid sync sample count: " + syncSamplesCount);
        }
        syncSamples = new int[syncSamplesCount];

        for (int i = 0; i < syncSamplesCount; i++) {
            syncSamples[i] = buf.readInt();
        }
    }
}
