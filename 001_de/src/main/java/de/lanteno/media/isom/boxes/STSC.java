/*
 * Keeps the sample-to-chunk table as three parallel arrays, with one entry per run of chunks that
 * share a sample count and a sample description index. The table is filled either by read or chunk
 * by chunk through addChunk, and getSampleToChunkMap expands it into one sample count per chunk.
 * The three arrays must have equal lengths, because write takes the entry count from firstChunks
 * alone.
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
 * Sample To Chunk Box
 */
public class STSC extends FullBox {

    public static final FourCC TYPE = FourCC.of("stsc");

    private int[] firstChunks;
    private int[] samplesPerChunk;
    private int[] sampleDescriptionIndices;
    /**
     * Counts the chunks appended through addChunk; read does not set it.
     */
    private int chunkCount;

    public STSC(MovieFile movieFile) {
        super(movieFile, TYPE);
        // A new box is sized for the count field plus one 12-byte entry.
        setSize(headerSize() + 4 + 12);
    }

    @BoxField
    @Bits(bits=32)
    public int[] getFirstChunks() {
        return firstChunks;
    }

    public void setFirstChunks(int[] firstChunks) {
        this.firstChunks = firstChunks;
        // Each setter sizes the box from its own array at 12 bytes per entry, so the size holds
        // once all three arrays have the same length.
        setSize(headerSize() + 4 + (firstChunks.length * 12));
    }

    @BoxField
    @Bits(bits=32)
    public int[] getSamplesPerChunk() {
        return samplesPerChunk;
    }

    public void setSamplesPerChunk(int[] samplesPerChunk) {
        this.samplesPerChunk = samplesPerChunk;
        setSize(headerSize() + 4 + (samplesPerChunk.length * 12));
    }

    @BoxField
    @Bits(bits=32)
    public int[] getSampleDescriptionIndices() {
        return sampleDescriptionIndices;
    }

    public void setSampleDescriptionIndices(int[] sampleDescriptionIndices) {
        this.sampleDescriptionIndices = sampleDescriptionIndices;
        setSize(headerSize() + 4 + (sampleDescriptionIndices.length * 12));
    }

    /**
     * Appends the next chunk of a written track; a chunk with the same sample count and
     * description as the one before shares its entry, as the table is run-length coded.
     */
    public void addChunk(int samples, int sampleDescriptionIndex) {
        // For example, addChunk(10, 1) twice and then addChunk(5, 1) gives entries (1, 10, 1) and
        // (3, 5, 1). The second call only raises chunkCount to 2, and the third starts a run at
        // chunk 3. Chunk numbers are 1-based.
        int n = firstChunks == null ? 0 : firstChunks.length;
        chunkCount++;
        if (n > 0 && samplesPerChunk[n - 1] == samples && sampleDescriptionIndices[n - 1] == sampleDescriptionIndex) {
            return;
        }
        setFirstChunks(Arrays.copyOf(n == 0 ? new int[0] : firstChunks, n + 1));
        setSamplesPerChunk(Arrays.copyOf(n == 0 ? new int[0] : samplesPerChunk, n + 1));
        setSampleDescriptionIndices(Arrays.copyOf(n == 0 ? new int[0] : sampleDescriptionIndices, n + 1));
        firstChunks[n] = chunkCount;
        samplesPerChunk[n] = samples;
        sampleDescriptionIndices[n] = sampleDescriptionIndex;
    }

    public int[] getSampleToChunkMap() {

        // With zero or one entry, the method returns the samplesPerChunk array itself rather than
        // an expanded copy.
        if (firstChunks.length <= 1) {
            return samplesPerChunk;
        }

        // The map has as many slots as the last entry's first chunk number, and the last entry
        // fills only the final slot. For firstChunks [1, 3] and samplesPerChunk [10, 5], the
        // result is [10, 10, 5].
        int chunks = firstChunks[firstChunks.length - 1];
        int[] result = new int[chunks];
        result[result.length - 1] = samplesPerChunk[firstChunks.length - 1];

        int index = 0;

        for (int i = 0; i < firstChunks.length - 1; i++) {
            int diff = firstChunks[i + 1] - firstChunks[i];

            for (int c = 0; c < diff; c++) {
                result[index++] = samplesPerChunk[i];
            }
        }

        return result;
    }

    @Override
    public void read(ByteReader reader) {
        super.read(reader);
        int entryCount = reader.readInt();

        long available = getSize() - headerSize() - 4;
        // Each entry takes 12 bytes, so the count may not exceed the body after the count field
        // divided by 12.
        if (entryCount < 0 || entryCount > available / 12) {
            throw new IllegalArgumentException("invalid stsc entry count: " + entryCount);
        }

        firstChunks = new int[entryCount];
        samplesPerChunk = new int[entryCount];
        sampleDescriptionIndices = new int[entryCount];

        for (int i = 0; i < entryCount; i++) {
            firstChunks[i] = reader.readInt();
            samplesPerChunk[i] = reader.readInt();
            sampleDescriptionIndices[i] = reader.readInt();
        }
    }

    @Override
    public void write(ByteWriter writer) throws IOException {
        super.write(writer);
        writer.writeInt(firstChunks.length);

        for(int i = 0; i < firstChunks.length; i++) {
            writer.writeInt(firstChunks[i]);
            writer.writeInt(samplesPerChunk[i]);
            writer.writeInt(sampleDescriptionIndices[i]);
        }
    }
}
