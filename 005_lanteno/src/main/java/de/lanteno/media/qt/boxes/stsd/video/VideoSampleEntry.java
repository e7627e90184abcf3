/*
 * Models a video sample entry in which 70 bytes of fixed fields follow the inherited sample-entry
 * header, and any extension boxes after them are parsed as children. read fills the fields in wire
 * order, then passes the rest of the box to readChildren with a registry shared by all instances.
 * It measures how far the reader moved and skips whatever the children left unread. writeFields
 * emits the same fixed fields in the same order, and getHeaderSize includes them, so the size
 * arithmetic in read starts after them.
 */
package de.lanteno.media.qt.boxes.stsd.video;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Bytes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxRegistry;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.annotation.FixedBits;
import de.lanteno.media.isom.annotation.RawBytes;
import de.lanteno.media.isom.boxes.stsd.SampleEntry;
import de.lanteno.media.qt.boxes.stsd.video.ext.AVCC;
import de.lanteno.media.qt.boxes.stsd.video.ext.COLR;

public class VideoSampleEntry extends SampleEntry {

    /**
     * Static, so every instance shares one registry; only the avcC and colr classes are
     * registered, so those are the extension types readChildren can map to classes.
     */
    private static BoxRegistry boxRegistry = new BoxRegistry();

    static {
        boxRegistry.register(AVCC.class);
        boxRegistry.register(COLR.class);
    }

    private short version;

    private short revision;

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
     * Defaults to 32 zero bytes, an empty name with a length prefix of 0, so writeFields can
     * always write 32 bytes.
     */
    private byte[] compressorName = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };

    private short depth;

    private short colorTableId;

    public VideoSampleEntry(final BoxHeader header, final BoxType type) {

        super(header, type);

        // 2+2+4+4+4+2+2+4+4+4+2+32+2+2 = 70, the sum of the fields read below. This equals
        // this.getHeaderSize(), so a fresh entry has no room counted for extension boxes.
        this.setSize(super.getHeaderSize() + 70); // 70 bytes of fixed fields
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getVersion() {
        return version;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getRevision() {
        return revision;
    }

    public void setRevision(short revision) {
        this.revision = revision;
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
    @FixedBits(bits = 32)
    public int getTemporalQuality() {
        return temporalQuality;
    }

    public void setTemporalQuality(int temporalQuality) {
        this.temporalQuality = temporalQuality;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getSpatialQuality() {
        return spatialQuality;
    }

    public void setSpatialQuality(int spatialQuality) {
        this.spatialQuality = spatialQuality;
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getWidth() {
        return width;
    }

    public void setWidth(short width) {
        this.width = width;
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getHeight() {
        return height;
    }

    public void setHeight(short height) {
        this.height = height;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getHorizResolution() {
        return horizResolution;
    }

    public void setHorizResolution(int horizResolution) {
        this.horizResolution = horizResolution;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getVertResolution() {
        return vertResolution;
    }

    public void setVertResolution(int vertResolution) {
        this.vertResolution = vertResolution;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(short frameCount) {
        this.frameCount = frameCount;
    }

    @BoxField
    @RawBytes
    public byte[] getCompressorName() {
        return compressorName;
    }

    /**
     * Requires exactly 32 bytes because read and writeFields both index 0 to 31. The array is
     * stored as given, so later changes by the caller show through.
     */
    public void setCompressorName(byte[] compressorName) {

        Preconditions.checkArgument(
                compressorName != null && compressorName.length == 32);

        this.compressorName = compressorName;
    }

    /**
     * Builds the 32-byte form from one length byte, the UTF-8 bytes and zero padding; for "avc1"
     * that is 1 + 4 + 27 = 32 bytes with a length byte of 4.
     */
    public void setCompressorName(final String name) {

        Preconditions.checkArgument(name != null);

        final byte[] buffer = name.getBytes(Charsets.UTF_8);

        // The limit counts encoded bytes, not characters, so names with multi-byte characters
        // reach it sooner; 31 leaves room for the length byte.
        if (buffer.length > 31) {
            throw new IllegalArgumentException("max compressor name length exceeded");
        }

        setCompressorName(Bytes.concat(
                new byte[]{(byte) buffer.length},
                buffer,
                new byte[31 - buffer.length]
        ));
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getDepth() {
        return depth;
    }

    public void setDepth(short depth) {
        this.depth = depth;
    }

    @BoxField
    @FixedBits(bits = 16)
    public short getColorTableId() {
        return colorTableId;
    }

    public void setColorTableId(short colorTableId) {
        this.colorTableId = colorTableId;
    }

    /**
     * Adding the 70 fixed bytes means size arithmetic in read counts only the bytes after the
     * fixed fields.
     */
    @Override
    protected int getHeaderSize() {
        return super.getHeaderSize() + 70; // 70 bytes of fixed fields
    }

    @Override
    public void read(DataReader dataReader) {

        super.read(dataReader);

        this.version = dataReader.readShort();
        this.revision = dataReader.readShort();
        this.vendor = dataReader.readInt();
        this.temporalQuality = dataReader.readInt();
        this.spatialQuality = dataReader.readInt();
        this.width = dataReader.readShort();
        this.height = dataReader.readShort();
        this.horizResolution = dataReader.readInt();
        this.vertResolution = dataReader.readInt();
        this.dataSize = dataReader.readInt();
        this.frameCount = dataReader.readShort();
        this.compressorName = new byte[32];

        for (int i = 0; i < 32; ++i) {
            this.compressorName[i] = dataReader.readByte();
        }

        this.depth = dataReader.readShort();
        this.colorTableId = dataReader.readShort();

        // Bytes left after the fixed fields, where extension boxes sit; for a size of header plus
        // 70 plus 30, this is 30.
        long bytesToSkip = this.getSize() - getHeaderSize();

        long posBeforeExtenstions = dataReader.position();

        readChildren(dataReader, boxRegistry);

        // How much readChildren consumed is measured from the reader's position rather than
        // assumed.
        long bytesOfExtensions = dataReader.position() - posBeforeExtenstions;

        bytesToSkip -= bytesOfExtensions;

        // Leaves the reader at the end of the box; in the example above, if the children took 22
        // bytes, 8 are skipped here.
        dataReader.skip(bytesToSkip);
    }

    @Override
    protected void writeFields(DataWriter dataWriter) {

        // The order must match read exactly, since the fields carry no tags and are told apart
        // only by position.
        dataWriter.writeShort(this.version);
        dataWriter.writeShort(this.revision);
        dataWriter.writeInt(this.vendor);
        dataWriter.writeInt(this.temporalQuality);
        dataWriter.writeInt(this.spatialQuality);
        dataWriter.writeShort(this.width);
        dataWriter.writeShort(this.height);
        dataWriter.writeInt(this.horizResolution);
        dataWriter.writeInt(this.vertResolution);
        dataWriter.writeInt(this.dataSize);
        dataWriter.writeShort(this.frameCount);

        for (int i = 0; i < 32; ++i) {
            dataWriter.writeByte(this.compressorName[i]);
        }

        dataWriter.writeShort(this.depth);
        dataWriter.writeShort(this.colorTableId);
    }
}
