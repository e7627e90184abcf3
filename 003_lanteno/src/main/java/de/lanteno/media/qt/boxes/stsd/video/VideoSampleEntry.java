/*
 * Models a video sample description: a fixed 70-byte block of 16- and 32-bit fields, including a
 * 32-byte compressor name, followed by child boxes. applyHeader reads the fields from a BoxReader
 * in the same order writeContent emits them. It then passes the rest of the box to readChildren
 * with a registry that maps child types to AVCC and COLR, and finally skips to the end of the box.
 * The constructor and headerSize both add the 70 bytes to the inherited header, so a new entry
 * starts with a size that already covers the fixed fields.
 */
package de.lanteno.media.qt.boxes.stsd.video;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Bytes;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Exposed;
import de.lanteno.media.isom.annotations.Width3;
import de.lanteno.media.isom.boxes.stsd.SampleEntry;
import de.lanteno.media.qt.boxes.stsd.video.ext.AVCC;
import de.lanteno.media.qt.boxes.stsd.video.ext.COLR;

public class VideoSampleEntry extends SampleEntry
{
    private short version;
    private short revision;
    private int vendor;
    private int temporalQuality;
    private int spatialQuality;
    private short width;
    private short height;
    private int horizontalResolution;
    private int verticalResolution;
    private int dataSize;
    private short frameCount;
    /**
     * Kept at 32 bytes: the read and write loops index exactly 32 entries, and
     * setCompressorNameBytes rejects any other length.
     */
    private byte[] compressorName = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private short depth;
    private short colorTableId;


    /**
     * Shared by all instances and filled once at class load. applyHeader passes it to readChildren
     * to choose the class for each child box type.
     */
    private static Box.Registry boxRegistry = new Box.Registry();
    static
    {
        boxRegistry.register(AVCC.class);
        boxRegistry.register(COLR.class);
    }


    /**
     * The 70 is the sum of the fixed fields (2+2+4+4+4+2+2+4+4+4+2+32+2+2), the same bytes
     * writeContent emits.
     */
    public VideoSampleEntry(IsomFile parentIsomFile, BoxType type)
    {
        super(parentIsomFile, type);
        setSize(super.headerSize() + 70);
    }

    @MethodMarker
    @Width3(bits = 16)
    public short getVersion()
    {
        return version;
    }

    public void setVersion(short version)
    {
        this.version = version;
    }

    @MethodMarker
    @Width3(bits = 16)
    public short getRevision()
    {
        return revision;
    }

    public void setRevision(short revision)
    {
        this.revision = revision;
    }

    @MethodMarker
    @Width3(bits = 32)
    public int getVendor()
    {
        return vendor;
    }

    public void setVendor(int vendor)
    {
        this.vendor = vendor;
    }

    @MethodMarker
    @Width3(bits = 32)
    public int getTemporalQuality()
    {
        return temporalQuality;
    }

    public void setTemporalQuality(int temporalQuality)
    {
        this.temporalQuality = temporalQuality;
    }

    @MethodMarker
    @Width3(bits = 32)
    public int getSpatialQuality()
    {
        return spatialQuality;
    }

    public void setSpatialQuality(int spatialQuality)
    {
        this.spatialQuality = spatialQuality;
    }

    @MethodMarker
    @Width3(bits = 16)
    public short getWidth()
    {
        return width;
    }

    public void setWidth(short width)
    {
        this.width = width;
    }

    @MethodMarker
    @Width3(bits = 16)
    public short getHeight()
    {
        return height;
    }

    public void setHeight(short height)
    {
        this.height = height;
    }

    @MethodMarker
    @Width3(bits = 32)
    public int getHorizontalResolution()
    {
        return horizontalResolution;
    }

    public void setHorizontalResolution(int horizontalResolution)
    {
        this.horizontalResolution = horizontalResolution;
    }

    @MethodMarker
    @Width3(bits = 32)
    public int getVerticalResolution()
    {
        return verticalResolution;
    }

    public void setVerticalResolution(int verticalResolution)
    {
        this.verticalResolution = verticalResolution;
    }

    @MethodMarker
    @Width3(bits = 32)
    public int getDataSize()
    {
        return dataSize;
    }

    public void setDataSize(int dataSize)
    {
        this.dataSize = dataSize;
    }

    @MethodMarker
    @Width3(bits = 16)
    public short getFrameCount()
    {
        return frameCount;
    }

    public void setFrameCount(short frameCount)
    {
        this.frameCount = frameCount;
    }

    /**
     * Returns the stored array itself, so changes to it go straight into the next write.
     */
    @MethodMarker
    @Exposed
    public byte[] getCompressorNameBytes()
    {
        return compressorName;
    }

    /**
     * Keeps the caller's array without copying. Null or any length other than 32 fails with
     * IllegalArgumentException.
     */
    public void setCompressorNameBytes(byte[] compressorNameBytes)
    {
        Preconditions.checkArgument(compressorNameBytes != null && compressorNameBytes.length == 32);
        this.compressorName = compressorNameBytes;
    }

    /**
     * Builds a length byte, then the UTF-8 bytes, then zero padding. For "abc" that is {3, 'a',
     * 'b', 'c'} plus 28 zeros, and 1+3+28 = 32. The limit of 31 counts UTF-8 bytes, not
     * characters, because one byte holds the length.
     */
    public void setCompressorName(String compressorName)
    {
        Preconditions.checkArgument(compressorName != null);
        byte[] bytes = compressorName.getBytes(Charsets.UTF_8);
        if (bytes.length > 31)
        {
            throw new IllegalArgumentException("max compressor name length exceeded");
        }
        setCompressorNameBytes(Bytes.concat(new byte[][] {{(byte) bytes.length}, bytes, new byte[31 - bytes.length]}));
    }

    @MethodMarker
    @Width3(bits = 16)
    public short getDepth()
    {
        return depth;
    }

    public void setDepth(short depth)
    {
        this.depth = depth;
    }

    @MethodMarker
    @Width3(bits = 16)
    public short getColorTableId()
    {
        return colorTableId;
    }

    public void setColorTableId(short colorTableId)
    {
        this.colorTableId = colorTableId;
    }

    /**
     * Counts the 70 fixed bytes as header, so totalSize() - headerSize() in applyHeader is the
     * space left for child boxes.
     */
    @Override
    protected int headerSize()
    {
        return super.headerSize() + 70;
    }

    @Override
    public void applyHeader(BoxReader boxReader)
    {
        // The parent class's parsing runs first, because the fields below are read strictly in
        // stream order.
        super.applyHeader(boxReader);

        this.version = boxReader.readShort();
        this.revision = boxReader.readShort();
        this.vendor = boxReader.readInt();
        this.temporalQuality = boxReader.readInt();
        this.spatialQuality = boxReader.readInt();
        this.width = boxReader.readShort();
        this.height = boxReader.readShort();
        this.horizontalResolution = boxReader.readInt();
        this.verticalResolution = boxReader.readInt();
        this.dataSize = boxReader.readInt();
        this.frameCount = boxReader.readShort();

        // A fresh array replaces the current one, so an array handed in earlier through
        // setCompressorNameBytes is not overwritten.
        compressorName = new byte[32];
        for (int i = 0; i < 32; i++)
        {
            compressorName[i] = boxReader.readByte();
        }
        this.depth = boxReader.readShort();
        this.colorTableId = boxReader.readShort();

        long remaining = totalSize() - headerSize();
        long start = boxReader.position();
        readChildren(boxReader, boxRegistry);
        // The count of bytes readChildren consumed is taken from the change in position. Skipping
        // remaining - read ends the reader at the box end; for example, with remaining 40 and read
        // 35, the skip is 5.
        long read = boxReader.position() - start;

        // make sure no bytes are missed
        boxReader.skip(remaining - read);
    }

    /**
     * Must match applyHeader's order and the 70 used for the size; a change to one of the three
     * needs the same change in the other two.
     */
    @Override
    protected void writeContent(BoxWriter boxWriter)
    {
        boxWriter.writeShort(version);
        boxWriter.writeShort(revision);
        boxWriter.writeInt(vendor);
        boxWriter.writeInt(temporalQuality);
        boxWriter.writeInt(spatialQuality);
        boxWriter.writeShort(width);
        boxWriter.writeShort(height);
        boxWriter.writeInt(horizontalResolution);
        boxWriter.writeInt(verticalResolution);
        boxWriter.writeInt(dataSize);
        boxWriter.writeShort(frameCount);
        for (int i = 0; i < 32; i++)
        {
            boxWriter.writeByte(compressorName[i]);
        }
        boxWriter.writeShort(depth);
        boxWriter.writeShort(colorTableId);
    }
}
