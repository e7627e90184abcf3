package de.lanteno.ffmpeg.buffer;

import java.nio.ByteBuffer;

/**
 * A {@link java.nio.ByteBuffer} view.
 */
public interface BufferView {
    
    /**
     * The backing buffer. getOffset gives where this view starts in it.
     */
    ByteBuffer getBuffer();

    public int getOffset();

}
