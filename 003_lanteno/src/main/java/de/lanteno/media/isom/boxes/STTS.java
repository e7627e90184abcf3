/*
 * Holds a time-to-sample table as parallel arrays of run counts and deltas. addSample extends the
 * last run when the delta repeats and otherwise opens a new run, growing both arrays in steps of
 * 10. lastIndex marks the last run in use: getDuration and writeContent read only up to it, while
 * expandSampleDeltas walks the whole arrays.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

public class STTS extends FullBox {

	@SuppressWarnings("hiding")
	public static final BoxType TYPE = BoxType.fromString("stts");

	private int[] sampleCounts;
	private int[] sampleDeltas;

	public STTS(IsomFile isomFile) {
		super(isomFile, TYPE);
		setSize(headerSize() + 4);
	}

	/**
	 * -1 while the table is empty; after addSample the arrays may hold spare zero slots past this
	 * index.
	 */
	public int lastIndex = -1;

	public long getDuration() {
		long duration = 0;

		for (int i = 0; i <= lastIndex; ++i) {
			// The long cast avoids int overflow: 100000 samples with delta 90000 give 9000000000.
			duration += (long) sampleCounts[i] * sampleDeltas[i];
		}

		return duration;
	}

	public void addSample(int delta) {
		// Example: deltas 1000, 1000, 1001 give counts [2, 1] and deltas [1000, 1001], for a size
		// of header + 4 + 16.
		if (sampleDeltas != null && lastIndex >= 0 && delta == sampleDeltas[lastIndex]) {
			++sampleCounts[lastIndex];
		} else {
			if (sampleDeltas == null || sampleCounts.length <= lastIndex + 1) {
				sampleCounts = growArray(sampleCounts);
				sampleDeltas = growArray(sampleDeltas);
			}
			sampleCounts[++lastIndex] = 1;
			sampleDeltas[lastIndex] = delta;
		}

		setSize(headerSize() + 4 + ((lastIndex + 1) * 8));
	}

	private static int[] growArray(int[] arr) {
		if (arr == null) {
			return new int[10];
		}

		int[] newArr = new int[arr.length + 10];
		System.arraycopy(arr, 0, newArr, 0, arr.length);

		return newArr;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int[] getSampleCounts() {
		return sampleCounts;
	}

	public void setSampleCounts(int[] sampleCounts) {
		this.sampleCounts = sampleCounts;
		// lastIndex follows this array's length, so counts should be set before deltas.
		lastIndex = this.sampleCounts.length - 1;
		setSize(headerSize() + 4 + (this.sampleCounts.length * 8));
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int[] getSampleDeltas() {
		return sampleDeltas;
	}

	public void setSampleDeltas(int[] sampleDeltas) {
		this.sampleDeltas = sampleDeltas;
		// sampleCounts must already be set, because lastIndex comes from its length and a null
		// array throws.
		lastIndex = sampleCounts.length - 1;
		setSize(headerSize() + 4 + (sampleDeltas.length * 8));
	}

	public int[] expandSampleDeltas() {
		// Count size of new array
		int size = 0;
		for (int i = 0; i < sampleCounts.length; ++i) {
			size += sampleCounts[i];
		}

		int[] expandedCounts = new int[size];

		int index = 0;
		// Spare slots left by addSample hold a count of 0 and add nothing.
		for (int i = 0; i < sampleCounts.length; ++i) {
			for (int j = 0; j < sampleCounts[i]; ++j) {
				expandedCounts[index++] = sampleDeltas[i];
			}
		}

		return expandedCounts;
	}

	@Override
	public void applyHeader(BoxReader reader) {
		super.applyHeader(reader);

		int entryCount = reader.readInt();
		long maxEntries = (totalSize() - headerSize() - 4) / 8;
		if (entryCount < 0 || entryCount > maxEntries) {
			throw new IllegalArgumentException("entry count " + entryCount + " exceeds box size");
		}

		sampleCounts = new int[entryCount];
		sampleDeltas = new int[entryCount];

		for (int i = 0; i < entryCount; ++i) {
			sampleCounts[i] = reader.readInt();
			sampleDeltas[i] = reader.readInt();
		}

		lastIndex = entryCount - 1;
	}

	@Override
	protected void writeContent(BoxWriter writer) {
		writer.writeInt(lastIndex + 1);

		for (int i = 0; i <= lastIndex; ++i) {
			writer.writeInt(sampleCounts[i]);
			writer.writeInt(sampleDeltas[i]);
		}
	}
}
