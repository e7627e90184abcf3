package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.jni.Callback;
import de.lanteno.jni.Pointer;

@Callback
public interface AVCodecContext$GetBuffer2Callback
{

    /**
     * Returns 0 on success or a negative error code, as FFmpeg expects from get_buffer2.
     */
    public int get_buffer2(Pointer<AVCodecContext> avctx, Pointer<AVFrame> frame, int flags);
    
}
