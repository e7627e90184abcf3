/*
 * Models a movie header box. parseFields reads the times and duration, whose widths depend on the
 * version. It then reads a fixed 80-byte tail: rate, volume, reserved words, a nine-entry matrix,
 * pre-defined words and the next track id. writeFields writes the same layout back with the
 * reserved and pre-defined words zeroed. Version 0 stores creation time, modification time and
 * duration in 32 bits and version 1 stores them in 64 bits, while timescale stays 32 bits in both.
 * The constructor sizes the box from the version so the size matches what writeFields emits.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.primitives.UnsignedInts;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.annotation.FixedBits;
import de.lanteno.media.isom.annotation.BitRange;
import de.lanteno.media.isom.annotation.Unsigned32;

public class MVHD extends FullBox {
	public static final BoxType TYPE = BoxType.of("mvhd");
	
	private long creationTime;
	private long modificationTime;
	private int timescale;
	private long duration;
	private int rate;
	private short volume;
	private int[] matrix;
	private int nextTrackId;
	
	public MVHD(BoxHeader header) {
		super(header, TYPE);
		// Version 0 has four 4-byte fields (16 bytes), and version 1 widens three of them to 8
		// bytes (8+8+4+8 = 28). The 80 covers rate 4, volume 2, reserved 2+8, matrix 36,
		// pre-defined 24 and next track id 4.
		setSize(headerSize() + (getVersion() == 0 ? 4*4 : 4*7) + 80);
	}
	
	@BoxField
	@Unsigned32
	public long getCreationTime() {
		return creationTime;
	}
	
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
	
	@BoxField
	@Unsigned32
	public long getModificationTime() {
		return modificationTime;
	}
	
	public void setModificationTime(long modificationTime) {
		this.modificationTime = modificationTime;
	}
	
	@BoxField
	@FixedBits(bits = 32)
	public int getTimescale() {
		return timescale;
	}
	
	public void setTimescale(int timescale) {
		this.timescale = timescale;
	}
	
	@BoxField
	@FixedBits(version0Bits = 32, version1Bits = 64)
	public long getDuration() {
		return duration;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}

	@BoxField
	@BitRange(integerBits = 16, fractionBits = 16)
	public int getRate() {
		return rate;
	}
	
	public void setRate(int rate) {
		this.rate = rate;
	}

	@BoxField
	@BitRange(integerBits = 8, fractionBits = 8)
	public short getVolume() {
		return volume;
	}
	
	public void setVolume(short volume) {
		this.volume = volume;
	}
	
	@BoxField
	@FixedBits(bits = 32)
	public int[] getMatrix() {
		return matrix;
	}
	
	public void setMatrix(int[] matrix) {
		this.matrix = matrix;
	}
	
	@BoxField
	@FixedBits(bits = 32)
	public int getNextTrackId() {
		return nextTrackId;
	}

	public void setNextTrackId(int nextTrackId) {
		this.nextTrackId = nextTrackId;
	}

	@Override
	public void parseFields(DataReader in) {
	    super.parseFields(in);
	    if (getVersion() == 1) {
	        creationTime = in.readLong();
	        modificationTime = in.readLong();
	        timescale = in.readInt();
	        duration = in.readLong();
	    } else {
	        // Version 0 values are widened as unsigned, so a stored 0xFFFFFFFF becomes 4294967295
	        // rather than -1.
	        creationTime = UnsignedInts.toLong(in.readInt());
	        modificationTime = UnsignedInts.toLong(in.readInt());
	        timescale = in.readInt();
	        duration = UnsignedInts.toLong(in.readInt());
	    }
	    rate = in.readInt();
	    volume = in.readShort();
	    in.readShort(); // reserved
	    for (int i = 0; i < 2; i++) { // reserved
	        in.readInt();
	    }
	    matrix = new int[9];
	    for (int i = 0; i < 9; i++) {
	        matrix[i] = in.readInt();
	    }
	    for (int i = 0; i < 6; i++) { // pre-defined
	        in.readInt();
	    }
	    nextTrackId = in.readInt();
	}

    @Override
    protected void writeFields(DataWriter out) {
        if (getVersion() == 1) {
            out.writeLong(creationTime);
            out.writeLong(modificationTime);
            out.writeInt(timescale);
            out.writeLong(duration);
        } else {
            // The cast keeps the low 32 bits, so any value read through the unsigned widening
            // above writes back as the same bits.
            out.writeInt((int) creationTime);
            out.writeInt((int) modificationTime);
            out.writeInt(timescale);
            out.writeInt((int) duration);
        }
        out.writeInt(rate);
        out.writeShort(volume);
        out.writeShort((short) 0); // reserved
        for (int i = 0; i < 2; i++) { // reserved
            out.writeInt(0);
        }
        // Requires matrix to hold at least nine entries; it stays null until parseFields or
        // setMatrix has run.
        for (int i = 0; i < 9; i++) {
            out.writeInt(matrix[i]);
        }
        for (int i = 0; i < 6; i++) { // pre-defined
            out.writeInt(0);
        }
        out.writeInt(nextTrackId);
    }
}
