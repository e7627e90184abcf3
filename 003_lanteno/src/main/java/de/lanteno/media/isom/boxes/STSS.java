/*
 * Reads a sync sample table: a 32-bit count followed by that many 32-bit sample numbers, stored as
 * an int array.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

public class STSS extends FullBox {

	@SuppressWarnings("hiding")
	public static final BoxType TYPE = BoxType.fromString("stss");

	private int[] syncSamples;

	public STSS(IsomFile isomFile) {
		super(isomFile, TYPE);
	}

	@Width3(intSize = 16)
	@MethodMarker
	public int[] getSyncSamples() {
		return syncSamples;
	}

	@Override
	public void applyHeader(BoxReader reader) {
		super.applyHeader(reader);

		int count = reader.readInt();
		// Each entry is 4 bytes, so a negative count or one larger than the remaining payload is
		// rejected before allocation.
		long maxEntries = (totalSize() - headerSize() - 4) / 4;
		if (count < 0 || count > maxEntries) {
			throw new IllegalArgumentException("entry count " + count + " exceeds box size");
		}

		syncSamples = new int[count];

		for (int i = 0; i < count; ++i) {
			syncSamples[i] = reader.readInt();
		}
	}
}
