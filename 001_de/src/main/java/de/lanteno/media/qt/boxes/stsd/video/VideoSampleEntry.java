/*
 * Reads and writes a video sample description: 70 bytes of fixed fields after the SampleEntry
 * header, followed on reading by child boxes resolved through a class-wide registry of AVCC and
 * COLR. The setters let a caller fill an entry for writing, and write emits the fixed fields in
 * the same order read consumes them, writing nothing after colorTableId. The size set in the
 * constructor and headerSize count the same 70 bytes, so a new entry without children has a
 * matching size.
 */
package de.lanteno.media.qt.boxes.stsd.video;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Bytes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxRegistry;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.attr.Bits;
import de.lanteno.media.isom.annotations.Exposed;
import de.lanteno.media.isom.boxes.stsd.SampleEntry;
import de.lanteno.media.qt.boxes.stsd.video.ext.AVCC;
import de.lanteno.media.qt.boxes.stsd.video.ext.COLR;

import java.io.IOException;

public class VideoSampleEntry extends SampleEntry {

	private static BoxRegistry boxRegistry;

	static {
		boxRegistry = new BoxRegistry();
		boxRegistry.register(AVCC.class);
		boxRegistry.register(COLR.class);
	}

	private short version;
	private short revisionLevel;
	private int vendor;
	private int temporalQuality;
	private int spatialQuality;
	private short width;
	private short height;
	private int horizResolution;
	private int vertResolution;
	private int dataSize;
	private short frameCount;
	/**
	 * Defaults to 32 zero bytes so a freshly built entry writes a full-width name field.
	 */
	private byte[] compressorName = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private short depth;
	private short colorTableId;

	public VideoSampleEntry(MovieFile mf, FourCC type) {
		super(mf, type);
		// Sizes a new entry for its fixed fields alone: 2+2+4+4+4+2+2+4+4+4+2+32+2+2 = 70 bytes
		// after the base header.
		setSize(super.headerSize() + 70);
	}

	@BoxField
	@Bits(bits = 16)
	public short getVersion() {
		return version;
	}

	public void setVersion(short version) {
		this.version = version;
	}

	@BoxField
	@Bits(bits = 16)
	public short getRevisionLevel() {
		return revisionLevel;
	}

	public void setRevisionLevel(short revisionLevel) {
		this.revisionLevel = revisionLevel;
	}

	@BoxField
	@Bits(bits = 32)
	public int getVendor() {
		return vendor;
	}

	public void setVendor(int vendor) {
		this.vendor = vendor;
	}

	@BoxField
	@Bits(bits = 32)
	public int getTemporalQuality() {
		return temporalQuality;
	}

	public void setTemporalQuality(int temporalQuality) {
		this.temporalQuality = temporalQuality;
	}

	@BoxField
	@Bits(bits = 32)
	public int getSpatialQuality() {
		return spatialQuality;
	}

	public void setSpatialQuality(int spatialQuality) {
		this.spatialQuality = spatialQuality;
	}

	@BoxField
	@Bits(bits = 16)
	public short getWidth() {
		return width;
	}

	public void setWidth(short width) {
		this.width = width;
	}

	@BoxField
	@Bits(bits = 16)
	public short getHeight() {
		return height;
	}

	public void setHeight(short height) {
		this.height = height;
	}

	@BoxField
	@Bits(bits = 32)
	public int getHorizResolution() {
		return horizResolution;
	}

	public void setHorizResolution(int horizResolution) {
		this.horizResolution = horizResolution;
	}

	@BoxField
	@Bits(bits = 32)
	public int getVertResolution() {
		return vertResolution;
	}

	public void setVertResolution(int vertResolution) {
		this.vertResolution = vertResolution;
	}

	@BoxField
	@Bits(bits = 32)
	public int getDataSize() {
		return dataSize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	@BoxField
	@Bits(bits = 16)
	public short getFrameCount() {
		return frameCount;
	}

	public void setFrameCount(short frameCount) {
		this.frameCount = frameCount;
	}

	@BoxField
	@Exposed
	public byte[] getCompressorName() {
		// Returns the stored array itself, so changes to it show up in the next write.
		return compressorName;
	}

	public void setCompressorName(byte[] compressorName) {
		// Requires exactly 32 bytes, the width write emits; the array is kept without copying.
		Preconditions.checkArgument(compressorName != null && compressorName.length == 32);
		this.compressorName = compressorName;
	}

	/**
	 * Encodes the name as UTF-8 and stores one length byte, the bytes, then zero padding to 32:
	 * "AVC" becomes 3, 'A', 'V', 'C' and 28 zeros. Names over 31 encoded bytes throw
	 * IllegalArgumentException, so non-ASCII characters count by their byte length.
	 */
	public void setCompressorName(String compressorName) {
		Preconditions.checkArgument(compressorName != null);
		byte[] data = compressorName.getBytes(Charsets.UTF_8);
		if (data.length > 31) {
			throw new IllegalArgumentException(
					"max compressor name length exceeded");
		}
		setCompressorName(Bytes.concat(new byte[] { (byte) data.length }, data,
				new byte[31 - data.length]));
	}

	@BoxField
	@Bits(bits = 16)
	public short getDepth() {
		return depth;
	}

	public void setDepth(short depth) {
		this.depth = depth;
	}

	@BoxField
	@Bits(bits = 16)
	public short getColorTableId() {
		return colorTableId;
	}

	public void setColorTableId(short colorTableId) {
		this.colorTableId = colorTableId;
	}

	@Override
	protected int headerSize() {
		return super.headerSize() + 70;
	}

	@Override
	public void read(ByteReader in) {
		super.read(in);

		version = in.readShort();
		revisionLevel = in.readShort();
		vendor = in.readInt();
		temporalQuality = in.readInt();
		spatialQuality = in.readInt();
		width = in.readShort();
		height = in.readShort();
		horizResolution = in.readInt();
		vertResolution = in.readInt();
		dataSize = in.readInt();
		frameCount = in.readShort();

		compressorName = new byte[32];
		for (int i = 0; i < compressorName.length; i++) {
			compressorName[i] = in.readByte();
		}

		depth = in.readShort();
		colorTableId = in.readShort();

		// Everything past the fixed fields belongs to child boxes or padding; the position before
		// and after readChildrenWith gives how much was consumed.
		long remaining = getSize() - headerSize();
		long children = in.position();
		readChildrenWith(in, boxRegistry);
		long read = in.position() - children;
		// Skipping the rest leaves the reader at the end of this box even when children do not
		// fill it: with 24 bytes remaining and 20 consumed, 4 are skipped.
		in.skip(remaining - read);
	}

	@Override
	public void write(ByteWriter out) throws IOException {
		out.getBytesWritten();
		// The base entry goes out first, matching super.read at the start of read.
		super.write(out);

		out.writeShort(version);
		out.writeShort(revisionLevel);
		out.writeInt(vendor);
		out.writeInt(temporalQuality);
		out.writeInt(spatialQuality);
		out.writeShort(width);
		out.writeShort(height);
		out.writeInt(horizResolution);
		out.writeInt(vertResolution);
		out.writeInt(dataSize);
		out.writeShort(frameCount);

		// Writes the whole array, 32 bytes when set through either setter or read.
		for (int i = 0; i < compressorName.length; i++) {
			out.writeByte(compressorName[i]);
		}

		out.writeShort(depth);
		out.writeShort(colorTableId);
	}

}
