package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.IsomFile;

/**
 * Free Space Box.
 */
public class FREE extends Box {
	public static final BoxType TYPE = BoxType.fromString("free");

	public FREE(IsomFile repository) {
		super(repository, TYPE);
	}
}
