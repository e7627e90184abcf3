/*
 * Edit container with no payload of its own: its size starts at the header, and reading it only
 * descends into its child boxes.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.IsomFile;

/**
 * Edit Box.
 */
public class EDTS extends Box {
	public static final BoxType TYPE = BoxType.fromString("edts");

	public EDTS(IsomFile repository) {
		super(repository, TYPE);
		setSize(headerSize());
	}

	@Override
	public void applyHeader(BoxReader reader) {
		readChildren(reader);
	}
}
