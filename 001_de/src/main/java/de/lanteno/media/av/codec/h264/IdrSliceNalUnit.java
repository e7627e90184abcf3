/*
 * IDR slice unit; 5 is its H.264 nal_unit_type, passed to NalUnit.
 */
package de.lanteno.media.av.codec.h264;

import java.nio.ByteBuffer;

public class IdrSliceNalUnit extends NalUnit {
    public IdrSliceNalUnit(ByteBuffer buffer, int position, int size) {
        super(5, buffer, position, size);
    }
}
