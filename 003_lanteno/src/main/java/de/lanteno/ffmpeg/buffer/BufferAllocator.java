/*
 * Singleton Allocator that hands out ByteBuffers backed by FFmpeg's native av_malloc memory and
 * gives them back with av_free.
 */
package de.lanteno.ffmpeg.buffer;

import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Pointer;
import de.lanteno.memory.Allocator;

import java.nio.ByteBuffer;

public class BufferAllocator implements Allocator {

    private static final Allocator INSTANCE = new BufferAllocator();

    private BufferAllocator() {}

    public static final Allocator getInstance() {
        return INSTANCE;
    }


    @Override
    public ByteBuffer allocate(long size) {
        // AV_INPUT_BUFFER_PADDING_SIZE extra bytes are reserved past the end, but the view covers
        // only size bytes, so its capacity equals the requested size.
        return AVUtilLib.av_malloc(size + AVCodecLib.AV_INPUT_BUFFER_PADDING_SIZE).asPointer(Byte.class).asByteBuffer(size);
    }

    @Override
    public void release(ByteBuffer buf) {
        // Null and heap buffers are ignored.
        if (buf != null && buf.isDirect()) {
            AVUtilLib.av_free(Pointer.fromByteBuffer(buf));
        }
    }
}
