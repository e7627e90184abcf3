/*
 * Fixed pairing of a ByteBuffer with a start offset, exposed through the SliceView interface; the
 * MetadataExtractor passed in is kept as owner but these methods do not use it.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.media.av.info.buffer.SliceView;

import java.nio.ByteBuffer;

class FrameBuffer implements SliceView {
    
    final MetadataExtractor owner;
    final ByteBuffer buffer;
    final int offset;
    
    FrameBuffer(MetadataExtractor owner, ByteBuffer buffer, int offset) {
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
