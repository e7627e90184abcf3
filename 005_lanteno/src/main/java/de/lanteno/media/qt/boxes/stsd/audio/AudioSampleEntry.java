/*
 * Parses and writes an audio sample entry whose fixed fields depend on its 16-bit version. After
 * super.read come version, revision and vendor. Versions 0 and 1 then share a block of channel
 * count, sample size, compression id, packet size and a 16.16 rate, and version 1 adds four 32-bit
 * packet and frame sizes. Version 2 instead carries fixed constants, a 64-bit float rate and
 * 32-bit channel, bit depth, flag and packet fields. read then hands the rest of the box to
 * readChildren, and writeFields emits the same field layout in the same order.
 */
package de.lanteno.media.qt.boxes.stsd.audio;

import com.google.common.primitives.UnsignedInts;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxRegistry;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.annotation.FixedBits;
import de.lanteno.media.isom.annotation.FloatBits;
import de.lanteno.media.isom.boxes.stsd.SampleEntry;
import de.lanteno.media.qt.boxes.stsd.audio.ext.CHAN;
import de.lanteno.media.qt.boxes.stsd.audio.ext.ESDS;
import de.lanteno.media.qt.boxes.stsd.audio.ext.WAVE;

public class AudioSampleEntry extends SampleEntry {

    /**
     * Child box types accepted after the fixed fields, registered once when the class loads and
     * shared by every entry.
     */
    private static BoxRegistry boxRegistry = new BoxRegistry();

    static {
        boxRegistry.register(CHAN.class);
        boxRegistry.register(ESDS.class);
        boxRegistry.register(WAVE.class);
    }

    /**
     * Selects the field layout for both read and writeFields; only 0, 1 and 2 have blocks, and
     * setVersion rejects any other value.
     */
    private short version;
    private short revisionLevel;
    private int vendor;

    private short channelCount;

    private short sampleSize;

    private short compressionId;

    private short packetSize;

    /**
     * Whole-number part of the 16.16 rate for versions 0 and 1; any fraction is dropped on read
     * and written back as zero.
     */
    private int sampleRate;

    private int samplesPerPacket;

    private int bytesPerPacket;

    private int bytesPerFrame;

    private int bytesPerSample;

    /**
     * Used by version 2 only, in place of the 16.16 rate of the older versions.
     */
    private double extendedSampleRate;

    /**
     * Version 2 only, like the four fields after it; reading a version 0 or 1 entry leaves them
     * untouched.
     */
    private int audioChannels;
    private int bitsPerChannel;
    private int formatFlags;
    private int constBytesPerPacket;
    private int framesPerPacket;

    public AudioSampleEntry(BoxHeader header, BoxType type) {
        super(header, type);
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getVersion() {
        return version;
    }

    /**
     * Sizes the box as its header plus the version's fixed block. That is 20 bytes for version 0
     * (version, revision, vendor, four shorts, rate) and 36 for version 1 with four more ints.
     * Version 2 takes 56: the same 16 leading bytes, where its four constant shorts sit, plus 40
     * bytes of two ints, a double and six ints. The size is set outright, so any earlier size
     * change is replaced, and other versions throw IllegalArgumentException.
     */
    public void setVersion(short version) {
        this.version = version;
        int extLen = 0;
        switch (version) {
            case 0:
                extLen = 20;
                break;
            case 1:
                extLen = 20 + 16;
                break;
            case 2:
                extLen = 16 + 40;
                break;
            default:
                throw new IllegalArgumentException("Unsupported version: " + version);
        }
        setSize(getHeaderSize() + extLen);
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getRevisionLevel() {
        return revisionLevel;
    }

    public void setRevisionLevel(short revisionLevel) {
        this.revisionLevel = revisionLevel;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getVendor() {
        return vendor;
    }

    public void setVendor(int vendor) {
        this.vendor = vendor;
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(short channelCount) {
        this.channelCount = channelCount;
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(short sampleSize) {
        this.sampleSize = sampleSize;
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getCompressionId() {
        return compressionId;
    }

    public void setCompressionId(short compressionId) {
        this.compressionId = compressionId;
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getPacketSize() {
        return packetSize;
    }

    public void setPacketSize(short packetSize) {
        this.packetSize = packetSize;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getSamplesPerPacket() {
        return samplesPerPacket;
    }

    public void setSamplesPerPacket(int samplesPerPacket) {
        this.samplesPerPacket = samplesPerPacket;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getBytesPerPacket() {
        return bytesPerPacket;
    }

    public void setBytesPerPacket(int bytesPerPacket) {
        this.bytesPerPacket = bytesPerPacket;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getBytesPerFrame() {
        return bytesPerFrame;
    }

    public void setBytesPerFrame(int bytesPerFrame) {
        this.bytesPerFrame = bytesPerFrame;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public void setBytesPerSample(int bytesPerSample) {
        this.bytesPerSample = bytesPerSample;
    }

    @BoxField
    @FloatBits(bits = 64)
    public double getExtendedSampleRate() {
        return extendedSampleRate;
    }

    public void setExtendedSampleRate(double extendedSampleRate) {
        this.extendedSampleRate = extendedSampleRate;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getBitsPerChannel() {
        return bitsPerChannel;
    }

    public void setBitsPerChannel(int bitsPerChannel) {
        this.bitsPerChannel = bitsPerChannel;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getFormatFlags() {
        return formatFlags;
    }

    public void setFormatFlags(int formatFlags) {
        this.formatFlags = formatFlags;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getConstBytesPerPacket() {
        return constBytesPerPacket;
    }

    public void setConstBytesPerPacket(int constBytesPerPacket) {
        this.constBytesPerPacket = constBytesPerPacket;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getFramesPerPacket() {
        return framesPerPacket;
    }

    public void setFramesPerPacket(int framesPerPacket) {
        this.framesPerPacket = framesPerPacket;
    }

    @Override
    public void read(DataReader reader) {
        super.read(reader);
        // read does not check this value; for anything other than 0, 1 or 2 no block is read, and
        // the children start right after the vendor.
        version = reader.readShort();
        revisionLevel = reader.readShort();
        vendor = reader.readInt();
        if ((version == 0) || (version == 1)) {
            channelCount = reader.readShort();
            sampleSize = reader.readShort();
            compressionId = reader.readShort();
            packetSize = reader.readShort();
            // Read unsigned because rates of 32768 and above set the top bit: 44100 Hz is stored
            // as 0xAC440000, which as a long is 2890137600, and shifting right by 16 gives 44100.
            sampleRate = (int) (UnsignedInts.toLong(reader.readInt()) >> 16); // 16.16 bit
        }
        if (version == 1) {
            samplesPerPacket = reader.readInt();
            bytesPerPacket = reader.readInt();
            bytesPerFrame = reader.readInt();
            bytesPerSample = reader.readInt();
        }

        // Version 2 replaces the shared block entirely, so the version 0 and 1 fields keep their
        // defaults.
        if (version == 2) {
            reader.readShort(); // skip always (3)
            reader.readShort(); // skip always (16)
            reader.readShort(); // skip always (-2)
            reader.readShort(); // skip reserved (0)
            reader.readInt(); // skip always (65536)
            reader.readInt(); // skip sizeOfStructOnly (72)
            extendedSampleRate = reader.readDouble();
            audioChannels = reader.readInt();
            reader.readInt(); // skip reserved
            bitsPerChannel = reader.readInt();
            formatFlags = reader.readInt();
            constBytesPerPacket = reader.readInt();
            framesPerPacket = reader.readInt();
        }

        // Everything after the version's fixed block is parsed as child boxes using the shared
        // registry.
        readChildren(reader, boxRegistry);
    }

    @Override
    protected void writeFields(DataWriter writer) {
        // Mirrors read block for block: the stream has no field tags, so any change of order or
        // width would shift every later field.
        writer.writeShort(version);
        writer.writeShort(revisionLevel);
        writer.writeInt(vendor);
        if ((version == 0) || (version == 1)) {
            writer.writeShort(channelCount);
            writer.writeShort(sampleSize);
            writer.writeShort(compressionId);
            writer.writeShort(packetSize);
            // Shifting left by 16 restores the 16.16 form with a zero fraction; 44100 << 16
            // overflows int to a negative value but keeps the bit pattern 0xAC440000, which read
            // turns back into 44100.
            writer.writeInt(sampleRate << 16); // 16.16 bit
        }
        if (version == 1) {
            writer.writeInt(samplesPerPacket);
            writer.writeInt(bytesPerPacket);
            writer.writeInt(bytesPerFrame);
            writer.writeInt(bytesPerSample);
        }
        // Writes the same four shorts and two ints that read skips, as fixed values rather than
        // whatever was read.
        if (version == 2) {
            writer.writeShort((short) 3);
            writer.writeShort((short) 16);
            writer.writeShort((short) -2);
            writer.writeShort((short) 0);
            writer.writeInt(65536);
            writer.writeInt(72);
            writer.writeDouble(extendedSampleRate);
            writer.writeInt(audioChannels);
            writer.writeInt(2130706432);
            writer.writeInt(bitsPerChannel);
            writer.writeInt(formatFlags);
            writer.writeInt(constBytesPerPacket);
            writer.writeInt(framesPerPacket);
        }
    }
}
