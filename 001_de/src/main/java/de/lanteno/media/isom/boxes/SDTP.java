/*
 * Reads the independent and disposable samples box as a plain byte array with one flag byte per
 * sample. The sample count comes from the box size rather than from a stored count.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.attr.Bits;

/**
 * Independent and Disposable Samples Box
 */
public class SDTP extends FullBox {

    public static final FourCC TYPE = FourCC.of("sdtp");

    private byte[] sampleFlags;

    public SDTP(MovieFile movieFile) {
        super(movieFile, TYPE);
    }

    @BoxField
    @Bits(bits=8)
    public byte[] getSampleFlags() {
        return sampleFlags;
    }

    @Override
    public void read(ByteReader reader) {
        super.read(reader);
        // Every byte after the header belongs to one sample. A size smaller than the header, or a
        // body over Integer.MAX_VALUE bytes, is rejected before the array is allocated.
        long available = getSize() - headerSize();
        if (available < 0 || available > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("invalid sdtp size: " + getSize());
        }

        int numSamples = ((int) available);

        sampleFlags = new byte[numSamples];

        for(int i = 0; i < numSamples; i++) {
            sampleFlags[i] = reader.readByte();
        }
    }
}
