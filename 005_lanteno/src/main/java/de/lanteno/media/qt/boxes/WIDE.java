/*
 * Represents a wide box as a container with no fields of its own, whose size starts at just its
 * header.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.ContainerBox;

/**
 * Defines free space;
 */
public class WIDE extends ContainerBox {

    public static final BoxType TYPE = BoxType.fromName("wide");

    public WIDE(BoxHeader header) {
        super(header, TYPE);
        setSize(getHeaderSize());
    }

}
