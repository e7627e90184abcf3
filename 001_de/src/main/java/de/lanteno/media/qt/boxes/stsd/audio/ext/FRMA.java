/*
 * Box whose payload is a single 32-bit format code, kept as a raw int.
 */
package de.lanteno.media.qt.boxes.stsd.audio.ext;

import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.attr.Bits;

public class FRMA extends Box2 {
	
	public static final FourCC TYPE = FourCC.of("frma");
	
	private int originalFormat;
	
	public FRMA(MovieFile mf) {
		super(mf, TYPE);
	}

	@BoxField
	@Bits(bits = 32)
	public int getOriginalFormat() {
		return originalFormat;
	}

	@Override
	public void read(ByteReader in) {
		// Consumes exactly four bytes and does not call super.read, unlike the FullBox readers
		// here.
		originalFormat = in.readInt();
	}

}
