/*
 * Models a box with two 32-bit spacing values, horizontal then vertical. read and write handle the
 * base header first and then the two ints in that fixed order. The resulting 8-byte payload is
 * added to the size by the constructor, and the chainable setters never change it.
 */
package de.lanteno.media.qt.boxes;

import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.MethodMarker;
import de.lanteno.media.isom.annotations.Width3;

import java.io.IOException;

public class PASP extends Box2 {

    public static final FourCC TYPE = FourCC.of("pasp");

    private int hSpacing;
    private int vSpacing;

    public PASP(MovieFile file) {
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
    public void read(ByteReader reader) {
        super.read(reader);
        // hSpacing is read first, matching write; reversing either side would swap the two values
        // on a round trip.
        this.hSpacing = reader.readInt();
        this.vSpacing = reader.readInt();
    }


    @Override
    public void write(ByteWriter writer) throws IOException {
        super.write(writer);
        writer.writeInt(hSpacing);
        writer.writeInt(vSpacing);
    }


}
