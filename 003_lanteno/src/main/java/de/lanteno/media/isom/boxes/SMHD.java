package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Span;

public class SMHD extends FullBox {

	@SuppressWarnings("hiding")
	public static final BoxType TYPE = BoxType.fromString("smhd");

	private short balance;

	public SMHD(IsomFile isomFile) {
		super(isomFile, TYPE);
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
	public void applyHeader(BoxReader reader) {
		super.applyHeader(reader);

		balance = reader.readShort();

		// reserved
		reader.readShort();
	}

	@Override
	protected void writeContent(BoxWriter writer) {
		writer.writeShort(balance);

		// reserved
		writer.writeShort((short) 0);
	}
}
