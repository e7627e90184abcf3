/*
 * A box with no fields or logic of its own, whose type is built by FourCC.of(0).
 */
package de.lanteno.media.qt.boxes.stsd.audio;

import de.lanteno.media.isom.Box2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;

public class Terminator extends Box2 {

	public static final FourCC TYPE = FourCC.of(0);

	public Terminator(final MovieFile file) {
		super(file, TYPE);
	}
}
