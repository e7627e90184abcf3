/*
 * Acts as a plain container whose size starts at the header alone, while reading hands the rest of
 * the box to readChildren.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.IsomFile;

public class TAPT extends Box {

    public static final BoxType TYPE = BoxType.fromString("tapt");

    public TAPT(IsomFile file) {
        super(file, TYPE);
        setSize(headerSize());
    }

    @Override
    public void applyHeader(BoxReader reader) {
        readChildren(reader);
    }




}
