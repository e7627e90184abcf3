/*
 * Holds a sample size table: a default sample size and a sample count, followed by one 32-bit size
 * per sample only when the default is 0. Sizes are appended with addEntrySize into a padded array
 * or replaced with setEntrySizes. updateSize trims the array and sets sampleCount and the box
 * size, which writeContent relies on.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

import java.util.Arrays;

public class STSZ extends FullBox {

	@SuppressWarnings("hiding")
	public static final BoxType TYPE = BoxType.fromString("stsz");

	private int sampleSize;
	private int sampleCount;
	private int[] entrySizes;

	/**
	 * -1 when entrySizes has no padding; otherwise the index of the last appended size.
	 */
	private int lastIndex = -1;

	public STSZ(IsomFile isomFile) {
		super(isomFile, TYPE);
		setSize(headerSize() + 8);
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getSampleSize() {
		return sampleSize;
	}

	public void setSampleSize(int sampleSize) {
		this.sampleSize = sampleSize;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getSampleCount() {
		return sampleCount;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int[] getEntrySizes() {
		return entrySizes;
	}

	public void addEntrySize(int entrySize) {
		// The first append after construction or setEntrySizes starts a new array, so sizes set
		// earlier are not kept.
		if (lastIndex++ == -1) {
			entrySizes = new int[10];
		}

		entrySizes = Ints.ensureCapacity(entrySizes, lastIndex + 1, 10);
		entrySizes[lastIndex] = entrySize;
	}

	public void updateSize() {
		// A nonzero default size means there is no per-sample table, so the count and the box size
		// are left as they are.
		if (sampleSize != 0) {
			return;
		}

		if (lastIndex != -1) {
			entrySizes = Arrays.copyOf(entrySizes, lastIndex + 1);
		}

		// Example: after four appends the array has length 4, sampleCount is 4 and the size is
		// header + 8 + 16.
		sampleCount = entrySizes.length;
		setSize(headerSize() + 8 + entrySizes.length * 4);
	}

	public void setEntrySizes(int[] entrySizes) {
		Preconditions.checkNotNull(entrySizes);
		this.entrySizes = entrySizes;
		lastIndex = -1;
		setSize(headerSize() + 8);
		updateSize();
	}

	@Override
	public void applyHeader(BoxReader reader) {
		super.applyHeader(reader);

		sampleSize = reader.readInt();
		sampleCount = reader.readInt();

		// With a constant size no table follows in the box, so the entries array is set to empty.
		if (sampleSize != 0) {
			entrySizes = new int[0];
			return;
		}

		long maxEntries = (totalSize() - headerSize() - 8) / 4;
		if (sampleCount < 0 || sampleCount > maxEntries) {
			throw new IllegalArgumentException("sample count " + sampleCount + " exceeds box size");
		}

		entrySizes = new int[sampleCount];

		for (int i = 0; i < sampleCount; ++i) {
			entrySizes[i] = reader.readInt();
		}
	}

	@Override
	public void writeContent(BoxWriter writer) {
		writer.writeInt(sampleSize);
		writer.writeInt(sampleCount);

		if (sampleSize == 0) {
			for (int entrySize : entrySizes) {
				writer.writeInt(entrySize);
			}
		}
	}
}
