/*
 * Models a container box whose type code is zero and which has no fields of its own.
 */
package de.lanteno.media.qt.boxes.stsd.audio;

import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.ContainerBox;

public class Terminator extends ContainerBox {

    public static final BoxType TYPE = BoxType.fromCode(0);

    public Terminator(BoxHeader header) {
        super(header, TYPE);
    }

}
