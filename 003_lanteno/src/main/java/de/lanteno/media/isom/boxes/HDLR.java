/*
 * Handler reference box recording a handler type four-character code and a name kept as raw bytes.
 * applyHeader skips the component type and reserved words and accepts the name either
 * length-prefixed or null-terminated. writeContent always writes it length-prefixed and picks the
 * component type from the handler type; toString renders the name as ASCII.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.content.ByteUnit;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxUtils;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Raw;
import de.lanteno.media.isom.annotations.Width3;

import java.nio.charset.StandardCharsets;

/**
 * Handler Reference Box.
 */
public class HDLR extends FullBox {
	public static final BoxType TYPE = BoxType.fromString("hdlr");

	public interface HandlerTypes {
		int VIDEO = BoxUtils.fourCcToInt("vide");
		int SOUND = BoxUtils.fourCcToInt("soun");
		int TIMECODE = BoxUtils.fourCcToInt("tmcd");
		int ALIAS = BoxUtils.fourCcToInt("alis");
		int META = BoxUtils.fourCcToInt("meta");
	}
	
	private int handlerType;
	/**
	 * Defaults to one zero byte, so a fresh box writes a non-empty name.
	 */
	private byte[] name = { 0 };

	public HDLR(IsomFile repository) {
		super(repository, TYPE);
		// 21 covers component type, handler type and three reserved words (20 bytes) plus the
		// length-prefix byte.
		setSize(headerSize() + 21 + name.length);
	}

	@MethodMarker
	@Width3(intSize = 32)
	public int getHandlerType() {
		return handlerType;
	}

	public void setHandlerType(int handlerType) {
		this.handlerType = handlerType;
	}

	@MethodMarker
	@Raw
	public byte[] getName() {
		return name;
	}

	public void setName(byte[] cstring) {
		name = cstring;
		setSize(headerSize() + 21 + name.length);
	}

	@Override
	public void applyHeader(BoxReader reader) {
		super.applyHeader(reader);

		reader.readInt(); // component type
		handlerType = reader.readInt(); // handler type
		for (int i = 0; i < 3; ++i) {
			reader.readInt(); // reserved
		}

		// Bytes left for the name once the first 32 bytes of the box are taken off; zero or less
		// keeps the default name.
		int remainingSize = (int) (totalSize() - 32);
		if (remainingSize > 0) {
			byte first = reader.readByte();
			// The first byte counts as a length prefix only if it equals the remaining bytes minus
			// one; e.g. 6 remaining bytes starting with 5 give a 5-byte name, otherwise the first
			// byte is name data and a trailing terminator follows.
			boolean pascalString = (first == remainingSize - 1);

			// Both forms give remainingSize - 1 name bytes, one byte being either the prefix or
			// the terminator.
			name = new byte[remainingSize - 1];
			if (!pascalString && name.length > 0) {
				name[0] = first;
			}
			for (int i = pascalString ? 0 : 1; i < name.length; ++i) {
				name[i] = reader.readByte();
			}
			if (!pascalString && name.length > 0) {
				reader.readByte(); // null terminator
			}
		}
	}

	@Override
	protected void writeContent(BoxWriter writer) {
		// Sound, video and timecode handlers get component type mhlr, every other handler dhlr.
		if (handlerType == HandlerTypes.SOUND || handlerType == HandlerTypes.VIDEO || handlerType == HandlerTypes.TIMECODE) {
			writer.writeInt(BoxUtils.fourCcToInt("mhlr"));
		} else {
			writer.writeInt(BoxUtils.fourCcToInt("dhlr"));
		}
		writer.writeInt(handlerType);
		for (int i = 0; i < 3; ++i) {
			writer.writeInt(0);
		}
		// The cast keeps only the low 8 bits of the length.
		writer.writeByte((byte) name.length); // pascal-string format
		for (int i = 0; i < name.length; ++i) {
			writer.writeByte(name[i]);
		}
	}

	@Override
	public String toString() {
		return String.format("['%s', size=%d (%s), version=%d, flags=0x%s, handlerType=%d, name=%s]",
			getType(),
			totalSize(),
			ByteUnit.bestFit(totalSize()).format(totalSize(), 2),
			getVersion(),
			Integer.toHexString(getFlags()),
			handlerType,
			new String(name, StandardCharsets.US_ASCII));
	}
}
