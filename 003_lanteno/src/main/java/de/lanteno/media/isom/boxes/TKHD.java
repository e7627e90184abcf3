/*
 * Models the track header box, holding one track's creation and modification times, ID, duration,
 * layer, alternate group, volume, a nine-entry matrix, width and height. applyHeader fills these
 * fields from a reader after the FullBox header, and writeContent emits them in the same order.
 * Both methods choose field widths by the box version: version 1 stores times and duration as
 * 64-bit values, any other version as 32-bit ones. Getters and setters only hold values; they do
 * not change the size.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.primitives.UnsignedInts;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width2;
import de.lanteno.media.isom.annotations.Width3;

public class TKHD extends FullBox {
	
	public static final BoxType TYPE = BoxType.fromString("tkhd");
	
	private long creationTime;
	private long modificationTime;
	private int trackId;
	private long duration;

	private short layer;
	private short alternateGroup;
	private short volume;
	private int[] matrix;
	private int width;
	private int height;

	public TKHD(IsomFile isomFile) {
		super(isomFile, TYPE);
		// The size is computed once from the version at construction: 20 bytes of version-0 time
		// fields or 32 for version 1, plus 60. The 60 is two reserved ints (8), four shorts (8),
		// the matrix (36), and width and height (8).
		setSize(this.headerSize() + (getVersion() == 0 ? 20 : 32) + 60);
	}

	@MethodMarker
	@Width2
	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	@MethodMarker
	@Width2
	public long getModificationTime() {
		return modificationTime;
	}

	public void setModificationTime(long modificationTime) {
		this.modificationTime = modificationTime;
	}

	@MethodMarker
	@Width3(bits = 32)
	public int getTrackId() {
		return trackId;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	@MethodMarker
	@Width3(bitsV0 = 32, bitsV1 = 64)
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	@MethodMarker
	@Width3(bits = 16)
	public short getLayer() {
		return layer;
	}

	public void setLayer(short layer) {
		this.layer = layer;
	}

	@MethodMarker
	@Width3(bits = 16)
	public short getAlternateGroup() {
		return alternateGroup;
	}

	public void setAlternateGroup(short alternateGroup) {
		this.alternateGroup = alternateGroup;
	}

	@MethodMarker
	@Width3(bits = 16)
	public short getVolume() {
		return volume;
	}

	public void setVolume(short volume) {
		this.volume = volume;
	}

	@MethodMarker
	@Width3(bits = 32)
	public int[] getMatrix() {
		return matrix;
	}

	public void setMatrix(int[] matrix) {
		this.matrix = matrix;
	}

	@MethodMarker
	@Width3(bits = 32)
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	@MethodMarker
	@Width3(bits = 32)
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public void applyHeader(BoxReader reader) {
		super.applyHeader(reader);

		// Version 1 has 8+8+4+4+8 bytes before the shared tail; version 0 has five 4-byte fields.
		if (getVersion() == 1) {
			creationTime = reader.readLong();
			modificationTime = reader.readLong();
			trackId = reader.readInt();
			reader.readInt(); // reserved
			duration = reader.readLong();
		} else {
			// The 32-bit fields are read as unsigned so large values stay positive; for example,
			// 0xFFFFFFFF becomes 4294967295 rather than -1.
			creationTime = UnsignedInts.toLong(reader.readInt());
			modificationTime = UnsignedInts.toLong(reader.readInt());
			trackId = reader.readInt();
			reader.readInt(); // reserved
			duration = UnsignedInts.toLong(reader.readInt());
		}
		// Skipping these two reserved ints and the reserved short below keeps the reader aligned
		// with the field offsets that writeContent produces.
		for (int i = 0; i < 2; i++) {
			// read reserved
			reader.readInt();
		}
		layer = reader.readShort();
		alternateGroup = reader.readShort();
		volume = reader.readShort();
		reader.readShort();
		// A new array is allocated on every read, so the matrix always holds exactly nine entries
		// after parsing.
		matrix = new int[9];
		for (int i = 0; i < 9; i++) {
			matrix[i] = reader.readInt();
		}
		width = reader.readInt();
		height = reader.readInt();
	}
	
	@Override
	protected void writeContent(BoxWriter writer) {
		// The field order must match applyHeader exactly, including zeros in each reserved slot.
		if (getVersion() == 1) {
			writer.writeLong(creationTime);
			writer.writeLong(modificationTime);
			writer.writeInt(trackId);
			writer.writeInt(0);
			writer.writeLong(duration);
		} else {
			// The int casts keep only the low 32 bits, so a version-0 time or duration above
			// 4294967295 is written truncated.
			writer.writeInt((int) creationTime);
			writer.writeInt((int) modificationTime);
			writer.writeInt(trackId);
			writer.writeInt(0);
			writer.writeInt((int) duration);
		}
		for (int i = 0; i < 2; i++) {
			writer.writeInt(0);
		}
		writer.writeShort(layer);
		writer.writeShort(alternateGroup);
		writer.writeShort(volume);
		writer.writeShort((short) 0);
		// The matrix must have been set to at least nine entries before writing; a box built with
		// the constructor has no matrix until setMatrix is called.
		for (int i = 0; i < 9; i++) {
			writer.writeInt(matrix[i]);
		}
		writer.writeInt(width);
		writer.writeInt(height);
	}
}
