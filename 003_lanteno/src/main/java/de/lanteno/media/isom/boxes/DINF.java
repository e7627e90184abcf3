/*
 * Container box with no fields of its own: its size starts at the header size, and reading it only
 * parses its child boxes through readChildren.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.IsomFile;

/**
 * Data Information Box.
 */
public class DINF extends Box {
	public static final BoxType TYPE = BoxType.fromString("dinf");

	public DINF(IsomFile repository) {
		super(repository, TYPE);
		setSize(headerSize());
	}

	@Override
	public void applyHeader(BoxReader reader) {
		readChildren(reader);
	}
}
