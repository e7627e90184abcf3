/*
 * Represents a sample table container box whose payload is only child boxes, so parsing goes
 * straight to parseChildren and the initial size covers just the header.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.ContainerBox;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;

public class STBL extends ContainerBox {
	public static final BoxType TYPE = BoxType.of("stbl");
		
	public STBL(BoxHeader header) {
		super(header, TYPE);
		setSize(headerSize());
	}

	@Override
	public void parseFields(DataReader in) {
		parseChildren(in);
	}
}
