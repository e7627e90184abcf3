/*
 * End-of-sequence unit; 10 is its H.264 nal_unit_type, passed to NalUnit.
 */
package de.lanteno.media.av.codec.h264;

import java.nio.ByteBuffer;

public class EndOfSequenceNalUnit extends NalUnit {
    public EndOfSequenceNalUnit(ByteBuffer buffer, int position, int size) {
        super(10, buffer, position, size);
    }
}
