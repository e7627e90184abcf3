package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.Callback;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Pointer;

@Callback
public interface AVCodecContext$GetFormatCallback
{

    /**
     * fmt lists candidate formats ending with AV_PIX_FMT_NONE; return the one chosen.
     */
    public int get_format(Pointer<AVCodecContext> avctx, IntPointer fmt);

}
