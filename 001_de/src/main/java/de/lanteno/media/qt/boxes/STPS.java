/*
 * Represents a full box holding a count-prefixed list of 32-bit sample numbers, parsed by read()
 * and exposed through a getter.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.attr.Bits;

public class STPS extends FullBox {

	public static final FourCC TYPE = FourCC.of("stps");

	private int[] sampleNumbers;

	public STPS(MovieFile movie) {
		super(movie, TYPE);
	}

	/**
	 * @return the sampleNumbers
	 */
	@BoxField
	@Bits(32)
	public int[] getSampleNumbers() {
		return sampleNumbers;
	}

	@Override
	public void read(ByteReader reader) {
		super.read(reader);

		int entryCount = reader.readInt();
		// Caps the count by what the declared size can hold after the 4-byte count field: header +
		// 16 gives (16 - 4) / 4 = 3, so a count of 5 is rejected before any allocation.
		long maxEntries = (getSize() - headerSize() - 4) / 4;
		if (entryCount < 0 || entryCount > maxEntries) {
			throw new IllegalArgumentException(
					"invalid stps entry count: " + entryCount);
		}
		sampleNumbers = new int[entryCount];
		for (int i = 0; i < sampleNumbers.length; i++) {
			sampleNumbers[i] = reader.readInt();
		}
	}

}
