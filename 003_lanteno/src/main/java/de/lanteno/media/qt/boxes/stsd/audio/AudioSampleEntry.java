/*
 * Models an audio sample description entry: a versioned run of fixed fields followed by child
 * boxes. read and write take the same field order and pick the layout from the version field,
 * which comes first, so the two methods must change together. headerSize counts the fixed fields
 * of the current version as header, and that tells the child reader where the children begin.
 * Children are parsed with a class-wide registry of the CHAN, ESDS and WAVE types. setVersion
 * keeps the declared size in step with the chosen layout.
 */
package de.lanteno.media.qt.boxes.stsd.audio;

import com.google.common.primitives.UnsignedInts;

import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.BoxRegistry;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;
import de.lanteno.media.isom.annotations.Size;
import de.lanteno.media.isom.boxes.stsd.SampleEntry;
import de.lanteno.media.qt.boxes.stsd.audio.ext.CHAN;
import de.lanteno.media.qt.boxes.stsd.audio.ext.ESDS;
import de.lanteno.media.qt.boxes.stsd.audio.ext.WAVE;

import java.io.IOException;

public class AudioSampleEntry extends SampleEntry {

	/**
	 * Shared by every instance and filled once by the static block below; readChildrenWith uses it
	 * to build the child boxes.
	 */
	private static BoxRegistry registry = new BoxRegistry();

	static {
		registry.register(CHAN.class);
		registry.register(ESDS.class);
		registry.register(WAVE.class);
	}

	/**
	 * Chooses the layout used by read, write and headerSize; it is set by read or by setVersion.
	 */
	private short version;
	private short revisionLevel;
	private int vendor;
	private short channelCount;
	private short sampleSize;
	private short compressionId;
	private short packetSize;
	/**
	 * Holds only the integer part of the rate, and only versions 0 and 1 carry it.
	 */
	private int sampleRate;
	private int samplesPerPacket;
	private int bytesPerPacket;
	private int bytesPerFrame;
	private int bytesPerSample;
	/**
	 * Used only by version 2, stored as a 64-bit IEEE double instead of the 16.16 value of the
	 * older layouts.
	 */
	private double exactSampleRate;
	private int numAudioChannels;
	private int bitsPerChannel;
	private int formatFlags;
	private int bytesPerAudioPacket;
	private int framesPerAudioPacket;

	/**
	 * A new entry starts at version 0, but no size is set until setVersion is called.
	 */
	public AudioSampleEntry(final MovieFile file, final FourCC type) {
		super(file, type);
	}

	@Width3(intSize = 16)
	@MethodMarker
	public short getVersion() {
		return this.version;
	}

	/**
	 * Byte counts are the fixed fields that read and write handle: 20 for version 0 (8 common
	 * bytes, four shorts and the 16.16 rate), 36 for version 1 (four more ints) and 56 for version
	 * 2. Any other version throws, after the field has already been stored and before the size
	 * changes.
	 */
	public void setVersion(final short version) {
		this.version = version;
		int size;
		switch (version) {
		case 0:
			size = 20;
			break;
		case 1:
			size = 36;
			break;
		case 2:
			size = 56;
			break;
		default:
			throw new IllegalArgumentException("Unsupported version: "
					+ version);
		}
		// The size set here covers only the header and the fixed fields; for example, version 1
		// gives super.headerSize() + 36.
		this.setSize(super.headerSize() + size);
	}

	/**
	 * The version's fixed fields count as header, so that child boxes are read from after them.
	 */
	@Override
	protected int headerSize() {
		// Must agree with the switch in setVersion; any version other than 1 or 2 counts as 20
		// here.
		return super.headerSize() + (this.version == 2 ? 56 : this.version == 1 ? 36 : 20);
	}

	@Width3(intSize = 16)
	@MethodMarker
	public short getRevisionLevel() {
		return this.revisionLevel;
	}

	public void setRevisionLevel(final short revisionLevel) {
		this.revisionLevel = revisionLevel;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getVendor() {
		return this.vendor;
	}

	public void setVendor(final int vendor) {
		this.vendor = vendor;
	}

	@Width3(intSize = 16)
	@MethodMarker
	public short getChannelCount() {
		return this.channelCount;
	}

	public void setChannelCount(final short channelCount) {
		this.channelCount = channelCount;
	}

	@Width3(intSize = 16)
	@MethodMarker
	public short getSampleSize() {
		return this.sampleSize;
	}

	public void setSampleSize(final short sampleSize) {
		this.sampleSize = sampleSize;
	}

	@Width3(intSize = 16)
	@MethodMarker
	public short getCompressionId() {
		return this.compressionId;
	}

	public void setCompressionId(final short compressionId) {
		this.compressionId = compressionId;
	}

	@Width3(intSize = 16)
	@MethodMarker
	public short getPacketSize() {
		return this.packetSize;
	}

	public void setPacketSize(final short packetSize) {
		this.packetSize = packetSize;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getSampleRate() {
		return this.sampleRate;
	}

	public void setSampleRate(final int sampleRate) {
		this.sampleRate = sampleRate;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getSamplesPerPacket() {
		return this.samplesPerPacket;
	}

	public void setSamplesPerPacket(final int samplesPerPacket) {
		this.samplesPerPacket = samplesPerPacket;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getBytesPerPacket() {
		return this.bytesPerPacket;
	}

	public void setBytesPerPacket(final int bytesPerPacket) {
		this.bytesPerPacket = bytesPerPacket;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getBytesPerFrame() {
		return this.bytesPerFrame;
	}

	public void setBytesPerFrame(final int bytesPerFrame) {
		this.bytesPerFrame = bytesPerFrame;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getBytesPerSample() {
		return this.bytesPerSample;
	}

	public void setBytesPerSample(final int bytesPerSample) {
		this.bytesPerSample = bytesPerSample;
	}

	@Size(size = 64)
	@MethodMarker
	public double getExactSampleRate() {
		return this.exactSampleRate;
	}

	public void setExactSampleRate(final double exactSampleRate) {
		this.exactSampleRate = exactSampleRate;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getNumAudioChannels() {
		return this.numAudioChannels;
	}

	public void setNumAudioChannels(final int numAudioChannels) {
		this.numAudioChannels = numAudioChannels;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getBitsPerChannel() {
		return this.bitsPerChannel;
	}

	public void setBitsPerChannel(final int bitsPerChannel) {
		this.bitsPerChannel = bitsPerChannel;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getFormatFlags() {
		return this.formatFlags;
	}

	public void setFormatFlags(final int formatFlags) {
		this.formatFlags = formatFlags;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getBytesPerAudioPacket() {
		return this.bytesPerAudioPacket;
	}

	public void setBytesPerAudioPacket(final int bytesPerAudioPacket) {
		this.bytesPerAudioPacket = bytesPerAudioPacket;
	}

	@Width3(intSize = 32)
	@MethodMarker
	public int getFramesPerAudioPacket() {
		return this.framesPerAudioPacket;
	}

	public void setFramesPerAudioPacket(final int framesPerAudioPacket) {
		this.framesPerAudioPacket = framesPerAudioPacket;
	}

	@Override
	public void read(final ByteReader reader) {
		super.read(reader);

		// Version is read first because it decides which of the following blocks apply: versions 0
		// and 1 share the first block, version 1 adds the second, and version 2 uses its own.
		this.version = reader.readShort();
		this.revisionLevel = reader.readShort();
		this.vendor = reader.readInt();
		// The rate is widened with UnsignedInts.toLong before the shift. For example, 44100 Hz
		// arrives as 0xAC440000, which is negative as an int, and a signed shift would yield a
		// negative rate instead of 44100.
		if (this.version == 0 || this.version == 1) {
			this.channelCount = reader.readShort();
			this.sampleSize = reader.readShort();
			this.compressionId = reader.readShort();
			this.packetSize = reader.readShort();
			// unsigned 16.16 fixed point, only the integer part is kept
			this.sampleRate = (int) (UnsignedInts.toLong(reader.readInt()) >> 16);
		}
		if (this.version == 1) {
			this.samplesPerPacket = reader.readInt();
			this.bytesPerPacket = reader.readInt();
			this.bytesPerFrame = reader.readInt();
			this.bytesPerSample = reader.readInt();
		}
		if (this.version == 2) {
			// The values held in dummy are read only to move the reader forward and are then
			// dropped; write puts fixed constants in their places.
			@SuppressWarnings("unused")
			int dummy = reader.readShort();
			dummy = reader.readShort();
			dummy = reader.readShort();
			dummy = reader.readShort();
			dummy = reader.readInt();
			dummy = reader.readInt();
			// Eight bytes are reinterpreted bit for bit as a double.
			this.exactSampleRate = Double.longBitsToDouble(reader.readLong());
			this.numAudioChannels = reader.readInt();
			dummy = reader.readInt();
			this.bitsPerChannel = reader.readInt();
			this.formatFlags = reader.readInt();
			this.bytesPerAudioPacket = reader.readInt();
			this.framesPerAudioPacket = reader.readInt();
		}

		// This runs after all fixed fields, so the reader is positioned at the first child.
		this.readChildrenWith(reader, registry);
	}

	@Override
	public void write(final ByteWriter writer) throws IOException {
		// Field order mirrors read exactly, so a change to one method needs the same change in the
		// other.
		super.write(writer);
		writer.writeShort(this.version);
		writer.writeShort(this.revisionLevel);
		writer.writeInt(this.vendor);

		// sampleRate goes back to 16.16 through a left shift with a zero fraction; for example,
		// 44100 becomes 0xAC440000.
		if (this.version == 0 || this.version == 1) {
			writer.writeShort(this.channelCount);
			writer.writeShort(this.sampleSize);
			writer.writeShort(this.compressionId);
			writer.writeShort(this.packetSize);
			// back to 16.16 fixed point
			writer.writeInt(this.sampleRate << 16);
		}
		if (this.version == 1) {
			writer.writeInt(this.samplesPerPacket);
			writer.writeInt(this.bytesPerPacket);
			writer.writeInt(this.bytesPerFrame);
			writer.writeInt(this.bytesPerSample);
		}

		if (this.version == 2) {
			// fixed values of the version 2 layout
			writer.writeShort((short) 3);
			writer.writeShort((short) 16);
			writer.writeShort((short) -2);
			writer.writeShort((short) 0);
			writer.writeInt(65536);
			writer.writeInt(72);
			writer.writeLong(Double.doubleToLongBits(this.exactSampleRate));
			writer.writeInt(this.numAudioChannels);
			// The value read at this position is not kept, so the output always carries this
			// constant.
			writer.writeInt(2130706432);
			writer.writeInt(this.bitsPerChannel);
			writer.writeInt(this.formatFlags);
			writer.writeInt(this.bytesPerAudioPacket);
			writer.writeInt(this.framesPerAudioPacket);
		}
		// Children follow the fixed fields, which is where read expects them.
		writeChildren(writer);
	}
}
