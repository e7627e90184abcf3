/*
 * Parses a sound sample description after the SampleEntry header: twenty bytes of common fields,
 * then extra bytes that depend on the version value, then nested child boxes resolved through a
 * class-wide registry of CHAN, ESDS and WAVE. The getters tagged BoxField and Bits expose each raw
 * value with its bit width, and nothing here writes data back.
 */
package de.lanteno.media.qt.boxes.stsd.audio;

import com.google.common.primitives.UnsignedInts;

import de.lanteno.media.isom.BoxRegistry;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.BoxField;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.attr.Bits;
import de.lanteno.media.isom.boxes.stsd.SampleEntry;
import de.lanteno.media.qt.boxes.stsd.audio.ext.CHAN;
import de.lanteno.media.qt.boxes.stsd.audio.ext.ESDS;
import de.lanteno.media.qt.boxes.stsd.audio.ext.WAVE;

public class AudioSampleEntry extends SampleEntry {
	
	/**
	 * Shared by every instance and filled once in the static block, so all audio entries resolve
	 * the same child types.
	 */
	private static BoxRegistry boxRegistry = new BoxRegistry();
	
	static {
		boxRegistry.register(CHAN.class);
		boxRegistry.register(ESDS.class);
		boxRegistry.register(WAVE.class);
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

	public AudioSampleEntry(MovieFile mf, FourCC type) {
		super(mf, type);
	}

	@BoxField
	@Bits(bits = 16)
	public short getVersion() {
		return version;
	}

	@BoxField
	@Bits(bits = 16)
	public short getRevisionLevel() {
		return revisionLevel;
	}

	@BoxField
	@Bits(bits = 32)
	public int getVendor() {
		return vendor;
	}

	@BoxField
	@Bits(bits = 16)
	public short getChannelCount() {
		return channelCount;
	}

	@BoxField
	@Bits(bits = 16)
	public short getSampleSize() {
		return sampleSize;
	}

	@BoxField
	@Bits(bits = 16)
	public short getCompressionId() {
		return compressionId;
	}

	@BoxField
	@Bits(bits = 16)
	public short getPacketSize() {
		return packetSize;
	}

	@BoxField
	@Bits(bits = 32)
	public int getSampleRate() {
		return sampleRate;
	}

	@BoxField
	@Bits(bits = 32)
	public int getSamplesPerPacket() {
		return samplesPerPacket;
	}

	@BoxField
	@Bits(bits = 32)
	public int getBytesPerPacket() {
		return bytesPerPacket;
	}

	@BoxField
	@Bits(bits = 32)
	public int getBytesPerFrame() {
		return bytesPerFrame;
	}

	@BoxField
	@Bits(bits = 32)
	public int getBytesPerSample() {
		return bytesPerSample;
	}
	
	@Override
	protected int headerSize() {
		// Counts 36 bytes past the base header whatever version was read, the size of the version
		// 1 layout: 20 common bytes plus four 4-byte fields.
		return super.headerSize() + 36;
	}
	
	@Override
	public void read(ByteReader in) {
		super.read(in);

		version = in.readShort();
		revisionLevel = in.readShort();
		vendor = in.readInt();
		channelCount = in.readShort();
		sampleSize = in.readShort();
		compressionId = in.readShort();
		packetSize = in.readShort();
		// The field is read as unsigned so a value with the top bit set is not sign-extended, and
		// only its upper 16 bits are kept, the integer part of a 16.16 fixed-point rate:
		// 0xAC440000 gives 0xAC44 = 44100.
		sampleRate = (int) (UnsignedInts.toLong(in.readInt()) >> 16);

		// Only version 1 carries these four fields; for any other version they keep their default
		// 0.
		if (version == 1) {
			samplesPerPacket = in.readInt();
			bytesPerPacket = in.readInt();
			bytesPerFrame = in.readInt();
			bytesPerSample = in.readInt();
		}
		
		// The 36 version 2 bytes are skipped, not stored, so the reader reaches the child boxes.
		if (version == 2) {
			in.skip(36);
		}
		
		readChildrenWith(in, boxRegistry);
	}
	
}
