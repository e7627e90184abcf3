/*
 * Copies a Java ByteBuffer into freshly allocated, zero-filled FFmpeg native memory that has input
 * padding after it.
 */
package de.lanteno.ffmpeg.jni;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.BytePointer;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeBuffers {

    public static Logger logger = LoggerFactory.getLogger(NativeBuffers.class.getName());

    public static BytePointer copyToNative(ByteBuffer src) {
        Preconditions.checkNotNull(src);
        //allocate native frame and get to native memory area
        BytePointer data = AVUtilLib.av_mallocz(src.limit() + AVCodecLib.AV_INPUT_BUFFER_PADDING_SIZE).asBytePointer();
        //copy bytes
        data.asByteBuffer(src.limit()).put(src);
        //flip for read access
        data.asByteBuffer(src.limit()).flip();
        return data;
    }
}
