/*
 * Parses a full box holding a 32-bit count followed by that many 32-bit sample numbers, storing
 * them in an int array that a getter returns.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

public class STPS extends FullBox {

    public static final BoxType TYPE = BoxType.fromString("stps");

    private int[] sampleNumbers;

    public STPS(IsomFile file) {
        super(file, TYPE);
    }



    @MethodMarker
    @Width3(intSize = 32)
    public int[] getSampleNumbers() {
        return sampleNumbers;
    }



    @Override
    public void applyHeader(BoxReader reader) {
        super.applyHeader(reader);
        int numberOfStssEntries = reader.readInt();
        // The bytes left after the header and the 4-byte count bound the entry count: a 24-byte
        // payload leaves 20, so at most 5 entries fit.
        final long maxEntries = (totalSize() - headerSize() - 4) / 4;
        // Rejecting negative or oversized counts keeps the array from being sized by a value the
        // box cannot hold.
        if (numberOfStssEntries < 0 || numberOfStssEntries > maxEntries) {
            throw new IllegalStateException("stps entry count " + numberOfStssEntries
                    + " does not fit in box of size " + totalSize());
        }
        sampleNumbers = new int[numberOfStssEntries];
        for (int i = 0; i < numberOfStssEntries; i++) {
            sampleNumbers[i] = reader.readInt();
        }
    }


}
