/*
 * Holds one 32-bit value, originalFormat, which is taken from the first four bytes that
 * applyHeader reads. Nothing else in the box is parsed.
 */
package de.lanteno.media.qt.boxes.stsd.audio.ext;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.IntWidth;

public class FRMA extends Box {

	public static final BoxType TYPE = BoxType.fromString("frma");

	private int originalFormat;

	public FRMA(final IsomFile file) {
		super(file, TYPE);
	}

	@IntWidth(intSize = 32)
	@MethodMarker
	public int getOriginalFormat() {
		return this.originalFormat;
	}

	@Override
	public void applyHeader(final BoxReader reader) {
		this.originalFormat = reader.readInt();
	}
}
