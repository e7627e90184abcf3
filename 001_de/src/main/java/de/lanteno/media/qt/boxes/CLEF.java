/*
 * Represents a full box holding two 32-bit values, width and height, right after the full-box
 * header. The constructor fixes the size at header plus eight bytes, so the setters change only
 * values. read() and write() use the same order, so a written box reads back into the same fields.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.attr.Bits;

import java.io.IOException;

public class CLEF extends FullBox {

	public static final FourCC TYPE = FourCC.of("clef");

	private int width;
	private int height;

	public CLEF(MovieFile movie) {
		super(movie, TYPE);
		// Eight bytes: two 4-byte ints, width and height.
		setSize(headerSize() + (4 * 2));
	}

	/**
	 * @return the width
	 */
	@BoxField
	@Bits(32)
	public int getWidth() {
		return width;
	}

	/**
	 * @param width
	 *            the width to set
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * @return the height
	 */
	@BoxField
	@Bits(32)
	public int getHeight() {
		return height;
	}

	/**
	 * @param height
	 *            the height to set
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public void read(ByteReader reader) {
		super.read(reader);

		width = reader.readInt();
		height = reader.readInt();
	}

	@Override
	public void write(ByteWriter writer) throws IOException {
		super.write(writer);

		writer.writeInt(width);
		writer.writeInt(height);
	}

}
