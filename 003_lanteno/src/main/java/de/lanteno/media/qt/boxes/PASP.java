package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

public class PASP extends Box {

    public static final BoxType TYPE = BoxType.fromString("pasp");

    private int hSpacing;
    private int vSpacing;

    public PASP(IsomFile file) {
        super(file, TYPE);
        setSize(headerSize() + 8);
    }


    @MethodMarker
    @Width3(intSize = 32)
    public int getHSpacing() {
        return hSpacing;
    }

    public PASP setHSpacing(int hSpacing) {
        this.hSpacing = hSpacing;
        return this;
    }

    @MethodMarker
    @Width3(intSize = 32)
    public int getVSpacing() {
        return vSpacing;
    }

    public PASP setVSpacing(int vSpacing) {
        this.vSpacing = vSpacing;
        return this;
    }


    @Override
    public void applyHeader(BoxReader reader) {
        super.applyHeader(reader);
        this.hSpacing = reader.readInt();
        this.vSpacing = reader.readInt();
    }


    @Override
    protected void writeContent(BoxWriter writer) {
        writer.writeInt(hSpacing);
        writer.writeInt(vSpacing);
    }


}
