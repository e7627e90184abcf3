/*
 * Keeps the whole payload after a full-box header as one raw byte array. applyHeader reads it byte
 * by byte, writeContent writes it back unchanged, and setData keeps the size at header plus array
 * length.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

public class ALIS extends FullBox {

    public static final BoxType TYPE = BoxType.fromString("alis");

    private byte[] data;

    public ALIS(IsomFile file) {
        super(file, TYPE);
        setSize(headerSize());
    }


    @MethodMarker
    @Width3(intSize = 8)
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
        setSize(headerSize() + data.length);
    }


    @Override
    public void applyHeader(BoxReader reader) {
        super.applyHeader(reader);
        // Payload length is the declared total minus the header, so a box 8 bytes longer than its
        // header gives an 8-byte array.
        final int dataSize = (int) (totalSize() - headerSize());

        // An empty payload allocates nothing, which leaves data null on a fresh box, so
        // writeContent then emits no bytes.
        if (dataSize > 0) {
            this.data = new byte[dataSize];
            for (int i = 0; i < dataSize; i++) {
                data[i] = reader.readByte();
            }
        }
    }


    @Override
    protected void writeContent(BoxWriter writer) {
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                writer.writeByte(data[i]);
            }
        }
    }



}
