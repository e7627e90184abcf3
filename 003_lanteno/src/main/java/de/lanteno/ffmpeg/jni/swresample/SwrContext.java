/*
 * Wraps a native resampler context, and each method forwards to SWResampleLib with the stored
 * pointer. The constructor is private, so instances come only from alloc_set_opts2. A caller then
 * runs init, uses convert, get_delay and next_pts, and finally calls free. Pointer-to-pointer
 * arguments are built as temporary PPointer slots, released in finally blocks whatever the native
 * call does.
 */
package de.lanteno.ffmpeg.jni.swresample;

import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVChannelLayout;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.jni.NativeAutoLoad;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "libswresample/swresample.h")
@NativeAutoLoad(enabled = false)
public class SwrContext extends Struct<SwrContext> {

    private SwrContext(long ptr) {
        super(ptr);
    }

    public void free() {

        // swr_free needs the address of a pointer, so ptr is copied into a temporary slot; the
        // object's ptr field itself is not cleared, so the instance must not be used after free.
        PPointer<SwrContext> $this = PPointer.pointingTo(ptr);
        try {
            SWResampleLib.swr_free($this);
        } finally {
            STDLib.release($this);
        }
    }

    public static SwrContext alloc_set_opts2(
            AVChannelLayout out_ch_layout,
            AVSampleFormat out_sample_fmt,
            int out_sample_rate,
            AVChannelLayout in_ch_layout,
            AVSampleFormat in_sample_fmt,
            int in_sample_rate,
            int log_offset,
            Pointer<?> log_ctx
    ) {
        // The slot starts empty for swr_alloc_set_opts2 to fill, and checkError runs before the
        // slot is read. The finally releases only the slot, not the context it points to. A null
        // layout throws NullPointerException at .ptr before any native call.
        PPointer<SwrContext> this_ = PPointer.allocate(SwrContext.class);
        try {
            FfmpegException.checkError(SWResampleLib.swr_alloc_set_opts2(this_,
                    out_ch_layout.ptr, out_sample_fmt, out_sample_rate,
                    in_ch_layout.ptr, in_sample_fmt, in_sample_rate,
                    log_offset, log_ctx
            ));
            return this_.getPointer().get();
        } finally {
            STDLib.release(this_);
        }
    }

    public void init() {
        // The return code goes through checkError rather than back to the caller, unlike convert,
        // which returns its count unchecked.
        FfmpegException.checkError(SWResampleLib.swr_init(ptr));
    }

    public long get_delay(long base) {
        return SWResampleLib.swr_get_delay(ptr, base);
    }

    public int convert(PPointer<Byte> out, int out_count, PPointer<Byte> in, int in_count) {
        return SWResampleLib.swr_convert(ptr, out, out_count, in, in_count);
    }

    public long next_pts(long pts) {
        return SWResampleLib.swr_next_pts(ptr, pts);
    }
}
