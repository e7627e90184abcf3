/*
 * Defines a box with no payload, whose size is just its header.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.IsomFile;

public class WIDE extends Box {

    public static final BoxType TYPE = BoxType.fromString("wide");

    public WIDE(IsomFile file) {
        super(file, TYPE);
        setSize(headerSize());
    }

}
