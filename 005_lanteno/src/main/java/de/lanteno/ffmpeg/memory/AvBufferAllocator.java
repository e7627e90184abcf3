/*
 * Singleton Allocator whose buffers come from av_malloc and go back through av_free, so they can
 * be handed to libavcodec.
 */
package de.lanteno.ffmpeg.memory;

import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Pointer;
import de.lanteno.memory.Allocator;

import java.nio.ByteBuffer;

public class AvBufferAllocator implements Allocator {

    private static final Allocator INSTANCE = new AvBufferAllocator();

    private AvBufferAllocator() {
        // private ctor
    }

    public static final Allocator getInstance() {
        return INSTANCE;
    }

    @Override
    public ByteBuffer allocate(long size) {
        // Reserves AV_INPUT_BUFFER_PADDING_SIZE extra bytes past size, as libavcodec input
        // requires, while the returned ByteBuffer exposes only size bytes.
        return AVUtilLib.av_malloc(size + AVCodecLib.AV_INPUT_BUFFER_PADDING_SIZE).asPointer(Byte.class).asByteBuffer(size);
    }

    @Override
    public void release(ByteBuffer buffer) {
        // Null and heap buffers are ignored, since allocate only produces direct buffers.
        if ((buffer != null) && buffer.isDirect()) {
            AVUtilLib.av_free(Pointer.fromByteBuffer(buffer));
        }
    }
}
