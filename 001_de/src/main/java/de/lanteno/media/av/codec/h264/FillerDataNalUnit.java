/*
 * Filler data unit (H.264 nal_unit_type 12) whose body is skipped byte by byte.
 */
package de.lanteno.media.av.codec.h264;

import de.lanteno.bits.BitReader;

import java.nio.ByteBuffer;

public class FillerDataNalUnit extends NalUnit {
    public FillerDataNalUnit(ByteBuffer buffer, int position, int size) {
        super(12, buffer, position, size);
    }

    @Override
    protected void parseBody(final BitReader reader) {
        // Reads one filler byte per match, then the closing trailing bits.
        while (reader.matchesBits(0xFF000000, 8)) {
            reader.readUnsignedByte(); // ff_byte
        }
        readTrailingBits(reader);
    }

}
