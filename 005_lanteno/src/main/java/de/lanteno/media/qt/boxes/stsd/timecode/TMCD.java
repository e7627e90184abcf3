/*
 * Models a timecode sample entry. After the inherited sample-entry fields, its body holds a
 * reserved 32-bit word, flags, time scale, frame duration, a one-byte frame count and a trailing
 * reserved byte. read and writeFields handle these in the same order, and the constructor sets the
 * size so both agree on an 18-byte body.
 */
package de.lanteno.media.qt.boxes.stsd.timecode;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.annotation.FixedBits;
import de.lanteno.media.isom.boxes.stsd.SampleEntry;

public class TMCD extends SampleEntry {

    public static final BoxType TYPE = BoxType.fromString("tmcd");

    private int flags;

    private int timeScale;

    private int frameDuration;

    /**
     * Held as a signed Java byte, so counts above 127 read back as negative values.
     */
    private byte numFrames;

    public TMCD(final BoxHeader boxHeader) {

        super(boxHeader, TYPE);

        // 18 body bytes are four 4-byte ints, the frame count byte and the closing reserved byte,
        // matching exactly what writeFields emits.
        this.setSize(super.getHeaderSize() + 18);
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getFlags() {
        return this.flags;
    }

    public void setFlags(final int flags) {
        this.flags = flags;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getTimeScale() {
        return this.timeScale;
    }

    public void setTimeScale(final int timeScale) {
        this.timeScale = timeScale;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getFrameDuration() {
        return this.frameDuration;
    }

    public void setFrameDuration(final int frameDuration) {
        this.frameDuration = frameDuration;
    }

    @BoxField
    @FixedBits(bits = 8)
    public byte getNumFrames() {
        return this.numFrames;
    }

    public void setNumFrames(final byte numFrames) {
        this.numFrames = numFrames;
    }

    @Override
    public void read(DataReader dataReader) {

        super.read(dataReader);

        dataReader.readInt(); // reserved

        this.flags = dataReader.readInt();

        this.timeScale = dataReader.readInt();

        this.frameDuration = dataReader.readInt();

        this.numFrames = dataReader.readByte();

        // Only 17 body bytes are consumed above. For the default size of header plus 18, this
        // skips just the trailing reserved byte; any extra bytes in a larger box are skipped too.
        dataReader.skip(this.getSize() - (getHeaderSize() + /* 4 + 4 + 4 + 4 + 1 bytes */17));
    }

    @Override
    protected void writeFields(DataWriter dataWriter) {

        dataWriter.writeInt(0); // reserved

        dataWriter.writeInt(this.flags);

        dataWriter.writeInt(this.timeScale);

        dataWriter.writeInt(this.frameDuration);

        dataWriter.writeByte(this.numFrames);

        dataWriter.writeByte((byte) 0); // reserved
    }
}
