/*
 * A container box with no fields of its own: its size starts at the header alone, and applyHeader
 * reads the whole payload as a sequence of child boxes.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.IsomFile;

public class MINF extends Box {

	@SuppressWarnings("hiding")
	public static final BoxType TYPE = BoxType.fromString("minf");

	public MINF(IsomFile isomFile) {
		super(isomFile, TYPE);
		setSize(headerSize());
	}

	@Override
	public void applyHeader(BoxReader reader) {
		readChildren(reader);
	}
}
