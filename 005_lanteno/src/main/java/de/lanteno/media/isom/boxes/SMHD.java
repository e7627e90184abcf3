/*
 * Holds a sound media header box: one signed 8.8 fixed-point balance followed by a 16-bit reserved
 * field. parseFields reads both, and writeFields always writes the reserved half as zero.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.annotation.BitRange;

public class SMHD extends FullBox {
	public static final BoxType TYPE = BoxType.of("smhd");
	
	private short balance;

	public SMHD(BoxHeader header) {
		super(header, TYPE);
		// Four payload bytes: two for the balance and two reserved.
		setSize(headerSize() + 4);
	}

	@BoxField
	@BitRange(integerBits = 8, fractionBits = 8)
	public short getBalance() {
		return balance;
	}
	
	public void setBalance(short balance) {
		this.balance = balance;
	}

	@Override
	public void parseFields(DataReader in) {
	    super.parseFields(in);
	    balance = in.readShort();
	    in.readShort(); // reserved
	}

	@Override
	protected void writeFields(DataWriter out) {
	    out.writeShort(balance);
	    out.writeShort((short) 0); // reserved
	}
}
