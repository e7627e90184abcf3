/*
 * Represents a full box carrying two 32-bit values, production width and height, immediately after
 * the full-box header. Because both fields are fixed-width, the constructor sets the size once to
 * header plus eight bytes and neither setter needs to update it; read() and write() follow the
 * same order.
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

public class PROF extends FullBox {

	public static final FourCC TYPE = FourCC.of("prof");

	private int productionWidth;
	private int productionHeight;

	public PROF(MovieFile movie) {
		super(movie, TYPE);
		// 4 * 2 = 8 payload bytes: width and height as 4-byte ints.
		setSize(headerSize() + (4 * 2));
	}

	/**
	 * @return the productionWidth
	 */
	@BoxField
	@Bits(32)
	public int getProductionWidth() {
		return productionWidth;
	}

	/**
	 * @param productionWidth
	 *            the productionWidth to set
	 */
	public void setProductionWidth(int productionWidth) {
		this.productionWidth = productionWidth;
	}

	/**
	 * @return the productionHeight
	 */
	@BoxField
	@Bits(32)
	public int getProductionHeight() {
		return productionHeight;
	}

	/**
	 * @param productionHeight
	 *            the productionHeight to set
	 */
	public void setProductionHeight(int productionHeight) {
		this.productionHeight = productionHeight;
	}

	@Override
	public void read(ByteReader reader) {
		super.read(reader);

		productionWidth = reader.readInt();
		productionHeight = reader.readInt();
	}

	@Override
	public void write(ByteWriter writer) throws IOException {
		super.write(writer);

		// Same order as read(): width first, then height.
		writer.writeInt(productionWidth);
		writer.writeInt(productionHeight);
	}

}
