/*
 * Hands out native memory as ByteBuffers from one shared instance: allocate reserves it with
 * av_malloc and wraps it, and release returns it with av_free, so each buffer from allocate must
 * go back through release.
 */
package de.lanteno.ffmpeg.alloc;

import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Pointer;
import de.lanteno.memory.BufferAllocator;

import java.nio.ByteBuffer;

public class ByteBufferAllocator implements BufferAllocator {

    private static final BufferAllocator INSTANCE = new ByteBufferAllocator();
    
    private ByteBufferAllocator() {}
    
    public static final BufferAllocator getInstance() {
        return INSTANCE;
    }

    @Override
    public ByteBuffer allocate(long size) {
        // allocates extra padding bytes that are not exposed by the returned buffer
        return AVUtilLib.av_malloc(size + AVCodecLib.INPUT_BUFFER_PADDING_SIZE).asPointer(Byte.class).asByteBuffer(size);
    }

    @Override
    public void release(ByteBuffer buffer) {
        AVUtilLib.av_free(Pointer.fromByteBuffer(buffer));
    }

}
