/*
 * Builds and reads a sample-to-chunk table stored as three parallel arrays: first chunk, samples
 * per chunk and sample description index. When writing, callers open one chunk at a time with
 * startRun, count its samples with addSample or addSamples, and call updateSize at the end. Each
 * flush compares the finished chunk with the last table entry and adds an entry only when the
 * layout differs, so consecutive chunks that match share one entry. setTables and applyHeader
 * replace all three arrays at once.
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

public class STSC extends FullBox {

	/**
	 * Describes one chunk while it is being filled; totalSamples sums the counts passed to
	 * addSample and addSamples but is never written to the table.
	 */
	private static class RunEntry {
		private int firstChunk;
		private int samplesPerChunk;
		private int sampleDescriptionIndex;

		private long totalSamples;
	}

	@SuppressWarnings("hiding")
	public static final BoxType TYPE = BoxType.fromString("stsc");

	private int sampleCount;

	/**
	 * Index of the last filled table entry, or -1 while the table is empty; the arrays may be
	 * longer than runIndex + 1.
	 */
	private int runIndex = -1;
	private RunEntry currentRun;

	private int[] firstChunks = new int[10];
	private int[] samplesPerChunk = new int[10];
	private int[] sampleDescriptionIndexes = new int[10];

	public STSC(IsomFile isomFile) {
		super(isomFile, TYPE);
		// 4 bytes for the entry count plus one 12-byte entry.
		setSize(headerSize() + 16);
	}

	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public void startRun(int sampleDescriptionIndex) {
		flushRun();

		RunEntry run = new RunEntry();
		// Chunk numbers start at 1, and each new run is the chunk after the previous one.
		run.firstChunk = currentRun != null ? currentRun.firstChunk + 1 : 1;
		run.sampleDescriptionIndex = sampleDescriptionIndex;
		currentRun = run;
	}

	/**
	 * startRun must have been called first; each call adds exactly one to samplesPerChunk,
	 * whatever its argument.
	 */
	public void addSample(long sampleCount) {
		currentRun.totalSamples += sampleCount;
		++currentRun.samplesPerChunk;
	}

	public void addSamples(long sampleCount, long samplePerChunk) {
		currentRun.totalSamples += sampleCount;
		currentRun.samplesPerChunk += samplePerChunk;
	}

	public void updateSize() {
		// Flushes the open chunk; if it was already flushed it equals the last entry and adds
		// nothing.
		flushRun();

		int size = runIndex + 1;

		// With runIndex at -1 the arrays are left as they are, for example the initial 10-slot
		// arrays when no run was ever started.
		if (runIndex != -1 && size != firstChunks.length) {
			firstChunks = Arrays.copyOf(firstChunks, size);
			samplesPerChunk = Arrays.copyOf(samplesPerChunk, size);
			sampleDescriptionIndexes = Arrays.copyOf(sampleDescriptionIndexes, size);
		}

		setSize(headerSize() + 4 + firstChunks.length * 12);
	}

	private void flushRun() {
		if (currentRun == null) {
			return;
		}

		// Example: chunks of 5, 5 and 3 samples with description 1 give entries (1,5,1) and
		// (3,3,1), because the second chunk matches the first entry and adds nothing.
		if (runIndex == -1 || sampleDescriptionIndexes[runIndex] != currentRun.sampleDescriptionIndex
				|| samplesPerChunk[runIndex] != currentRun.samplesPerChunk) {
			++runIndex;

			firstChunks = Ints.ensureCapacity(firstChunks, runIndex + 1, 10);
			samplesPerChunk = Ints.ensureCapacity(samplesPerChunk, runIndex + 1, 10);
			sampleDescriptionIndexes = Ints.ensureCapacity(sampleDescriptionIndexes, runIndex + 1, 10);

			firstChunks[runIndex] = currentRun.firstChunk;
			samplesPerChunk[runIndex] = currentRun.samplesPerChunk;
			sampleDescriptionIndexes[runIndex] = currentRun.sampleDescriptionIndex;
		} else {
			samplesPerChunk[runIndex] = currentRun.samplesPerChunk;
		}
	}

	public void setTables(int[] firstChunks, int[] samplesPerChunk, int[] sampleDescriptionIndexes) {
		// The three arrays must have equal lengths; they are stored as given, and runIndex and the
		// open run are left unchanged.
		Preconditions.checkArgument(firstChunks.length == samplesPerChunk.length && firstChunks.length == sampleDescriptionIndexes.length);
		this.firstChunks = firstChunks;
		this.samplesPerChunk = samplesPerChunk;
		this.sampleDescriptionIndexes = sampleDescriptionIndexes;

		setSize(headerSize() + 4 + firstChunks.length * 12);
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int[] getFirstChunks() {
		return firstChunks;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int[] getSamplesPerChunk() {
		return samplesPerChunk;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int[] getSampleDescriptionIndexes() {
		return sampleDescriptionIndexes;
	}

	/**
	 * Expands the table to one value per chunk, up to the last entry's first chunk: firstChunks
	 * [1, 3] with samplesPerChunk [5, 3] gives [5, 5, 3]. With one entry or none, the stored array
	 * itself is returned.
	 */
	public int[] getSamplesPerChunkExpanded() {
		if (firstChunks.length <= 1) {
			return samplesPerChunk;
		}

		int[] arr = new int[firstChunks[firstChunks.length - 1]];

		arr[arr.length - 1] = samplesPerChunk[firstChunks.length - 1];

		int target = 0;
		for (int i = 0; i < firstChunks.length - 1; ++i) {
			int len = firstChunks[i + 1] - firstChunks[i];

			for (int j = 0; j < len; ++j) {
				arr[target++] = samplesPerChunk[i];
			}
		}

		return arr;
	}

	@Override
	public void applyHeader(BoxReader reader) {
		super.applyHeader(reader);

		int numEntries = reader.readInt();
		// Each entry is 12 bytes, so the count is capped by the bytes remaining after the count
		// field.
		long maxEntries = (totalSize() - headerSize() - 4) / 12;
		if (numEntries < 0 || numEntries > maxEntries) {
			throw new IllegalArgumentException("entry count " + numEntries + " exceeds box size");
		}
		firstChunks = new int[numEntries];
		samplesPerChunk = new int[numEntries];
		sampleDescriptionIndexes = new int[numEntries];

		for (int i = 0; i < numEntries; ++i) {
			firstChunks[i] = reader.readInt();
			samplesPerChunk[i] = reader.readInt();
			sampleDescriptionIndexes[i] = reader.readInt();
		}
	}

	@Override
	protected void writeContent(BoxWriter writer) {
		writer.writeInt(firstChunks.length);

		for (int i = 0; i < firstChunks.length; ++i) {
			writer.writeInt(firstChunks[i]);
			writer.writeInt(samplesPerChunk[i]);
			writer.writeInt(sampleDescriptionIndexes[i]);
		}
	}
}
