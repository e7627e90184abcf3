/*
 * Reads a user-data box as a plain container of child boxes. After the children, if fewer bytes
 * were consumed than the payload declares, exactly one more 4-byte int is read and discarded.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.IsomFile;

public class UDTA extends Box {

	public static final BoxType TYPE = BoxType.fromString("udta");

	public UDTA(IsomFile isomFile) {
		super(isomFile, TYPE);
	}

	@Override
	public void applyHeader(BoxReader reader) {
		// The payload length is the total size minus the header. It is compared with the reader's
		// position change to detect trailing bytes the children did not account for.
		long size = totalSize() - headerSize();
		long start = reader.position();
		readChildren(reader);
		long read = reader.position() - start;
		if (read < size) {
			reader.readInt();
		}
	}
}
