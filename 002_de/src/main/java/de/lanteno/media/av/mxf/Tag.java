package de.lanteno.media.av.mxf;

import de.lanteno.io.binary.BitReader;

/**
 * Defines Tag and Length structure of MXF. Single number combining User Tag and
 * Tag value, its size.
 */
class Tag {

	/**
	 * Two bytes long. Shows field type.
	 */
	int tag;

	/**
	 * Field content size.
	 */
	int size;

	public Tag(int tag, int size) {
		this.tag = tag;
		this.size = size;
	}

	public static Tag read(BitReader bitReader) {
		int tag = bitReader.readShort();
		int size = bitReader.readShort();

		return new Tag(tag, size);
	}

	public boolean hasTag(int referentialArrayUid) {
		return tag == referentialArrayUid;
	}

	@Override
	public String toString() {
		return "Tag{" +
				"tag=" + String.format("", tag & 0xFFFF) +
				", size=" + size +
				'}';
	}
}
