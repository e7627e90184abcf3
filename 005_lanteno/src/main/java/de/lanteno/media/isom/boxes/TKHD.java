/*
 * Models a track header box. parseFields reads the times, track id and duration, whose widths
 * depend on the version. It then reads reserved words, layer, alternate group, volume, a
 * nine-entry matrix, width and height. writeFields writes the same layout with the reserved fields
 * zeroed. Version 0 stores creation time, modification time and duration in 32 bits and version 1
 * in 64 bits, while the track id and the reserved word after it stay 32 bits. The constructor
 * sizes the box from the version so the size matches that layout.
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
import de.lanteno.media.isom.annotation.Unsigned32;

public class TKHD extends FullBox {
	public static final BoxType TYPE = BoxType.of("tkhd");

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

	public TKHD(BoxHeader header) {
		super(header, TYPE);
		// Version 0 has five 4-byte fields (20 bytes), and version 1 widens three of them to 8
		// bytes (8+8+4+4+8 = 32). The 60 covers reserved 8, then layer, alternate group, volume
		// and reserved at 2 each, matrix 36, width 4 and height 4.
		setSize(headerSize() + (getVersion() == 0 ? 4*5 : 4*8) + 60);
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
	public int getTrackId() {
		return trackId;
	}
	
	public void setTrackId(int trackId) {
		this.trackId = trackId;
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
	@FixedBits(bits = 16)
	public short getLayer() {
		return layer;
	}
	
	public void setLayer(short layer) {
		this.layer = layer;
	}
	
	@BoxField
	@FixedBits(bits = 16)
	public short getAlternateGroup() {
		return alternateGroup;
	}
	
	public void setAlternateGroup(short alternateGroup) {
		this.alternateGroup = alternateGroup;
	}

	@BoxField
	@FixedBits(bits = 16)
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
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	@BoxField
	@FixedBits(bits = 32)
	public int getHeight() {
		return height;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public void parseFields(DataReader in) {
	    super.parseFields(in);
	    if (getVersion() == 1) {
	        creationTime = in.readLong();
	        modificationTime = in.readLong();
	        trackId = in.readInt();
	        in.readInt(); // reserved
	        duration = in.readLong();
	    } else {
	        // Widened as unsigned, so a stored 0xFFFFFFFF reads as 4294967295 rather than -1.
	        creationTime = UnsignedInts.toLong(in.readInt());
	        modificationTime = UnsignedInts.toLong(in.readInt());
	        trackId = in.readInt();
	        in.readInt(); // reserved
	        duration = UnsignedInts.toLong(in.readInt());
	    }
	    for (int i = 0; i < 2; i++) {
            in.readInt(); // reserved
        }
	    layer = in.readShort();
	    alternateGroup = in.readShort();
	    volume = in.readShort();
	    in.readShort(); // reserved
	    matrix = new int[9];
	    for (int i = 0; i < 9; i++) {
            matrix[i] = in.readInt();
        }
        width = in.readInt();
        height = in.readInt();
	}
	
	    @Override
	    protected void writeFields(DataWriter out) {
	        if (getVersion() == 1) {
	            out.writeLong(creationTime);
	            out.writeLong(modificationTime);
	            out.writeInt(trackId);
	            out.writeInt(0); // reserved
	            out.writeLong(duration);
	        } else {
	            // The cast keeps the low 32 bits, so any value read through the unsigned widening
	            // writes back as the same bits.
	            out.writeInt((int) creationTime);
	            out.writeInt((int) modificationTime);
	            out.writeInt(trackId);
	            out.writeInt(0); // reserved
	            out.writeInt((int) duration);
	        }
	        for (int i = 0; i < 2; i++) {
	            out.writeInt(0); // reserved
	        }
	        out.writeShort(layer);
	        out.writeShort(alternateGroup);
	        out.writeShort(volume);
	        out.writeShort((short) 0); // reserved
	        // Requires matrix to hold at least nine entries; it stays null until parseFields or
	        // setMatrix has run.
	        for (int i = 0; i < 9; i++) {
	            out.writeInt(matrix[i]);
	        }
	        out.writeInt(width);
	        out.writeInt(height);
	    }
}
