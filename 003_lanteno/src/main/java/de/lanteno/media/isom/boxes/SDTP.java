/*
 * Reads a sample dependency box whose payload after the full-box header is one flag byte per
 * sample, and exposes those bytes as an array; the number of samples comes from the box size, not
 * from a stored count.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

@SuppressWarnings("hiding")
public class SDTP extends FullBox {

	public static final BoxType TYPE = BoxType.fromString("sdtp");

	private byte[] sampleDependencyFlags;

	public SDTP(IsomFile isomFile) {
		super(isomFile, TYPE);
	}

	@Width3(intSize = 8)
	@MethodMarker
	public byte[] getSampleDependencyFlags() {
		return sampleDependencyFlags;
	}

	@Override
	public void applyHeader(BoxReader reader) {
		super.applyHeader(reader);

		// one flag byte per sample fills the rest of the box
		long remaining = totalSize() - headerSize();
		// The payload length must fit a Java array, so a size below the header or above
		// Integer.MAX_VALUE is rejected before allocating.
		if (remaining < 0 || remaining > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("invalid sdtp box size " + totalSize());
		}
		int size = (int) remaining;

		sampleDependencyFlags = new byte[size];

		for (int i = 0; i < size; ++i) {
			sampleDependencyFlags[i] = reader.readByte();
		}
	}
}
