/*
 * Holds a chunk offset table in either the 32-bit stco layout or the 64-bit co64 layout, chosen by
 * the box type. Offsets are read from a BoxReader, replaced with setChunkOffsets or appended with
 * addChunkOffset. Appended offsets live in a padded array tracked by lastIndex. updateSize must
 * run before writing, so that the array is trimmed and entryCount, which writeContent uses,
 * matches it.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;
import com.google.common.primitives.UnsignedInteger;
import com.google.common.primitives.UnsignedInts;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

import java.util.Arrays;

public class STCO extends FullBox {

	@SuppressWarnings("hiding")
	public static final BoxType TYPE = BoxType.fromString("stco");

	@SuppressWarnings("hiding")
	public static final BoxType TYPE64 = BoxType.fromString("co64");

	private int entryCount;
	private long[] chunkOffsets;

	/**
	 * -1 means chunkOffsets has no padding; otherwise this is the index of the last appended
	 * offset.
	 */
	private int lastIndex = -1;

	public STCO(IsomFile isomFile) {
		super(isomFile, TYPE);
	}

	public STCO(IsomFile isomFile, BoxType type) {
		super(isomFile, type);
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getEntryCount() {
		return entryCount;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public long[] getChunkOffsets() {
		return chunkOffsets;
	}

	public void setChunkOffsets(long[] chunkOffsets) {
		Preconditions.checkNotNull(chunkOffsets);

		for (long offset : chunkOffsets) {
			// An offset above 4294967295 cannot fit in 32 bits, so the box switches to the co64
			// type.
			if (offset > UnsignedInteger.MAX_VALUE.longValue()) {
				setType(TYPE64);
			}
		}

		this.chunkOffsets = chunkOffsets;
		lastIndex = -1;
		updateSize();
	}

	public void addChunkOffset(long offset) {
		if (offset > UnsignedInteger.MAX_VALUE.longValue()) {
			setType(TYPE64);
		}

		// On the first append after construction or setChunkOffsets, appending resumes after any
		// existing offsets; for example, a 3-element array puts the new offset at index 3.
		if (lastIndex++ == -1) {
			lastIndex = chunkOffsets == null ? 0 : chunkOffsets.length;
			chunkOffsets = chunkOffsets == null ? new long[10] : chunkOffsets;
		}

		// When full, the array grows with 10 spare slots.
		chunkOffsets = Longs.ensureCapacity(chunkOffsets, lastIndex + 1, 10);
		chunkOffsets[lastIndex] = offset;
	}

	public void updateSize() {
		if (lastIndex != -1) {
			// Trims the spare slots: after three appends to a fresh box the 10-slot array becomes
			// length 3, and the stco size is header + 4 + 3 × 4.
			chunkOffsets = Arrays.copyOf(chunkOffsets, lastIndex + 1);
		}

		entryCount = chunkOffsets.length;
		setSize(headerSize() + 4 + chunkOffsets.length * (TYPE64.equals(getType()) ? 8 : 4));
	}

	@Override
	public void applyHeader(BoxReader reader) {
		super.applyHeader(reader);

		entryCount = reader.readInt();
		// Caps the stated count by the bytes that remain: 40 payload bytes after the count allow
		// 10 stco entries or 5 co64 entries, so larger or negative counts are rejected before
		// allocation.
		long maxEntries = (totalSize() - headerSize() - 4) / (TYPE64.equals(getType()) ? 8 : 4);
		if (entryCount < 0 || entryCount > maxEntries) {
			throw new IllegalArgumentException("entry count " + entryCount + " exceeds box size");
		}
		chunkOffsets = new long[entryCount];

		for (int i = 0; i < entryCount; ++i) {
			chunkOffsets[i] = TYPE64.equals(getType()) ? reader.readLong() : UnsignedInts.toLong(reader.readInt());
		}
	}

	@Override
	protected void writeContent(BoxWriter writer) {
		writer.writeInt(entryCount);

		if (TYPE64.equals(getType())) {
			for (int i = 0; i < entryCount; ++i) {
				writer.writeLong(chunkOffsets[i]);
			}
		} else {
			for (int i = 0; i < entryCount; ++i) {
				writer.writeInt((int) chunkOffsets[i]);
			}
		}
	}
}
