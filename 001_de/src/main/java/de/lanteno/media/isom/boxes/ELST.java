/*
 * Full box holding an array of edit entries whose field widths depend on the box version: 12 bytes
 * per entry for version 0 and 20 for version 1. read checks the entry count against the box size
 * before allocating, and setEntries recomputes the size from the array length. write emits the
 * count, then each entry in the same layout read expects.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.primitives.UnsignedInts;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;

import java.io.IOException;

/**
 * ISO/IEC 14496-12 8.6.6
 * 
 */
public class ELST extends FullBox {
	
	public static final FourCC TYPE = FourCC.of("elst");
	
	private EditListEntry[] entries;
	
	
	/**
	 * Creates an empty ELST box instance.
	 *
	 * @param movieFile
	 */
	public ELST(MovieFile movieFile) {
		super(movieFile, TYPE);
		setSize(headerSize() + 4);
	}

	/**
	 * @return the entries
	 */
	@BoxField
	public EditListEntry[] getEntries() {
		return entries;
	}

	/**
	 * @param entries the entries to set
	 */
	public void setEntries(EditListEntry[] entries) {
		this.entries = entries;
		// The entry width comes from getVersion(), so the version must be set before the entries.
		// Two version 0 entries give headerSize() + 4 + 24.
		setSize(headerSize() + 4 + (entries.length * (getVersion() == 0 ? 12 : 20)));
	}

	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.FullBox#read(de.lanteno.media.isom.ByteReader)
	 */
	@Override
	public void read(ByteReader reader) {
		super.read(reader);
		int entryCount = reader.readInt();
		// Bounds the count by the payload left after the header and the 4-byte count, so a corrupt
		// count fails before a large array is allocated.
		long maxEntries = (getSize() - (headerSize() + 4)) / (this.getVersion() == 1 ? 20 : 12);
		if (entryCount < 0 || entryCount > maxEntries) {
			throw new IllegalStateException("Invalid elst entry count: " + entryCount);
		}
		this.entries = new EditListEntry[entryCount];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new EditListEntry();
			if (this.getVersion() == 1) {
				entries[i].segmentDuration = reader.readLong();
				entries[i].mediaTime       = reader.readLong();
			} else {
				// The segment duration is read as unsigned, so values above 2^31-1 stay positive in
				// the long; the media time is signed, so -1 marks an empty edit.
				entries[i].segmentDuration = UnsignedInts.toLong(reader.readInt());
				entries[i].mediaTime       = reader.readInt();
			}
			entries[i].mediaRateInteger  = reader.readShort();
			entries[i].mediaRateFraction = reader.readShort();
		}
	}

	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.FullBox#write(de.lanteno.media.isom.ByteWriter)
	 */
	@Override
	public void write(ByteWriter writer) throws IOException {
		super.write(writer);
		writer.writeInt(entries.length);
		for (int i = 0; i < entries.length; i++) {
			if (this.getVersion() == 1) {
				writer.writeLong(entries[i].segmentDuration);
				writer.writeLong(entries[i].mediaTime);
			} else {
				// The version 0 layout has 32-bit fields, so both longs are narrowed with a cast.
				writer.writeInt((int) entries[i].segmentDuration);
				writer.writeInt((int) entries[i].mediaTime);
			}
			writer.writeShort(entries[i].mediaRateInteger);
			writer.writeShort(entries[i].mediaRateFraction);
		}
	}
}
