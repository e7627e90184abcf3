package de.lanteno.ffmpeg.encoder;

import de.lanteno.ffmpeg.buffer.BufferView;

import java.nio.ByteBuffer;

/**
 * Holds a buffer and a start offset for BufferView. owner is stored but never read here.
 */
class ViewBuffer implements BufferView {
    
    final MetadataExtractor owner;
    final ByteBuffer buffer;
    final int offset;
    
    ViewBuffer(MetadataExtractor owner, ByteBuffer buffer, int offset) {
        this.owner = owner;
        this.buffer = buffer;
        this.offset = offset;
    }

    @Override
    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    @Override
    public int getOffset() {
        return this.offset;
    }

}
