/*
 * Exposes an MPEG-4 decoder-specific descriptor as a CodecDataBlock, with its size equal to the
 * length of getBytes(); each getBuffer call wraps that byte array in a new ByteBuffer backed by
 * it.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.av.info.block.CodecDataBlock;
import de.lanteno.media.mpeg4.descriptor.DecoderSpecific;

import java.nio.ByteBuffer;

class EsdsSource implements CodecDataBlock {

    final TRAK track;

    final DecoderSpecific descriptor;

    EsdsSource(TRAK track, DecoderSpecific descriptor) {
        this.track = track;
        this.descriptor = descriptor;
    }

    @Override
    public int getSize() {
        return descriptor.getBytes().length;
    }

    @Override
    public ByteBuffer getBuffer() {
        return ByteBuffer.wrap(descriptor.getBytes());
    }
}
