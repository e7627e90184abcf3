/*
 * Represents a Box2 with no payload and no children, sized to its header alone.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.Box2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;

public class WIDE extends Box2 {
	
	public static final FourCC TYPE = FourCC.of("wide");

	public WIDE(MovieFile movie) {
		super(movie, TYPE);
		setSize(headerSize());
	}
}
