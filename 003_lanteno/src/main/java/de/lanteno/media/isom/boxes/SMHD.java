/*
 * Holds a sound media header's 16-bit balance followed by a reserved 16-bit word, read and written
 * right after the full-box header that the superclass handles.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Span;

import java.io.IOException;

public class SMHD extends FullBox {

	@SuppressWarnings("hiding")
	public static final FourCC TYPE = FourCC.of("smhd");

	private short balance;

	public SMHD(MovieFile isomFile) {
		super(isomFile, TYPE);
		// Four payload bytes: 2 for balance plus 2 reserved.
		setSize(headerSize() + 4);
	}

	@Span(start = 8, end = 8)
	@MethodMarker
	public short getBalance() {
		return balance;
	}

	public void setBalance(short balance) {
		this.balance = balance;
	}

	@Override
	public void read(ByteReader reader) {
		super.read(reader);

		// This is read after super.read so that version and flags come first; the reserved word is
		// then consumed so that all four payload bytes are read.
		balance = reader.readShort();

		// reserved
		reader.readShort();
	}

	@Override
	public void write(ByteWriter writer) throws IOException {
		super.write(writer);
		writer.writeShort(balance);

		// reserved
		writer.writeShort((short) 0);
	}
}
