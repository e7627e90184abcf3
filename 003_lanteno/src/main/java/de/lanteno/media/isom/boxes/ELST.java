/*
 * Edit list box storing an array of entries whose field widths follow the box version: version 1
 * uses 64-bit segment duration and media time, other versions 32-bit fields. applyHeader validates
 * the count and reads the entries, setEntries replaces them and recomputes the size, and
 * writeContent emits them in the same layout. Entry is a plain holder whose getters carry the
 * width annotations.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.primitives.UnsignedInts;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

/**
 * Edit List Box.
 */
public class ELST extends FullBox {
	public static final BoxType TYPE = BoxType.fromString("elst");

	private Entry[] entries;

	public ELST(IsomFile repository) {
		super(repository, TYPE);
		setSize(headerSize() + 4);
	}

	@MethodMarker
	public Entry[] getEntries() {
		return entries;
	}

	public void setEntries(Entry[] entries) {
		this.entries = entries;
		// Entries are 12 bytes (4+4+4) for version 0 and 20 (8+8+4) otherwise, plus 4 for the
		// count; e.g. three version-0 entries add 40 bytes. The size uses the version current at
		// this call.
		setSize(headerSize() + 4 + entries.length * (getVersion() == 0 ? 12 : 20));
	}

	@Override
	public void applyHeader(BoxReader reader) {
		super.applyHeader(reader);
		int count = reader.readInt();
		int entrySize = getVersion() == 1 ? 20 : 12;
		// Rejects negative counts and counts needing more bytes than the box holds before the
		// array is allocated.
		if (count < 0 || count > (totalSize() - headerSize() - 4) / entrySize) {
			throw new IllegalStateException("elst entry count " + count + " exceeds box size " + totalSize());
		}
		entries = new Entry[count];
		for (int i = 0; i < count; ++i) {
			entries[i] = new Entry();
			if (getVersion() == 1) {
				entries[i].segmentDuration = reader.readLong();
				entries[i].mediaTime = reader.readLong();
			} else {
				// The 32-bit duration is unsigned, so it is widened without sign extension; media
				// time is read signed, so -1 keeps its sign.
				entries[i].segmentDuration = UnsignedInts.toLong(reader.readInt());
				entries[i].mediaTime = reader.readInt();
			}
			entries[i].mediaRate = reader.readInt();
		}
	}

	@Override
	protected void writeContent(BoxWriter writer) {
		writer.writeInt(entries.length);
		for (Entry entry : entries) {
			if (getVersion() == 1) {
				writer.writeLong(entry.segmentDuration);
				writer.writeLong(entry.mediaTime);
			} else {
				// Casts keep only the low 32 bits, so version 0 preserves only values that fit in
				// 32 bits.
				writer.writeInt((int) entry.segmentDuration);
				writer.writeInt((int) entry.mediaTime);
			}
			writer.writeInt(entry.mediaRate);
		}
	}

	/**
	 * A single edit list entry.
	 */
	public static class Entry {
		private long segmentDuration;
		private long mediaTime;
		private int mediaRate;

		@MethodMarker
		@Width3(size32 = 32, size64 = 64)
		public long getMediaTime() {
			return mediaTime;
		}

		public void setMediaTime(long mediaTime) {
			this.mediaTime = mediaTime;
		}

		@MethodMarker
		@Width3(size32 = 32, size64 = 64)
		public long getSegmentDuration() {
			return segmentDuration;
		}

		public void setSegmentDuration(long segmentDuration) {
			this.segmentDuration = segmentDuration;
		}

		@MethodMarker
		@Width3(intSize = 32)
		public int getMediaRate() {
			return mediaRate;
		}

		public void setMediaRate(int mediaRate) {
			this.mediaRate = mediaRate;
		}
	}
}
