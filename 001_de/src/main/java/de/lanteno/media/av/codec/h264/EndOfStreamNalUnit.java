/*
 * End-of-stream unit; 11 is its H.264 nal_unit_type, passed to NalUnit.
 */
package de.lanteno.media.av.codec.h264;

import java.nio.ByteBuffer;

public class EndOfStreamNalUnit extends NalUnit {
    public EndOfStreamNalUnit(ByteBuffer buffer, int position, int size) {
        super(11, buffer, position, size);
    }
}
