/*
 * Keeps the decoding time-to-sample table as two parallel run-length arrays: sampleCounts[i]
 * samples in a row, each lasting sampleDeltas[i] timescale units. The table is filled by read or
 * one sample at a time through addSample. getDuration and getSampleDurations expand the runs into
 * a total and a per-sample list. Write takes the entry count from sampleCounts, so both arrays
 * must have the same length.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.attr.Bits;

import java.io.IOException;
import java.util.Arrays;

/**
 * Decoding Time To Sample Box
 */
public class STTS extends FullBox {

    public static final FourCC TYPE = FourCC.of("stts");

    private int[] sampleCounts;
    private int[] sampleDeltas;

    public STTS(MovieFile movieFile) {
        super(movieFile, TYPE);
        // A new box is sized for the count field and one 8-byte entry.
        setSize(headerSize() + 12);
    }

    @BoxField
    @Bits(bits = 32)
    public int[] getSampleCounts() {
        return sampleCounts;
    }

    public void setSampleCounts(int[] sampleCounts) {
        this.sampleCounts = sampleCounts;
        // Both setters size the box at 8 bytes per entry, a count plus a delta, from their own
        // array.
        setSize(headerSize() + 4 + (sampleCounts.length * 8));
    }

    @BoxField
    @Bits(bits = 32)
    public int[] getSampleDeltas() {
        return sampleDeltas;
    }

    public void setSampleDeltas(int[] sampleDeltas) {
        this.sampleDeltas = sampleDeltas;
        setSize(headerSize() + 4 + (sampleDeltas.length * 8));
    }

    /**
     * Appends one sample; a sample of the same duration as the last one extends its entry.
     */
    public void addSample(int delta) {
        int n = sampleCounts == null ? 0 : sampleCounts.length;
        // For example, deltas 1001, 1001, 1000 give counts [2, 1] and deltas [1001, 1000]; only a
        // change of delta adds an entry.
        if (n > 0 && sampleDeltas[n - 1] == delta) {
            sampleCounts[n - 1]++;
        } else {
            setSampleCounts(Arrays.copyOf(n == 0 ? new int[0] : sampleCounts, n + 1));
            setSampleDeltas(Arrays.copyOf(n == 0 ? new int[0] : sampleDeltas, n + 1));
            sampleCounts[n] = 1;
            sampleDeltas[n] = delta;
        }
    }

    /**
     * The sum of all sample durations, in the media's timescale.
     */
    public long getDuration() {
        long duration = 0;
        for (int i = 0; sampleCounts != null && i < sampleCounts.length; i++) {
            // Casting to long before multiplying keeps a large count times delta from overflowing
            // int. Counts [2, 1] with deltas [1001, 1000] give 3002, and no entries give 0.
            duration += (long) sampleCounts[i] * sampleDeltas[i];
        }
        return duration;
    }

    public int[] getSampleDurations() {

        int length = 0;

        // The first pass sums the run counts to size the result, and the second repeats each delta
        // count times. For example, [2, 1] with [1001, 1000] gives [1001, 1001, 1000].
        for (int i = 0; i < sampleCounts.length; i++) {
            length += sampleCounts[i];
        }

        int[] result = new int[length];

        int index = 0;

        for (int i = 0; i < sampleCounts.length; i++) {
            for (int j = 0; j < sampleCounts[i]; j++) {
                result[index++] = sampleDeltas[i];
            }
        }

        return result;
    }

    @Override
    public void read(ByteReader reader) {
        super.read(reader);
        int entryCount = reader.readInt();

        long available = getSize() - headerSize() - 4;
        // Each entry is 8 bytes, so the count is capped at the body after the count field divided
        // by 8.
        if (entryCount < 0 || entryCount > available / 8) {
            throw new IllegalArgumentException("invalid stts entry count: " + entryCount);
        }

        sampleCounts = new int[entryCount];
        sampleDeltas = new int[entryCount];

        for (int i = 0; i < entryCount; i++) {
            sampleCounts[i] = reader.readInt();
            sampleDeltas[i] = reader.readInt();
        }
    }

    @Override
    public void write(ByteWriter writer) throws IOException {
        super.write(writer);
        writer.writeInt(sampleCounts.length);

        for (int i = 0; i < sampleCounts.length; i++) {
            writer.writeInt(sampleCounts[i]);
            writer.writeInt(sampleDeltas[i]);
        }
    }
}
