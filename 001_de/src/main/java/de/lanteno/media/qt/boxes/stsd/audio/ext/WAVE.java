/*
 * Container box with no fields of its own; read only parses nested boxes, resolving FRMA and ESDS
 * through a registry shared by all instances and filled once at class load.
 */
package de.lanteno.media.qt.boxes.stsd.audio.ext;

import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.BoxRegistry;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;

public class WAVE extends Box2 {

	public static final FourCC TYPE = FourCC.of("wave");

	private static BoxRegistry boxRegistry = new BoxRegistry();

	static {
		boxRegistry.register(FRMA.class);
		boxRegistry.register(ESDS.class);
	}

	public WAVE(MovieFile mf) {
		super(mf, TYPE);
	}

	@Override
	public void read(ByteReader in) {
		readChildrenWith(in, boxRegistry);
	}

}
