package de.lanteno.media.av.h264.nal;

import java.nio.ByteBuffer;

public class IdrSlice extends NalUnit {
    public IdrSlice(ByteBuffer buffer, int position, int size) {
        super(5, buffer, position, size);
    }
}
