package de.lanteno.ffmpeg.jni.swresample;

import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.jni.Imports;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeLoader;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;

/**
 * Native bindings of libswresample.
 */
@Imports(
        value = {"libswresample/swresample.h"})
@NativeLibrary2(
        library = "libffmpeg")
public class SWResampleLib extends NativeLoader {

    static {
        // Class initialization runs this block before any native method below can be called, so
        // callers never load the library themselves. The bindings are package-private, so only
        // code in this package, such as SwrContext, calls them, supplying the context pointer.
        NativeLoader.load(SWResampleLib.class);
    }

    /**
     * Free the given SwrContext and set the pointer to NULL.
     *
     * @param s a pointer to a pointer to a SwrContext
     */
    static native void swr_free(PPointer<SwrContext> s);

    /**
     * Initialize context after user parameters have been set.
     * @note The context must be configured using the AVOption API.
     *
     * @see av_opt_set_int()
     * @see av_opt_set_dict()
     *
     * @param[in,out]   s Swr context to initialize
     * @return int >= 0 on success, negative AVERROR code on error
     */
    static native int swr_init(Pointer<SwrContext> s);

    /**
     * Allocate SwrContext if needed and set/reset common parameters.
     *
     * This function does not require s to be allocated with swr_alloc(). On the
     * other hand, swr_alloc() can use swr_alloc_set_opts() to set the parameters
     * on the allocated context.
     *
     * @param s               existing Swr context if available, or NULL if not
     * @param out_ch_layout   output channel layout (AV_CH_LAYOUT_*)
     * @param out_sample_fmt  output sample format (AV_SAMPLE_FMT_*).
     * @param out_sample_rate output sample rate (frequency in Hz)
     * @param in_ch_layout    input channel layout (AV_CH_LAYOUT_*)
     * @param in_sample_fmt   input sample format (AV_SAMPLE_FMT_*).
     * @param in_sample_rate  input sample rate (frequency in Hz)
     * @param log_offset      logging level offset
     * @param log_ctx         parent logging context, can be NULL
     * @return NULL on error, allocated context otherwise
     */
    static native Pointer<SwrContext> swr_alloc_set_opts(Pointer<SwrContext> s,
                                                         long out_ch_layout, AVSampleFormat out_sample_fmt, int out_sample_rate, long in_ch_layout,
                                                         AVSampleFormat in_sample_fmt, int in_sample_rate, int log_offset, Pointer<?> log_ctx);

    /**
     * Convert audio.
     *
     * in and in_count can be set to 0 to flush the last few samples out at the
     * end.
     *
     * If more input is provided than output space, then the input will be buffered.
     *
     * @param s         allocated Swr context, with parameters set
     * @param out       output buffers, only the first one need be set in case of packed audio
     * @param out_count amount of space available for output in samples per channel
     * @param in        input buffers, only the first one need to be set in case of packed audio
     * @param in_count  number of input samples available in one channel
     *
     * @return number of samples output per channel, negative value on error
     */
    static native int swr_convert(Pointer<SwrContext> s,
                                  @Labeled(
                                          value = "uint8_t**") PPointer<Byte> out, int out_count,
                                  @Labeled(
                                          value = "const uint8_t**") PPointer<Byte> in, int in_count);

    /**
     * Gets the delay the next input sample will experience relative to the next output sample.
     *
     * @param s     swresample context
     * @param base  timebase in which the returned delay will be.
     * @return      the delay for the given base
     */
    static native long swr_get_delay(Pointer<SwrContext> s,
                                     long base);

    /**
     * Native binding of swr_next_pts.
     *
     * @param s    Swr context
     * @param base timestamp value passed to the native function
     */
    static native long swr_next_pts(Pointer<SwrContext> s,
                                    long base);
}
