/*
 * Represents an access unit delimiter NAL unit (type 9), whose body is a 3-bit primary picture
 * type followed by trailing bits.
 */
package de.lanteno.media.av.codec.h264;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

public class AccessUnitDelimiterNalUnit extends NalUnit {

    private int primaryPicType;

    public AccessUnitDelimiterNalUnit(ByteBuffer buffer, int position, int size) {
        super(9, buffer, position, size);
    }

    @Override
    protected void parseBody(final BitReader reader) {
        // primary_pic_type is exactly three bits; readTrailingBits then consumes the rest.
        primaryPicType = reader.readBits(3);
        readTrailingBits(reader);
    }

    @Override
    public String toString() {
        return "AUD{primary_pic_type=" + primaryPicType + "} ";
    }
}
