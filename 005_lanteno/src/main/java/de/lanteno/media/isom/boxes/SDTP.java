/*
 * Reads a sample dependency box whose payload is one byte per sample: every byte after the header
 * is copied into sampleDependencies.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.base.Preconditions;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.annotation.FixedBits;

public class SDTP extends FullBox {
	public static final BoxType TYPE = BoxType.of("sdtp");

	private byte[] sampleDependencies;

	public SDTP(BoxHeader header) {
		super(header, TYPE);
	}

	@BoxField
	@FixedBits(bits = 8)
	public byte[] getSampleDependencies() {
		return sampleDependencies;
	}
	
	@Override
	public void parseFields(DataReader in) {
	    super.parseFields(in);
	    // Example: a box of size 20 with a 12-byte header yields 8 entries. A negative remainder,
	    // or one beyond int range, fails the check before anything is allocated.
	    long available = getSize() - headerSize();
	    Preconditions.checkArgument(available >= 0 && available <= Integer.MAX_VALUE,
	            "Invalid box size %s", getSize());
	    int count = (int) available;
	    sampleDependencies = new byte[count];
	    for (int i = 0; i < count; i++) {
	        sampleDependencies[i] = in.readByte();
	    }
	}
}
