/*
 * Reads a timecode sample description after the SampleEntry header: a reserved word, flags, time
 * scale, frame duration and a one-byte frame count, then skips whatever the box holds beyond them.
 */
package de.lanteno.media.qt.boxes.stsd.timecode;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.attr.Bits;
import de.lanteno.media.isom.boxes.stsd.SampleEntry;

public class TMCD extends SampleEntry {

	public static final FourCC TYPE = FourCC.of("tmcd");

	private int flags;
	private int timeScale;
	private int frameDuration;
	private byte numberOfFrames;

	public TMCD(MovieFile mf) {
		super(mf, TYPE);
	}

	@BoxField
	@Bits(bits = 32)
	public int getFlags() {
		return flags;
	}

	@BoxField
	@Bits(bits = 32)
	public int getTimeScale() {
		return timeScale;
	}

	@BoxField
	@Bits(bits = 32)
	public int getFrameDuration() {
		return frameDuration;
	}

	@BoxField
	@Bits(bits = 8)
	public byte getNumberOfFrames() {
		return numberOfFrames;
	}

	@Override
	public void read(ByteReader in) {
		super.read(in);
		in.readInt(); // reserved
		flags = in.readInt();
		timeScale = in.readInt();
		frameDuration = in.readInt();
		numberOfFrames = in.readByte();
		// 17 is the bytes read above, four ints plus one byte; a 40-byte box with a 16-byte header
		// skips 40 - 33 = 7 bytes, leaving the reader at the box end.
		in.skip(getSize() - (headerSize() + 17));
	}

}
