package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.qt.GMIN;

public class GMHD extends Box {

    public static final BoxType TYPE = BoxType.fromString("gmhd");

    private static final Box.Registry childTypes = new Box.Registry();
    
    static {
        childTypes.register(GMIN.class);
        childTypes.register(TCMI.TMCD.class);
    }


    public GMHD(IsomFile file) {
        super(file, TYPE);
        setSize(headerSize());
    }


    @Override
    public void applyHeader(BoxReader reader) {
        readChildren(reader);
    }



}
