/*
 * Keeps the sample size table: either a common sampleSize for every sample, or 0 together with one
 * 32-bit size per sample in entrySizes. Sizes can be read from a file or appended while writing,
 * and appended tables keep spare capacity until updateSizes trims them. Write emits every element
 * of entrySizes after the two counts.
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
 * Sample Size Box
 */
public class STSZ extends FullBox {

    public static final FourCC TYPE = FourCC.of("stsz");

    private int sampleSize;
    private int sampleCount;
    private int[] entrySizes;

    public STSZ(MovieFile movieFile) {
        super(movieFile, TYPE);
        // A new box is sized for the sampleSize and sampleCount fields, 8 bytes in all.
        setSize(headerSize() + 8);
    }

    @BoxField
    @Bits(bits=32)
    public int getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    @BoxField
    @Bits(bits=32)
    public int getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    @BoxField
    @Bits(bits=32)
    public int[] getEntrySizes() {
        return entrySizes;
    }

    /**
     * Appends the size of the next sample.
     */
    public void addEntrySize(int entrySize) {
        // the table grows by doubling; updateSizes cuts it to the samples added
        if (entrySizes == null || sampleCount == entrySizes.length) {
            entrySizes = Arrays.copyOf(entrySizes == null ? new int[0] : entrySizes, Math.max(16, sampleCount * 2));
        }
        entrySizes[sampleCount++] = entrySize;
        // The 4L makes the product a long, so the size is computed without int overflow for large
        // sample counts.
        setSize(headerSize() + 8 + (sampleCount * 4L));
    }

    @Override
    public void updateSizes() {
        // Trimming must come before the superclass call, because setEntrySizes resets this box's
        // size from the array length. It also matters because write emits every element of the
        // array.
        if (sampleSize == 0 && entrySizes != null && entrySizes.length != sampleCount) {
            setEntrySizes(Arrays.copyOf(entrySizes, sampleCount));
        }
        super.updateSizes();
    }

    public void setEntrySizes(int[] entrySizes) {
        this.entrySizes = entrySizes;
        setSize(headerSize() + 8 + entrySizes.length * 4);
    }

    @Override
    public void read(ByteReader reader) {
        super.read(reader);

        sampleSize = reader.readInt();
        sampleCount = reader.readInt();

        // A nonzero common size means the file carries no per-sample table, so entrySizes is left
        // empty and nothing more is read.
        if(sampleSize != 0) {
            entrySizes = new int[] {};
        } else {
            long available = getSize() - headerSize() - 8;
            if (sampleCount < 0 || sampleCount > available / 4) {
                throw new IllegalArgumentException("invalid stsz sample count: " + sampleCount);
            }

            entrySizes = new int[sampleCount];

            for (int i = 0; i < sampleCount; i++) {
                entrySizes[i] = reader.readInt();
            }
        }
    }

    @Override
    public void write(ByteWriter writer) throws IOException {
        super.write(writer);
        writer.writeInt(sampleSize);
        writer.writeInt(sampleCount);

        for(int i = 0; entrySizes != null && i < entrySizes.length; i++) {
            writer.writeInt(entrySizes[i]);
        }
    }
}
