/*
 * Holds an "alis" full box whose payload is an opaque byte array; its size is the header size plus
 * the byte count.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.DataWriter;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.annotation.FixedBits;

public class ALIS extends FullBox {

    public static final BoxType TYPE = BoxType.of("alis");

    private byte[]              data;

    public ALIS(BoxHeader header) {
        super(header, TYPE);
        // A new box has no payload, so its size is the header alone.
        setSize(getHeaderSize());
    }

    @BoxField
    @FixedBits(bits = 8)
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
        // The size follows the array length; a null array throws here through data.length.
        setSize(getHeaderSize() + data.length);
    }

    @Override
    public void read(DataReader buf) {
        super.read(buf);

        // The payload length is whatever the declared size leaves after the header, e.g. size 20
        // with header 12 gives 8 bytes.
        int length = (int) (getSize() - getHeaderSize());

        // With no payload the field keeps its previous value, which is null for a new box.
        if (length > 0) {
            this.data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = buf.readByte();
            }
        }
    }

    @Override
    protected void write(DataWriter buf) {
        // A box whose data was never set writes only its header.
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                buf.writeByte(data[i]);
            }
        }
    }
}
