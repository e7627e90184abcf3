package de.lanteno.media.av.h264.nal;

import java.nio.ByteBuffer;

public class EndOfSequence extends NalUnit {
    public EndOfSequence(ByteBuffer buffer, int position, int size) {
        super(10, buffer, position, size);
    }
}
