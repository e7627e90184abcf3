package de.lanteno.media.qt.boxes.stsd.audio;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.IsomFile;

public class Terminator extends Box {

	public static final BoxType TYPE = BoxType.fromCode(0);

	public Terminator(final IsomFile file) {
		super(file, TYPE);
	}
}
