package de.lanteno.media.av.h264.nal;

import java.nio.ByteBuffer;

public class SliceNal extends NalUnit {
    public SliceNal(ByteBuffer buffer, int position, int size) {
        super(1, buffer, position, size);
    }
}
