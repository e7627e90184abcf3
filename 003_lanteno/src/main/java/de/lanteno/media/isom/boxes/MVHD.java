/*
 * Holds a movie header box: version-dependent creation and modification times, timescale and
 * duration, then rate, volume, a nine-value matrix and the next track id. applyHeader and
 * writeContent walk the same byte layout in the same order. Reserved and pre-defined words are
 * skipped on read and written as zeros, so a box that was read round-trips every field it stores.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.primitives.UnsignedInts;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Span;
import de.lanteno.media.isom.annotations.Width2;
import de.lanteno.media.isom.annotations.Width3;

public class MVHD extends FullBox {

	@SuppressWarnings("hiding")
	public static final BoxType TYPE = BoxType.fromString("mvhd");

	private long creationTime;
	private long modificationTime;
	private int timescale;
	private long duration;

	/**
	 * Read and written as one raw 32-bit value; in the ISO base media layout this is 16.16 fixed
	 * point.
	 */
	private int rate;

	/**
	 * Raw 16-bit value, 8.8 fixed point in the same layout.
	 */
	private short volume;

	/**
	 * Null until applyHeader or setMatrix supplies it; writeContent reads indexes 0 to 8, so it
	 * must hold at least nine values by then.
	 */
	private int[] matrix;
	private int nextTrackId;

	public MVHD(IsomFile isomFile) {
		super(isomFile, TYPE);
		// The 80 bytes after the times break down as rate 4, volume 2, reserved 2 + 8, matrix 9 ×
		// 4 = 36, pre-defined 6 × 4 = 24 and next track id 4; the times and duration take 16 bytes
		// in version 0 and 28 in version 1.
		setSize(headerSize() + (getVersion() == 0 ? 16 : 28) + 80);
	}

	@Width2
	@MethodMarker
	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	@Width2
	@MethodMarker
	public long getModificationTime() {
		return modificationTime;
	}

	public void setModificationTime(long modificationTime) {
		this.modificationTime = modificationTime;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getTimescale() {
		return timescale;
	}

	public void setTimescale(int timescale) {
		this.timescale = timescale;
	}

	@Width3(size32 = 32, size64 = 64)
	@MethodMarker
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	@Span(start = 16, end = 16)
	@MethodMarker
	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	@Span(start = 8, end = 8)
	@MethodMarker
	public short getVolume() {
		return volume;
	}

	public void setVolume(short volume) {
		this.volume = volume;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int[] getMatrix() {
		return matrix;
	}

	public void setMatrix(int[] matrix) {
		this.matrix = matrix;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getNextTrackId() {
		return nextTrackId;
	}

	public void setNextTrackId(int nextTrackId) {
		this.nextTrackId = nextTrackId;
	}

	@Override
	public void applyHeader(BoxReader reader) {
		super.applyHeader(reader);

		if (getVersion() == 1) {
			creationTime = reader.readLong();
			modificationTime = reader.readLong();
			timescale = reader.readInt();
			duration = reader.readLong();
		} else {
			// Version 0 fields are unsigned 32-bit values, widened without sign extension.
			creationTime = UnsignedInts.toLong(reader.readInt());
			modificationTime = UnsignedInts.toLong(reader.readInt());
			timescale = reader.readInt();
			duration = UnsignedInts.toLong(reader.readInt());
		}

		rate = reader.readInt();
		volume = reader.readShort();

		// reserved
		reader.readShort();

		// reserved
		for (int i = 0; i < 2; ++i) {
			reader.readInt();
		}

		// A new array is allocated on every read, replacing any matrix set before.
		matrix = new int[9];
		for (int i = 0; i < 9; ++i) {
			matrix[i] = reader.readInt();
		}

		// pre-defined
		for (int i = 0; i < 6; ++i) {
			reader.readInt();
		}

		nextTrackId = reader.readInt();
	}

	@Override
	protected void writeContent(BoxWriter writer) {

		if (getVersion() == 1) {
			writer.writeLong(creationTime);
			writer.writeLong(modificationTime);
			writer.writeInt(timescale);
			writer.writeLong(duration);
		} else {
			// In version 0 only the low 32 bits of each long are written.
			writer.writeInt((int) creationTime);
			writer.writeInt((int) modificationTime);
			writer.writeInt(timescale);
			writer.writeInt((int) duration);
		}

		writer.writeInt(rate);
		writer.writeShort(volume);

		// reserved
		writer.writeShort((short) 0);

		// reserved
		for (int i = 0; i < 2; ++i)
			writer.writeInt(0);

		for (int i = 0; i < 9; ++i)
			writer.writeInt(matrix[i]);

		// pre-defined
		for (int i = 0; i < 6; ++i) {
			writer.writeInt(0);
		}

		writer.writeInt(nextTrackId);
	}
}
