/*
 * Holds a "gmhd" container box whose read consists only of reading its children; it keeps a
 * registry naming GMIN and TCMI.TMCD.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxRegistry;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.ContainerBox;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.qt.GMIN;

public class GMHD extends ContainerBox {

    public static final BoxType TYPE          = BoxType.of("gmhd");
    /**
     * Static and shared by every GMHD instance; it is filled once when the class loads.
     */
    private static final BoxRegistry childTypes   = new BoxRegistry();
    static {
        childTypes.register(GMIN.class);
        childTypes.register(TCMI.TMCD.class);
    }

    public GMHD(BoxHeader header) {
        super(header, TYPE);
        setSize(getHeaderSize());
    }

    @Override
    public void read(DataReader buf) {
        // Reads only the child boxes; super.read is not called here.
        readChildren(buf);
    }
}
