/*
 * Models the track header box: creation and modification times, track ID, duration, layer,
 * alternate group, volume, a nine-value matrix, width and height, read and written in that order
 * after the full-box header. Version 1 stores the times and duration in 64 bits, and any other
 * version stores them in 32 bits read as unsigned. Reserved fields are skipped on read and written
 * as zeros: one int after the track ID, two ints after the duration and a short after the volume.
 * The setters change only the fields, not the box size.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.primitives.UnsignedInts;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.attr.Bits;
import de.lanteno.media.isom.annotations.Width2;

import java.io.IOException;

/**
 * Track Header Box
 */
public class TKHD extends FullBox {

    public static final FourCC TYPE = FourCC.of("tkhd");

    private long creationTime;
    private long modificationTime;
    private int trackId;
    private long duration;
    private short layer;
    private short alternateGroup;
    private short volume;
    private int[] matrix;
    private int width;
    private int height;

    public TKHD(MovieFile movieFile) {
        super(movieFile, TYPE);

        // Version 0 has a 20-byte prefix (times 4+4, track ID 4, reserved 4, duration 4), and
        // version 1 has a 32-byte prefix (8+8+4+4+8). The 60 covers two reserved ints (8), four
        // shorts (8), the matrix (36), width (4) and height (4), for 80 or 92 bytes in all.
        int size = getVersion() == 0 ? 20 : 32;
        size += 60;

        setSize(headerSize() + size);
    }

    @BoxField
    @Width2
    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    @BoxField
    @Width2
    public long getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
    }

    @BoxField
    @Bits(bits = 32)
    public int getTrackId() {
        return trackId;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    @BoxField
    @Bits(bitsV0 = 32, bitsV1 = 64)
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @BoxField
    @Bits(bits = 16)
    public short getLayer() {
        return layer;
    }

    public void setLayer(short layer) {
        this.layer = layer;
    }

    @BoxField
    @Bits(bits = 16)
    public short getAlternateGroup() {
        return alternateGroup;
    }

    public void setAlternateGroup(short alternateGroup) {
        this.alternateGroup = alternateGroup;
    }

    @BoxField
    @Bits(bits = 16)
    public short getVolume() {
        return volume;
    }

    public void setVolume(short volume) {
        this.volume = volume;
    }

    @BoxField
    @Bits(bits = 32)
    public int[] getMatrix() {
        return matrix;
    }

    public void setMatrix(int[] matrix) {
        this.matrix = matrix;
    }

    @BoxField
    @Bits(bits = 32)
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @BoxField
    @Bits(bits = 32)
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void read(ByteReader reader) {

        super.read(reader);

        if (getVersion() == 1) {
            creationTime = reader.readLong();
            modificationTime = reader.readLong();
            trackId = reader.readInt();
            // Skips the reserved int between the track ID and the duration; without this step, the
            // duration would be read from the reserved bytes.
            reader.readInt();
            duration = reader.readLong();
        } else {
            // Unsigned reads keep 32-bit values above Integer.MAX_VALUE positive in the long
            // fields.
            creationTime = UnsignedInts.toLong(reader.readInt());
            modificationTime = UnsignedInts.toLong(reader.readInt());
            trackId = reader.readInt();
            reader.readInt();
            duration = UnsignedInts.toLong(reader.readInt());
        }

        for (int i = 0; i < 2; i++) {
            reader.readInt();
        }

        layer = reader.readShort();
        alternateGroup = reader.readShort();
        volume = reader.readShort();
        reader.readShort();

        matrix = new int[9];

        for (int i = 0; i < 9; i++) {
            matrix[i] = reader.readInt();
        }

        width = reader.readInt();
        height = reader.readInt();
    }

    @Override
    public void write(ByteWriter writer) throws IOException {

        super.write(writer);

        if (getVersion() == 1) {
            writer.writeLong(creationTime);
            writer.writeLong(modificationTime);
            writer.writeInt(trackId);
            writer.writeInt(0);
            writer.writeLong(duration);
        } else {
            // The casts keep the low 32 bits, which are the same bits the unsigned read produced,
            // so a version 0 box round-trips.
            writer.writeInt((int) creationTime);
            writer.writeInt((int) modificationTime);
            writer.writeInt(trackId);
            writer.writeInt(0);
            writer.writeInt((int) duration);
        }

        for (int i = 0; i < 2; i++) {
            writer.writeInt(0);
        }

        writer.writeShort(layer);
        writer.writeShort(alternateGroup);
        writer.writeShort(volume);
        writer.writeShort((short) 0);

        // Write needs at least nine matrix values, and a new box has no matrix until setMatrix or
        // read provides one.
        for (int i = 0; i < 9; i++) {
            writer.writeInt(matrix[i]);
        }

        writer.writeInt(width);
        writer.writeInt(height);
    }
}
