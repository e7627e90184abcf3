package de.lanteno.media.av.h264.nal;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

public class AccessUnitDelimiter extends NalUnit {

    private int primaryPicType;

    public AccessUnitDelimiter(ByteBuffer buffer, int position, int size) {
        super(9, buffer, position, size);
    }

    @Override
    protected void parsePayload(final BitReader reader) {
        primaryPicType = reader.readBits(3);
        skipTrailingBits(reader);
    }

    @Override
    public String toString() {
        return "AUD{primary_pic_type=" + primaryPicType + "} ";
    }
}
