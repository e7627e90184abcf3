/*
 * Models a full box whose payload is two 32-bit integers, a width and a height. They are read in
 * that order after the header and written in the same order. Because the payload is fixed, the
 * size is set once in the constructor and the chainable setters never touch it.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

public class CLEF extends FullBox {

    public static final BoxType TYPE = BoxType.fromString("clef");

    private int width;
    private int height;

    public CLEF(IsomFile file) {
        super(file, TYPE);
        // Eight bytes cover the two 32-bit fields, and nothing changes the size afterwards.
        setSize(headerSize() + 8);
    }


    @MethodMarker
    @Width3(intSize = 32)
    public int getWidth() {
        return width;
    }

    public CLEF setWidth(int width) {
        this.width = width;
        return this;
    }

    @MethodMarker
    @Width3(intSize = 32)
    public int getHeight() {
        return height;
    }

    public CLEF setHeight(int height) {
        this.height = height;
        return this;
    }



    @Override
    public void applyHeader(BoxReader reader) {
        super.applyHeader(reader);
        this.width = reader.readInt();
        this.height = reader.readInt();
    }



    @Override
    protected void writeContent(BoxWriter writer) {
        writer.writeInt(width);
        writer.writeInt(height);
    }


}
