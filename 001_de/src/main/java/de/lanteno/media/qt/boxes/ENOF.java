/*
 * Represents a full box holding a pair of 32-bit values, encoded width and height, after the
 * full-box header. The size is fixed at construction to header plus eight bytes for the two ints,
 * so the setters alter only the values. read() and write() share the same order, width then
 * height.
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

public class ENOF extends FullBox {

	public static final FourCC TYPE = FourCC.of("enof");

	private int encodedWidth;
	private int encodedHeight;

	public ENOF(MovieFile movie) {
		super(movie, TYPE);
		setSize(headerSize() + (4 * 2));
	}

	/**
	 * @return the encodedWidth
	 */
	@BoxField
	@Bits(32)
	public int getEncodedWidth() {
		return encodedWidth;
	}

	/**
	 * @param encodedWidth
	 *            the encodedWidth to set
	 */
	public void setEncodedWidth(int encodedWidth) {
		this.encodedWidth = encodedWidth;
	}

	/**
	 * @return the encodedHeight
	 */
	@BoxField
	@Bits(32)
	public int getEncodedHeight() {
		return encodedHeight;
	}

	/**
	 * @param encodedHeight
	 *            the encodedHeight to set
	 */
	public void setEncodedHeight(int encodedHeight) {
		this.encodedHeight = encodedHeight;
	}

	@Override
	public void read(ByteReader reader) {
		super.read(reader);

		// Must stay in the same order as write(), or width and height would swap on a round trip.
		encodedWidth = reader.readInt();
		encodedHeight = reader.readInt();
	}

	@Override
	public void write(ByteWriter writer) throws IOException {
		super.write(writer);

		writer.writeInt(encodedWidth);
		writer.writeInt(encodedHeight);
	}

}
