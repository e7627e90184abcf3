/*
 * Holds a media header box's times, timescale, duration and two trailing 16-bit fields, reading
 * them from a BoxReader and writing them back in writeContent. The version read by the FullBox
 * header decides whether times and duration take 32 or 64 bits. applyHeader and writeContent
 * branch on it the same way, so a box that was read writes back in the layout it was read in.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.primitives.UnsignedInts;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Ignored;
import de.lanteno.media.isom.annotations.Width2;
import de.lanteno.media.isom.annotations.Width3;

public class MDHD extends FullBox {

	@SuppressWarnings("hiding")
	public static final BoxType TYPE = BoxType.fromString("mdhd");

	private long creationTime;
	private long modificationTime;
	private int timescale;
	private long duration;
	private short language;
	private short preDefined;

	public MDHD(IsomFile isomFile) {
		super(isomFile, TYPE);
		// The payload after the full-box header is four 4-byte fields in version 0 (16 bytes) or
		// 8+8+4+8 bytes in version 1 (28 bytes), plus 4 bytes for the two 16-bit fields; the
		// version is whatever getVersion returns at construction time.
		setSize(headerSize() + (getVersion() == 0 ? 16 : 28) + 4);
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

	@Ignored
	@MethodMarker
	public short getLanguage() {
		return language;
	}

	public void setLanguage(short language) {
		this.language = language;
	}

	@Width3(intSize = 16)
	@MethodMarker
	public short getPreDefined() {
		return preDefined;
	}

	public void setPreDefined(short preDefined) {
		this.preDefined = preDefined;
	}

	@Override
	public void applyHeader(BoxReader reader) {
		// The superclass reads version and flags first, and the branch below depends on that
		// version.
		super.applyHeader(reader);

		if (getVersion() == 1) {
			creationTime = reader.readLong();
			modificationTime = reader.readLong();
			timescale = reader.readInt();
			duration = reader.readLong();
		} else {
			// Version 0 stores unsigned 32-bit values, so toLong keeps 0xFFFFFFFF as 4294967295
			// instead of sign-extending it to -1.
			creationTime = UnsignedInts.toLong(reader.readInt());
			modificationTime = UnsignedInts.toLong(reader.readInt());
			timescale = reader.readInt();
			duration = UnsignedInts.toLong(reader.readInt());
		}

		language = (short) (reader.readShort() & 0xffff);
		preDefined = (short) (reader.readShort() & 0xffff);
	}

	@Override
	protected void writeContent(BoxWriter writer) {
		if (getVersion() == 1) {
			writer.writeLong(creationTime);
			writer.writeLong(modificationTime);
			writer.writeInt(timescale);
			writer.writeLong(duration);
		} else {
			// Version 0 keeps only the low 32 bits of each long, so values above 4294967295 lose
			// their high bits on write.
			writer.writeInt((int) creationTime);
			writer.writeInt((int) modificationTime);
			writer.writeInt(timescale);
			writer.writeInt((int) duration);
		}

		writer.writeShort((short) (language & 0xffff));
		writer.writeShort((short) (preDefined & 0xffff));
	}
}
