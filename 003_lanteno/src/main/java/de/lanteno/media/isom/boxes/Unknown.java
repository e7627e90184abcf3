/*
 * Stands in for a box whose type is not recognised, keeping only its type and size. Its string
 * form shows the byte count, a unit-formatted size with two decimals, and a skipped marker.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.content.ByteUnit;
import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.IsomFile;

public class Unknown extends Box {

	public Unknown(IsomFile isomFile, BoxType type) {
		super(isomFile, type);
	}
	
	@Override
	public String toString() {
		// totalSize is used, so the reported size includes the header.
		return String.format("['%s', size=%d (%s), *** skipped ***]", getType(), 
				totalSize(), ByteUnit.forSize(totalSize()).format(totalSize(), 2));
	}
}
