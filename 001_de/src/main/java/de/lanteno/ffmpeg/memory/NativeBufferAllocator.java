/*
 * Singleton allocator whose buffers come from av_malloc with extra padding past the visible size,
 * as avcodec's decoder input needs, and go back through av_free.
 */
package de.lanteno.ffmpeg.memory;

import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Pointer;
import de.lanteno.memory.Allocator;

import java.nio.ByteBuffer;

/**
 * Allocates native byte buffers for use with the avcodec's decoder API.
 */
public class NativeBufferAllocator implements Allocator
{

    private static final Allocator INSTANCE = new NativeBufferAllocator();

    private NativeBufferAllocator()
    {
        
    }
    
    public static final Allocator getInstance() {
        return INSTANCE;
    }
    
    @Override
    public ByteBuffer allocate(long bytes) {
        // allocate(1000) reserves 1000 plus the padding size but returns a view of only 1000
        // bytes. Unlike av_mallocz, the memory is not zeroed.
        return AVUtilLib.av_malloc(bytes + AVCodecLib.AV_INPUT_BUFFER_PADDING_SIZE).asPointer(Byte.class).asByteBuffer(bytes);
    }

    @Override
    public void release(ByteBuffer data) {
        // Null and non-direct buffers are ignored, since only direct buffers can carry a native
        // address.
        if (data != null && data.isDirect()) {
            AVUtilLib.av_free(Pointer.fromByteBuffer(data));
        }
    }

}
