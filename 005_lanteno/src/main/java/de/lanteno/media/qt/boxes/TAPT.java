/*
 * Holds a "tapt" container whose read only reads its child boxes.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.ContainerBox;
import de.lanteno.media.isom.DataReader;

public class TAPT extends ContainerBox {

    public static final BoxType TYPE = BoxType.of("tapt");

    public TAPT(BoxHeader header) {
        super(header, TYPE);
        setSize(getHeaderSize());
    }

    @Override
    public void read(DataReader buf) {
        // Delegates entirely to readChildren; super.read is not called.
        readChildren(buf);
    }
}
