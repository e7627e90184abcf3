package de.lanteno.media.av.h264.nal;

import java.nio.ByteBuffer;

public class EndOfStream extends NalUnit {
    public EndOfStream(ByteBuffer buffer, int position, int size) {
        super(11, buffer, position, size);
    }
}
