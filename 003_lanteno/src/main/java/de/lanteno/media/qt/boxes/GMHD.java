/*
 * Acts as a container box with no payload of its own. Reading parses child boxes through a
 * registry that knows GMIN and TCMI.TMCD, and writing emits the base header followed by the
 * children.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.BoxRegistry;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.qt.GMIN;

import java.io.IOException;

public class GMHD extends Box2 {

    public static final FourCC TYPE = FourCC.of("gmhd");

    /**
     * Shared by all instances and filled once in the static block, before any read can use it.
     */
    private static final BoxRegistry childTypes = new BoxRegistry();
    
    static {
        childTypes.register(GMIN.class);
        childTypes.register(TCMI.TMCD.class);
    }


    public GMHD(MovieFile file) {
        super(file, TYPE);
        setSize(headerSize());
    }


    @Override
    public void read(ByteReader reader) {
        readChildrenWith(reader, childTypes);
    }

    @Override
    public void write(ByteWriter writer) throws IOException {
        super.write(writer);
        writeChildren(writer);
    }



}
