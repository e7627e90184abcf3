/*
 * Represents a full box carrying an opaque byte payload; the declared size is kept at header size
 * plus payload length, so read() knows how many bytes follow the header.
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

public class ALIS extends FullBox {

	public static final FourCC TYPE = FourCC.of("alis");

	private byte[] data;

	public ALIS(MovieFile movie) {
		super(movie, TYPE);
		setSize(headerSize());
	}

	/**
	 * @return the data
	 */
	@BoxField
	@Bits(8)
	public byte[] getData() {
		return data;
	}

	/**
	 * @param data
	 *            the data to set
	 */
	public void setData(byte[] data) {
		this.data = data;
		setSize(headerSize() + data.length);
	}

	@Override
	public void read(ByteReader reader) {
		super.read(reader);

		// The payload length is whatever the declared size leaves after the header; if that is
		// zero or less, data keeps its current value, which is null for a fresh box.
		int n = (int) (getSize() - headerSize());
		if (n > 0) {
			data = new byte[n];
			for (int i = 0; i < n; i++) {
				data[i] = reader.readByte();
			}
		}
	}

	@Override
	public void write(ByteWriter writer) throws IOException {
		super.write(writer);

		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				writer.writeByte(data[i]);
			}
		}
	}

}
