package de.lanteno.ffmpeg.jni.swresample;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.jni.Binding2;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

/**
 * Audio resampler.
 */
@Imports(
        value = {"libswresample/swresample.h"})
@Binding2(
        enabled = false)
public class SwrContext extends Struct<SwrContext> {

    private SwrContext(long ptr) {
        super(ptr);
    }

    /**
     * Free this SwrContext.
     */
    public void free() {
        // swr_free takes the address of a pointer, not the context itself, hence the PPointer
        // around ptr. This object keeps ptr afterwards, so call free at most once and use no other
        // method after it.
        SWResampleLib.swr_free(PPointer.at(ptr).collect());
    }

    /**
     * Allocate SwrContext and set common parameters.
     *
     * @return the allocated context, or null on error
     */
    public static SwrContext alloc_set_opts(long out_ch_layout, AVSampleFormat out_sample_fmt, int out_sample_rate,
                                            long in_ch_layout, AVSampleFormat in_sample_fmt, int in_sample_rate,
                                            int log_offset, Pointer<?> log_ctx) {

        // Passing null always allocates a fresh context. It still needs init() before convert(),
        // and the caller releases it with free().
        Pointer<SwrContext> pointer = SWResampleLib.swr_alloc_set_opts(
                null,
                out_ch_layout, out_sample_fmt, out_sample_rate, in_ch_layout, in_sample_fmt, in_sample_rate, log_offset, log_ctx);
        // Unlike SwsContext.getContext, a failed allocation yields null here instead of an
        // exception.
        return pointer == null ? null : pointer.get();
    }

    /**
     * Initialize context after user parameters have been set.
     * Throws if the native call reports an error.
     */
    public void init() {
        FFmpegException.checkError(SWResampleLib.swr_init(this.ptr));
    }

    /**
     * Gets the delay the next input sample will experience relative to the next output sample.
     *
     * @param base timebase in which the returned delay will be.
     * @return the delay for the given base
     */
    public long get_delay(long base) {
        // The delay is in units of 1/base. For example, 441 pending samples at 44100 Hz with base
        // 1000 gives 10 (milliseconds).
        return SWResampleLib.swr_get_delay(this.ptr, base);
    }

    /**
     * Convert audio.
     *
     * in and in_count can be set to 0 to flush the last few samples out at the
     * end.
     *
     * @return number of samples output per channel, negative value on error
     */
    public int convert(PPointer<Byte> out, int out_count, PPointer<Byte> in, int in_count) {
        // A negative result is returned as-is, not thrown. Input beyond out_count stays inside the
        // context, so end with in_count 0 to drain it.
        return SWResampleLib.swr_convert(this.ptr, out, out_count, in, in_count);
    }

    /**
     * Native binding of swr_next_pts for this context.
     */
    public long next_pts(long pts) {
        return SWResampleLib.swr_next_pts(this.ptr, pts);
    }
}
