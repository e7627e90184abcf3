/*
 * Holds a composition time to sample table as two parallel arrays of run lengths and offsets.
 * applyHeader fills both arrays from the reader after validating the entry count, and
 * expandOffsets turns the runs into one offset per sample for callers that index by sample.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

/**
 * Composition Time to Sample Box.
 */
public class CTTS extends FullBox {
	public static final BoxType TYPE = BoxType.fromString("ctts");

	private int[] sampleCounts;
	private int[] sampleOffsets;

	public CTTS(IsomFile repository) {
		super(repository, TYPE);
	}

	@MethodMarker
	@Width3(intSize = 16)
	public int[] getSampleCounts() {
		return sampleCounts;
	}

	@MethodMarker
	@Width3(intSize = 16)
	public int[] getSampleOffsets() {
		return sampleOffsets;
	}

	/**
	 * Returns the composition offset of every sample, one entry per sample.
	 */
	public int[] expandOffsets() {
		// The total is summed first so the output array can be allocated exactly once.
		int sum = 0;
		for (int i = 0; i < sampleCounts.length; ++i) {
			// addExact throws ArithmeticException if the counts overflow int instead of wrapping
			// to a wrong length; a negative total makes the allocation throw.
			sum = Math.addExact(sum, sampleCounts[i]);
		}
		int[] offsets = new int[sum];
		// k walks the output while i and j walk the runs; e.g. counts {2, 1} with offsets {5, 0}
		// give {5, 5, 0}.
		for (int i = 0, k = 0; i < sampleCounts.length; ++i) {
			for (int j = 0; j < sampleCounts[i]; ++j) {
				offsets[k++] = sampleOffsets[i];
			}
		}
		return offsets;
	}

	@Override
	public void applyHeader(BoxReader reader) {
		super.applyHeader(reader);
		int entries = reader.readInt();
		// Each entry takes 8 bytes, so the count may not exceed the bytes left after the header
		// and the 4-byte count field; this rejects negative or oversized counts before any
		// allocation.
		if (entries < 0 || entries > (totalSize() - headerSize() - 4) / 8) {
			throw new IllegalStateException("ctts entry count " + entries + " exceeds box size " + totalSize());
		}
		sampleCounts = new int[entries];
		sampleOffsets = new int[entries];
		for (int i = 0; i < entries; ++i) {
			sampleCounts[i] = reader.readInt();
			sampleOffsets[i] = reader.readInt();
		}
	}
}
