/*
 * Fixed pairing of a ByteBuffer with a start offset, exposed through the BufferSlice interface;
 * the MetadataExtractor passed in is kept as owner but these methods do not use it.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.media.av.info.buffer.BufferSlice;

import java.nio.ByteBuffer;

class ReadBuffer implements BufferSlice {
    
    final MetadataExtractor owner;
    final ByteBuffer buffer;
    final int offset;
    
    ReadBuffer(MetadataExtractor owner, ByteBuffer buffer, int offset) {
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
