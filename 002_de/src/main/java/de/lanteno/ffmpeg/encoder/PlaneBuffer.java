/*
 * Fixed description of one image plane, with its index, ByteBuffer, row stride and height, each
 * handed out unchanged through the Plane interface.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.media.av.info.buffer.Plane;

import java.nio.ByteBuffer;

final class PlaneBuffer implements Plane {
    
    final int planeIndex;
    final ByteBuffer buffer;
    /**
     * Stride and height are stored as given; nothing here checks them against the buffer's size.
     */
    final int stride;
    final int height;
    
    PlaneBuffer(int planeIndex, ByteBuffer buffer, int stride, int height) {
        this.planeIndex = planeIndex;
        this.buffer = buffer;
        this.stride = stride;
        this.height = height;
    }

    @Override
    public int getPlaneIndex() {
        return this.planeIndex;
    }

    @Override
    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    @Override
    public int getStride() {
        return this.stride;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

}
