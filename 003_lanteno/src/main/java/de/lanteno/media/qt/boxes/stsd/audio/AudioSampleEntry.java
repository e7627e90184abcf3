package de.lanteno.media.qt.boxes.stsd.audio;

import com.google.common.primitives.UnsignedInts;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.IntWidth;
import de.lanteno.media.isom.annotations.Size;
import de.lanteno.media.isom.boxes.stsd.SampleEntry;
import de.lanteno.media.qt.boxes.stsd.audio.ext.CHAN;
import de.lanteno.media.qt.boxes.stsd.audio.ext.ESDS;
import de.lanteno.media.qt.boxes.stsd.audio.ext.WAVE;

public class AudioSampleEntry extends SampleEntry {

	private static Box.Registry registry = new Box.Registry();

	static {
		registry.register(CHAN.class);
		registry.register(ESDS.class);
		registry.register(WAVE.class);
	}

	private short version;
	private short revisionLevel;
	private int vendor;
	private short channelCount;
	private short sampleSize;
	private short compressionId;
	private short packetSize;
	private int sampleRate;
	private int samplesPerPacket;
	private int bytesPerPacket;
	private int bytesPerFrame;
	private int bytesPerSample;
	private double exactSampleRate;
	private int numAudioChannels;
	private int bitsPerChannel;
	private int formatFlags;
	private int bytesPerAudioPacket;
	private int framesPerAudioPacket;

	public AudioSampleEntry(final IsomFile file, final BoxType type) {
		super(file, type);
	}

	@IntWidth(intSize = 16)
	@MethodMarker
	public short getVersion() {
		return this.version;
	}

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
		this.setSize(this.headerSize() + size);
	}

	@IntWidth(intSize = 16)
	@MethodMarker
	public short getRevisionLevel() {
		return this.revisionLevel;
	}

	public void setRevisionLevel(final short revisionLevel) {
		this.revisionLevel = revisionLevel;
	}

	@IntWidth(intSize = 32)
	@MethodMarker
	public int getVendor() {
		return this.vendor;
	}

	public void setVendor(final int vendor) {
		this.vendor = vendor;
	}

	@IntWidth(intSize = 16)
	@MethodMarker
	public short getChannelCount() {
		return this.channelCount;
	}

	public void setChannelCount(final short channelCount) {
		this.channelCount = channelCount;
	}

	@IntWidth(intSize = 16)
	@MethodMarker
	public short getSampleSize() {
		return this.sampleSize;
	}

	public void setSampleSize(final short sampleSize) {
		this.sampleSize = sampleSize;
	}

	@IntWidth(intSize = 16)
	@MethodMarker
	public short getCompressionId() {
		return this.compressionId;
	}

	public void setCompressionId(final short compressionId) {
		this.compressionId = compressionId;
	}

	@IntWidth(intSize = 16)
	@MethodMarker
	public short getPacketSize() {
		return this.packetSize;
	}

	public void setPacketSize(final short packetSize) {
		this.packetSize = packetSize;
	}

	@IntWidth(intSize = 32)
	@MethodMarker
	public int getSampleRate() {
		return this.sampleRate;
	}

	public void setSampleRate(final int sampleRate) {
		this.sampleRate = sampleRate;
	}

	@IntWidth(intSize = 32)
	@MethodMarker
	public int getSamplesPerPacket() {
		return this.samplesPerPacket;
	}

	public void setSamplesPerPacket(final int samplesPerPacket) {
		this.samplesPerPacket = samplesPerPacket;
	}

	@IntWidth(intSize = 32)
	@MethodMarker
	public int getBytesPerPacket() {
		return this.bytesPerPacket;
	}

	public void setBytesPerPacket(final int bytesPerPacket) {
		this.bytesPerPacket = bytesPerPacket;
	}

	@IntWidth(intSize = 32)
	@MethodMarker
	public int getBytesPerFrame() {
		return this.bytesPerFrame;
	}

	public void setBytesPerFrame(final int bytesPerFrame) {
		this.bytesPerFrame = bytesPerFrame;
	}

	@IntWidth(intSize = 32)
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

	@IntWidth(intSize = 32)
	@MethodMarker
	public int getNumAudioChannels() {
		return this.numAudioChannels;
	}

	public void setNumAudioChannels(final int numAudioChannels) {
		this.numAudioChannels = numAudioChannels;
	}

	@IntWidth(intSize = 32)
	@MethodMarker
	public int getBitsPerChannel() {
		return this.bitsPerChannel;
	}

	public void setBitsPerChannel(final int bitsPerChannel) {
		this.bitsPerChannel = bitsPerChannel;
	}

	@IntWidth(intSize = 32)
	@MethodMarker
	public int getFormatFlags() {
		return this.formatFlags;
	}

	public void setFormatFlags(final int formatFlags) {
		this.formatFlags = formatFlags;
	}

	@IntWidth(intSize = 32)
	@MethodMarker
	public int getBytesPerAudioPacket() {
		return this.bytesPerAudioPacket;
	}

	public void setBytesPerAudioPacket(final int bytesPerAudioPacket) {
		this.bytesPerAudioPacket = bytesPerAudioPacket;
	}

	@IntWidth(intSize = 32)
	@MethodMarker
	public int getFramesPerAudioPacket() {
		return this.framesPerAudioPacket;
	}

	public void setFramesPerAudioPacket(final int framesPerAudioPacket) {
		this.framesPerAudioPacket = framesPerAudioPacket;
	}

	@Override
	public void applyHeader(final BoxReader reader) {
		super.applyHeader(reader);

		this.version = reader.readShort();
		this.revisionLevel = reader.readShort();
		this.vendor = reader.readInt();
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
			@SuppressWarnings("unused")
			int dummy = reader.readShort();
			dummy = reader.readShort();
			dummy = reader.readShort();
			dummy = reader.readShort();
			dummy = reader.readInt();
			dummy = reader.readInt();
			this.exactSampleRate = reader.readDouble();
			this.numAudioChannels = reader.readInt();
			dummy = reader.readInt();
			this.bitsPerChannel = reader.readInt();
			this.formatFlags = reader.readInt();
			this.bytesPerAudioPacket = reader.readInt();
			this.framesPerAudioPacket = reader.readInt();
		}

		this.readChildren(reader, registry);
	}

	@Override
	protected void writeContent(final BoxWriter writer) {
		writer.writeShort(this.version);
		writer.writeShort(this.revisionLevel);
		writer.writeInt(this.vendor);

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
			writer.writeDouble(this.exactSampleRate);
			writer.writeInt(this.numAudioChannels);
			writer.writeInt(2130706432);
			writer.writeInt(this.bitsPerChannel);
			writer.writeInt(this.formatFlags);
			writer.writeInt(this.bytesPerAudioPacket);
			writer.writeInt(this.framesPerAudioPacket);
		}
	}
}
