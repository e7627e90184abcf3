/*
 * A container box whose content is only child boxes. applyHeader parses them using a private
 * registry that knows only FRMA and ESDS.
 */
package de.lanteno.media.qt.boxes.stsd.audio.ext;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.IsomFile;

public class WAVE extends Box {

	public static final BoxType TYPE = BoxType.fromString("wave");

	private static Box.Registry registry = new Registry();
	static {
		registry.register(FRMA.class);
		registry.register(ESDS.class);
	}

	public WAVE(final IsomFile file) {
		super(file, TYPE);
	}

	@Override
	public void applyHeader(final BoxReader reader) {
		this.readChildren(reader, registry);
	}
}
