/*
 * Non-IDR slice unit; 1 is its H.264 nal_unit_type, passed to NalUnit.
 */
package de.lanteno.media.av.codec.h264;

import java.nio.ByteBuffer;

public class NonIdrSliceNalUnit extends NalUnit {
    public NonIdrSliceNalUnit(ByteBuffer buffer, int position, int size) {
        super(1, buffer, position, size);
    }
}
