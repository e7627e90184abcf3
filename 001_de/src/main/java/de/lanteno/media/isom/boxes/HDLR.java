/*
 * Full box holding a handler type and a name stored as raw bytes. read skips a 4-byte field, takes
 * the handler type, skips 12 reserved bytes and treats every byte left in the box as the name.
 * write puts a four-character code, chosen by handler type, into the first field, then follows the
 * same layout.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.content.ByteUnit;
import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.annotations.Raw;
import de.lanteno.media.isom.attr.Bits;

import java.io.IOException;

/**
 * ISO/IEC 14496-12 8.4.3
 * 
 */
public class HDLR extends FullBox {
	
	public static final FourCC TYPE = FourCC.of("hdlr");
	
	private int handlerType;
	private byte[] name = {0};
	
	
	/**
	 * Creates an empty HDLR box instance.
	 *
	 * @param movieFile
	 */
	public HDLR(MovieFile movieFile) {
		super(movieFile, TYPE);
		// 20 fixed payload bytes (4 + 4 + 12) plus the single zero byte of the default name.
		setSize(headerSize() + 21);
	}

	/**
	 * @return the handlerType
	 */
	@BoxField @Bits(bits = 32)
	public int getHandlerType() {
		return handlerType;
	}
	
	/**
	 * @param handlerType the handlerType to set
	 */
	public void setHandlerType(int handlerType) {
		this.handlerType = handlerType;
	}

	/**
	 * @return the name
	 */
	@BoxField @Raw
	public byte[] getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(byte[] name) {
		this.name = name;
		// Size follows the name length; a 5-byte name gives headerSize() + 25.
		setSize(headerSize() + 20 + name.length);
	}

	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.FullBox#read(de.lanteno.media.isom.ByteReader)
	 */
	@Override
	public void read(ByteReader reader) {
		super.read(reader);
		reader.readInt(); // pre_defined == 0
		this.handlerType = reader.readInt();
		for (int i = 0; i < 3; i++) {
			reader.readInt(); // reserved[3]
		}
		// The name has no length field, so its length is whatever the box size leaves after the 20
		// fixed bytes. A negative result means the declared size is too small.
		long nameSize = getSize() - (headerSize() + 20);
		if (nameSize < 0 || nameSize > Integer.MAX_VALUE) {
			throw new IllegalStateException("Invalid hdlr name length: " + nameSize);
		}
		int nameLen = (int) nameSize;
		this.name = new byte[nameLen];
		for (int i = 0; i < nameLen; i++) {
			this.name[i] = reader.readByte();
		}
	}

	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.FullBox#write(de.lanteno.media.isom.ByteWriter)
	 */
	@Override
	public void write(ByteWriter writer) throws IOException {
		super.write(writer);
		// Video and sound handlers get the mhlr code, and every other handler type gets dhlr; read
		// discards this field.
		if (this.handlerType == HandlerTypes.VIDEO || this.handlerType == HandlerTypes.SOUND) {
			writer.writeInt(BoxReader.fromFourCC("mhlr"));
		} else {
			writer.writeInt(BoxReader.fromFourCC("dhlr"));
		}
		writer.writeInt(handlerType);
		for (int i = 0; i < 3; i++) {
			writer.writeInt(0); // reserved[3]
		}
		for (int i = 0; i < name.length; i++) {
			writer.writeByte(name[i]);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String.format("['%s', size=%d (%s), version=%d, flags=0x%s, handlerType=%d, name=%s]", getType(), getSize(), ByteUnit.of(getSize()).format(getSize(), 2), getVersion(), Integer.toHexString(getFlags()), handlerType, name);
	}
}
