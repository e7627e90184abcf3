/*
 * Reads the sound media header, which is a 16-bit balance followed by 16 reserved bits, after the
 * full-box header.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.annotations.Span;

/**
 * Sound Media Header Box
 */
public class SMHD extends FullBox {

    public static final FourCC TYPE = FourCC.of("smhd");

    private short balance;

    public SMHD(MovieFile movieFile) {
        super(movieFile, TYPE);
    }

    @BoxField
    @Span(start = 8, end = 8)
    public short getBalance() {
        return balance;
    }

    @Override
    public void read(ByteReader reader) {
        super.read(reader);
        balance = reader.readShort();
        // Consumes the reserved field so that the reader moves past the whole 4-byte body.
        reader.readShort();
    }
}
