/*
 * Declares package-private native bindings to libswresample, wrapped by SwrContext in the same
 * package. They cover allocation with options, initialization, conversion, delay and timestamp
 * queries, and freeing. Allocation and freeing take a PPointer so native code can write or clear
 * the caller's context slot.
 */
package de.lanteno.ffmpeg.jni.swresample;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.ffmpeg.jni.avutil.AVChannelLayout;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.PlatformTarget;

@PlatformTarget(name = "libswresample/swresample.h")
public class SWResampleLib extends FFmpegLibrary {

    // ==========================================================================
    // SwrContext
    // ==========================================================================

    static native void swr_free(PPointer<SwrContext> ctx);

    static native int swr_init(Pointer<SwrContext> ctx);

    static native int swr_alloc_set_opts2(
        PPointer<SwrContext> ps,
        Pointer<AVChannelLayout> out_ch_layout, AVSampleFormat out_sample_fmt, int out_sample_rate,
        Pointer<AVChannelLayout> in_ch_layout, AVSampleFormat in_sample_fmt, int in_sample_rate,
        int log_offset, Pointer<?> log_ctx
    );

    /**
     * out and in are arrays of plane pointers; out_count and in_count are sample counts per
     * channel, and the int result is returned unchecked to the caller.
     */
    static native int swr_convert(Pointer<SwrContext> s, @NativeAlias(name = "uint8_t**") PPointer<Byte> out, int out_count, @NativeAlias(name = "const uint8_t**") PPointer<Byte> in, int in_count);

    // swresample.h
    static native long swr_get_delay(Pointer<SwrContext> s, long base);

    static native long swr_next_pts(Pointer<SwrContext> s, long pts);
}
