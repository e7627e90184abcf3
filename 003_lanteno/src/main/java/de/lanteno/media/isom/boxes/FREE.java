/*
 * Free-space box built on Box2 with a FourCC type and a MovieFile repository; it adds nothing
 * beyond its type.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.Box2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;

/**
 * Free Space Box.
 */
public class FREE extends Box2 {
	public static final FourCC TYPE = FourCC.of("free");

	public FREE(MovieFile repository) {
		super(repository, TYPE);
	}
}
