package de.lanteno.media.isom.boxes;

import com.google.common.primitives.UnsignedInts;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.attr.Bits;
import de.lanteno.media.isom.annotations.Width2;
import de.lanteno.media.isom.annotations.Width3;

import java.io.IOException;

/**
 * 	ISO/IEC 14496-12 8.4.2
 * 
 */
public class MDHD extends FullBox {
	
	public static final FourCC TYPE = FourCC.of("mdhd");
	
	private long creationTime;
	private long modificationTime;
	private int timescale;
	private long duration;
	private short language;
	
	
	/**
	 * Creates an empty MDHD box instance.
	 *
	 * @param movieFile
	 */
	public MDHD(MovieFile movieFile) {
		super(movieFile, TYPE);
		// The size follows the version set at construction. Version 0 uses 4+4+4+4 = 16 bytes for
		// the times, timescale and duration, and version 1 uses 8+8+4+8 = 28. Both add 4 bytes for
		// language and pre_defined.
		setSize(headerSize() + (getVersion() == 0 ? 16 : 28) + 4);
	}

	/**
	 * @return the creationTime
	 */
	@BoxField @Width2
	public long getCreationTime() {
		return creationTime;
	}

	/**
	 * @param creationTime the creationTime to set
	 */
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	/**
	 * @return the modificationTime
	 */
	@BoxField @Width2
	public long getModificationTime() {
		return modificationTime;
	}

	/**
	 * @param modificationTime the modificationTime to set
	 */
	public void setModificationTime(long modificationTime) {
		this.modificationTime = modificationTime;
	}

	/**
	 * @return the timescale
	 */
	@BoxField @Bits(bits = 32)
	public int getTimescale() {
		return timescale;
	}

	/**
	 * @param timescale the timescale to set
	 */
	public void setTimescale(int timescale) {
		this.timescale = timescale;
	}

	/**
	 * @return the duration
	 */
	@BoxField @Bits(bitsV0 = 32, bitsV1 = 64)
	public long getDuration() {
		return duration;
	}

	/**
	 * @param duration the duration to set
	 */
	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * @return the language
	 */
	@BoxField @Width3(intSize = 16)
	public short getLanguage() {
		return language;
	}

	/**
	 * @param language the language to set
	 */
	public void setLanguage(short language) {
		this.language = language;
	}

	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.FullBox#read(de.lanteno.media.isom.ByteReader)
	 */
	@Override
	public void read(ByteReader reader) {
		super.read(reader);
		// Version 1 widens the times and duration to 64 bits, while the timescale stays 32 bits in
		// both versions.
		if (getVersion() == 1) {
			this.creationTime = reader.readLong();
			this.modificationTime = reader.readLong();
			this.timescale = reader.readInt();
			this.duration = reader.readLong();
		} else {
			// Version 0 fields are read as unsigned so large values stay positive.
			this.creationTime = UnsignedInts.toLong(reader.readInt());
			this.modificationTime = UnsignedInts.toLong(reader.readInt());
			this.timescale = reader.readInt();
			this.duration = UnsignedInts.toLong(reader.readInt());
		}
		// Clearing the top padding bit leaves the 15-bit language field.
		this.language = (short) (reader.readShort() & 0x7FFF); // 1-bit padding
		reader.readShort(); // pre_defined (zero) 2 bytes
	}

	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.FullBox#write(de.lanteno.media.isom.ByteWriter)
	 */
	@Override
	public void write(ByteWriter writer) throws IOException {
		super.write(writer);
		if (getVersion() == 1) {
			writer.writeLong(creationTime);
			writer.writeLong(modificationTime);
			writer.writeInt(timescale);
			writer.writeLong(duration);
		} else {
			// Version 0 writes only the low 32 bits.
			writer.writeInt((int) creationTime);
			writer.writeInt((int) modificationTime);
			writer.writeInt(timescale);
			writer.writeInt((int) duration);
		}
		// The padding bit is always written as zero.
		writer.writeShort((short) (language & 0x7FFF)); // 1-bit padding
		writer.writeShort((short) 0); // pre_defined (zero) 2 bytes
	}
}
