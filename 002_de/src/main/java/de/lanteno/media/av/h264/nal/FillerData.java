package de.lanteno.media.av.h264.nal;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

public class FillerData extends NalUnit {
    public FillerData(ByteBuffer buffer, int position, int size) {
        super(12, buffer, position, size);
    }

    @Override
    protected void parsePayload(final BitReader reader) {
        while (reader.nextBitsEqual(255, 8)) {
            reader.readByte(); // ff_byte
        }
        skipTrailingBits(reader);
    }

}
