package de.lanteno.media.qt.boxes.stsd.timecode;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.IntWidth;
import de.lanteno.media.isom.boxes.stsd.SampleEntry;

public class TMCD extends SampleEntry {

	public static final BoxType TYPE = BoxType.fromString("tmcd");

	private int flags;
	private int timeScale;
	private int frameDuration;
	private byte numFrames;

	public TMCD(final IsomFile file) {
		super(file, TYPE);
		this.setSize(super.headerSize() + 18);
	}

	@IntWidth(intSize = 32)
	@MethodMarker
	public int getFlags() {
		return this.flags;
	}

	public void setFlags(final int flags) {
		this.flags = flags;
	}

	@IntWidth(intSize = 32)
	@MethodMarker
	public int getTimeScale() {
		return this.timeScale;
	}

	public void setTimeScale(final int timeScale) {
		this.timeScale = timeScale;
	}

	@IntWidth(intSize = 32)
	@MethodMarker
	public int getFrameDuration() {
		return this.frameDuration;
	}

	public void setFrameDuration(final int frameDuration) {
		this.frameDuration = frameDuration;
	}

	@IntWidth(intSize = 8)
	@MethodMarker
	public byte getNumFrames() {
		return this.numFrames;
	}

	public void setNumFrames(final byte numFrames) {
		this.numFrames = numFrames;
	}

	@Override
	public void applyHeader(final BoxReader reader) {
		super.applyHeader(reader);
		reader.readInt();
		this.flags = reader.readInt();
		this.timeScale = reader.readInt();
		this.frameDuration = reader.readInt();
		this.numFrames = reader.readByte();
		reader.skip(this.totalSize() - (this.headerSize() + 17));
	}

	@Override
	protected void writeContent(final BoxWriter writer) {
		writer.writeInt(0);
		writer.writeInt(this.flags);
		writer.writeInt(this.timeScale);
		writer.writeInt(this.frameDuration);
		writer.writeByte(this.numFrames);
		writer.writeByte((byte) 0);
	}
}
