/*
 * Holds a table of sample-count and offset pairs and expands it to one offset per sample. read
 * fills the two parallel arrays from the stream after the full-box header, rejecting a count that
 * cannot fit in the box. expandedOffsets repeats each group's offset once per sample in that
 * group, so read must run before expandedOffsets.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.attr.Bits;

/**
 * ISO/IEC 14496-12 8.6.1.3
 * 
 */
public class CTTS extends FullBox {

	public static final FourCC TYPE = FourCC.of("ctts");
	
	private int[] sampleCounts;
	private int[] sampleOffsets;
	
	
	/**
	 * Creates a new CTTS instance.
	 *
	 * @param movieFile
	 */
	public CTTS(final MovieFile movieFile) {
		super(movieFile, TYPE);
	}

	/**
	 * @return the sampleCounts
	 */
	@BoxField @Bits(bits = 16)
	public int[] getSampleCounts() {
		return sampleCounts;
	}

	/**
	 * @return the sampleOffsets
	 */
	@BoxField @Bits(bits = 16)
	public int[] getSampleOffsets() {
		return sampleOffsets;
	}
	
	/**
	 * Works in two passes. The first sums the counts in a long, so a total past the int range is
	 * caught. The second fills the result. Counts {2, 1} with offsets {0, 5} give {0, 0, 5}.
	 */
	public int[] expandedOffsets() {
		long len = 0;
		for (int i = 0; i < this.sampleCounts.length; i++) {
			if (this.sampleCounts[i] < 0) {
				throw new IllegalStateException("Invalid ctts sample count: " + this.sampleCounts[i]);
			}
			len += this.sampleCounts[i];
		}
		if (len > Integer.MAX_VALUE) {
			throw new IllegalStateException("Invalid ctts total sample count: " + len);
		}
		int[] result = new int[(int) len];
		int allSamplesIndex = 0;
		for (int grp = 0; grp < this.sampleCounts.length; grp++) {
			for (int i = 0; i < this.sampleCounts[grp]; i++) {
				result[allSamplesIndex++] = this.sampleOffsets[grp];
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.FullBox#read(de.lanteno.media.isom.ByteReader)
	 */
	@Override
	public void read(final ByteReader reader) {
		super.read(reader);
		int entryCount = reader.readInt();
		// Each entry takes 8 bytes after the header and the 4-byte count. With headerSize() 12 and
		// size 40, at most (40 - 16) / 8 = 3 entries are accepted.
		long maxEntries = (getSize() - (headerSize() + 4)) / 8;
		if (entryCount < 0 || entryCount > maxEntries) {
			throw new IllegalStateException("Invalid ctts entry count: " + entryCount);
		}
		this.sampleCounts = new int[entryCount];
		this.sampleOffsets = new int[entryCount];
		for (int i = 0; i < entryCount; i++) {
			this.sampleCounts[i] = reader.readInt();
			this.sampleOffsets[i] = reader.readInt();
		}
	}
}
