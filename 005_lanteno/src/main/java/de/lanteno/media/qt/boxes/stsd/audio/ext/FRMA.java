/*
 * Reads a frma box holding one 32-bit data format code. read takes just that int from the stream
 * and calls neither the superclass read nor readChildren.
 */
package de.lanteno.media.qt.boxes.stsd.audio.ext;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.BoxHeader;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.ContainerBox;
import de.lanteno.media.isom.DataReader;
import de.lanteno.media.isom.annotation.FixedBits;

public class FRMA extends ContainerBox {

    public static final BoxType TYPE = BoxType.fromName("frma");

    private int dataFormat;

    public FRMA(BoxHeader header) {
        super(header, TYPE);
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getDataFormat() {
        return dataFormat;
    }

    @Override
    public void read(DataReader reader) {
        dataFormat = reader.readInt();
    }
}
