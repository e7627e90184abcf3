/*
 * Timecode sample entry that stores flags, a time scale, a frame duration and a frame-count byte
 * after the base sample entry fields. On write the body is 18 bytes: a zero int, three ints, the
 * count byte and a zero byte. The constructor sizes a new box for exactly that body.
 */
package de.lanteno.media.qt.boxes.stsd.timecode;

import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;
import de.lanteno.media.isom.boxes.stsd.SampleEntry;

import java.io.IOException;

public class TMCD extends SampleEntry {

	public static final FourCC TYPE = FourCC.of("tmcd");

	private int flags;
	private int timeScale;
	private int frameDuration;
	private byte numFrames;

	public TMCD(final MovieFile file) {
		super(file, TYPE);
		this.setSize(super.headerSize() + 18);
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getFlags() {
		return this.flags;
	}

	public void setFlags(final int flags) {
		this.flags = flags;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getTimeScale() {
		return this.timeScale;
	}

	public void setTimeScale(final int timeScale) {
		this.timeScale = timeScale;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getFrameDuration() {
		return this.frameDuration;
	}

	public void setFrameDuration(final int frameDuration) {
		this.frameDuration = frameDuration;
	}

	@Width3(intSize = 8)
	@MethodMarker
	public byte getNumFrames() {
		return this.numFrames;
	}

	public void setNumFrames(final byte numFrames) {
		this.numFrames = numFrames;
	}

	@Override
	public void read(final ByteReader reader) {
		super.read(reader);
		// The leading four bytes are discarded; write puts a zero there.
		reader.readInt();
		this.flags = reader.readInt();
		this.timeScale = reader.readInt();
		this.frameDuration = reader.readInt();
		this.numFrames = reader.readByte();
		// read consumes 17 bytes and skips whatever remains up to getSize. For example, a box of
		// headerSize() + 18 bytes skips one byte, and longer bodies are passed over the same way.
		reader.skip(this.getSize() - (this.headerSize() + 17));
	}

	@Override
	public void write(final ByteWriter writer) throws IOException {
		super.write(writer);
		writer.writeInt(0);
		writer.writeInt(this.flags);
		writer.writeInt(this.timeScale);
		writer.writeInt(this.frameDuration);
		writer.writeByte(this.numFrames);
		writer.writeByte((byte) 0);
	}
}
