/*
 * Holds a full box whose payload is a 32-bit width followed by a 32-bit height. applyHeader reads
 * them after the base header, and writeContent writes them in the same order.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

public class PROF extends FullBox {

    public static final BoxType TYPE = BoxType.fromString("prof");

    private int width;
    private int height;

    public PROF(IsomFile file) {
        super(file, TYPE);
        // Header plus 8 bytes for the two ints. Since the payload is fixed, setWidth and setHeight
        // return this for chaining without adjusting the size.
        setSize(headerSize() + 8);
    }


    @MethodMarker
    @Width3(intSize = 32)
    public int getWidth() {
        return width;
    }

    public PROF setWidth(int width) {
        this.width = width;
        return this;
    }

    @MethodMarker
    @Width3(intSize = 32)
    public int getHeight() {
        return height;
    }

    public PROF setHeight(int height) {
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
