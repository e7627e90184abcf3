/*
 * Models the movie header box: creation and modification times, timescale, duration, rate, volume,
 * a nine-value matrix and the next track ID, read and written in that order after the full-box
 * header that the superclass handles. The box's version picks the width of the times and duration:
 * version 1 stores them in 64 bits, and any other version stores them in 32 bits. Reserved and
 * predefined fields are skipped on read and written as zeros, so their contents are lost in a
 * round trip. The setters change only the fields and never touch the box size.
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
import de.lanteno.media.isom.annotations.Span;
import de.lanteno.media.isom.annotations.Width2;

import java.io.IOException;

/**
 * Movie Header Box
 */
public class MVHD extends FullBox {

    public static final FourCC TYPE = FourCC.of("mvhd");

    private long creationTime;
    private long modificationTime;
    private int timescale;
    private long duration;
    private int rate;
    private short volume;
    private int[] matrix;
    private int nextTrackId;

    public MVHD(MovieFile movieFile) {
        super(movieFile, TYPE);

        // The body is 96 bytes for version 0 (four 4-byte time fields plus 80) and 108 bytes for
        // version 1 (8+8+4+8 = 28 plus 80). The 80 covers rate 4, volume 2, reserved 2+8, matrix
        // 36, predefined 24 and next track ID 4.
        int size = getVersion() == 0 ? 16 : 28;
        size += 80;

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
    public int getTimescale() {
        return timescale;
    }

    public void setTimescale(int timescale) {
        this.timescale = timescale;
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
    @Span(start = 16, end = 16)
    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    @BoxField
    @Span(start = 8, end = 8)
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
    public int getNextTrackId() {
        return nextTrackId;
    }

    public void setNextTrackId(int nextTrackId) {
        this.nextTrackId = nextTrackId;
    }

    @Override
    public void read(ByteReader reader) {

        super.read(reader);

        if (getVersion() == 1) {
            creationTime = reader.readLong();
            modificationTime = reader.readLong();
            timescale = reader.readInt();
            duration = reader.readLong();
        } else {
            // Version 0 reads its 32-bit times and duration as unsigned, so a stored 0xFFFFFFFF
            // becomes 4294967295 rather than -1.
            creationTime = UnsignedInts.toLong(reader.readInt());
            modificationTime = UnsignedInts.toLong(reader.readInt());
            timescale = reader.readInt();
            duration = UnsignedInts.toLong(reader.readInt());
        }

        rate = reader.readInt();
        volume = reader.readShort();
        // Skips the reserved 16 bits after volume. The loops below skip two reserved ints and,
        // after the matrix, six predefined ints, which keeps nextTrackId at its correct position.
        reader.readShort();

        for (int i = 0; i < 2; i++) {
            reader.readInt();
        }

        this.matrix = new int[9];
        for (int i = 0; i < 9; i++) {
            matrix[i] = reader.readInt();
        }

        for (int i = 0; i < 6; i++) {
            reader.readInt();
        }

        nextTrackId = reader.readInt();
    }

    @Override
    public void write(ByteWriter writer) throws IOException {

        super.write(writer);

        if (getVersion() == 1) {
            writer.writeLong(creationTime);
            writer.writeLong(modificationTime);
            writer.writeInt(timescale);
            writer.writeLong(duration);
        } else {
            // Version 0 keeps only the low 32 bits of each long, which are the same bits the
            // unsigned read produced.
            writer.writeInt((int) creationTime);
            writer.writeInt((int) modificationTime);
            writer.writeInt(timescale);
            writer.writeInt((int) duration);
        }

        writer.writeInt(rate);
        writer.writeShort(volume);
        writer.writeShort((short) 0);

        for (int i = 0; i < 2; i++) {
            writer.writeInt(0);
        }

        // Needs a matrix of at least nine values, and a new box has none until setMatrix or read
        // supplies one.
        for (int i = 0; i < 9; i++) {
            writer.writeInt(matrix[i]);
        }

        for (int i = 0; i < 6; i++) {
            writer.writeInt(0);
        }

        writer.writeInt(nextTrackId);
    }
}
