/*
 * Represents a full box with two 32-bit integers, a start offset followed by an end offset. They
 * are read after the header and written in the same order. The payload is a fixed 8 bytes, so the
 * size is set in the constructor and the chainable setters leave it alone.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

public class ENOF extends FullBox {

    public static final BoxType TYPE = BoxType.fromString("enof");

    private int startOffset;
    private int endOffset;

    public ENOF(IsomFile file) {
        super(file, TYPE);
        setSize(headerSize() + 8);
    }


    @MethodMarker
    @Width3(intSize = 32)
    public int getStartOffset() {
        return startOffset;
    }

    public ENOF setStartOffset(int startOffset) {
        this.startOffset = startOffset;
        return this;
    }

    @MethodMarker
    @Width3(intSize = 32)
    public int getEndOffset() {
        return endOffset;
    }

    public ENOF setEndOffset(int endOffset) {
        this.endOffset = endOffset;
        return this;
    }


    @Override
    public void applyHeader(BoxReader reader) {
        super.applyHeader(reader);
        // Reading order must match writeContent, start before end, or the two values swap on a
        // round trip.
        this.startOffset = reader.readInt();
        this.endOffset = reader.readInt();
    }


    @Override
    protected void writeContent(BoxWriter writer) {
        writer.writeInt(startOffset);
        writer.writeInt(endOffset);
    }


}
