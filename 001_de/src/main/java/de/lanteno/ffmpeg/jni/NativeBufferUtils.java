package de.lanteno.ffmpeg.jni;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.BytePointer;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for the native buffer management.
 */
public class NativeBufferUtils
{

    public static Logger logger = LoggerFactory.getLogger(NativeBufferUtils.class.getName());
    
    /**
     * @param src Source buffer containing data which shall be copied into native memory.
     * @return native buffer holding a copy of the data, padded accordingly.
     */
    public static BytePointer copyToNative(ByteBuffer src) {
        Preconditions.checkNotNull(src);
        
        // The allocation is zeroed, so the trailing INPUT_BUFFER_PADDING_SIZE bytes after the
        // copied data are all zero.
        BytePointer dst = AVUtilLib.av_mallocz(src.limit() + AVCodecLib.AV_INPUT_BUFFER_PADDING_SIZE).asBytePointer();
        
        // put copies from src's position up to its limit and leaves src consumed. src is expected
        // at position zero; otherwise fewer than limit bytes are copied.
        dst.asByteBuffer(src.limit()).put(src);
        dst.asByteBuffer(src.limit()).flip();
        
        return dst;
    }
}
