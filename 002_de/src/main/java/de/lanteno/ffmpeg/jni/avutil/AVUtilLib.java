/*
 * Binds libavutil functions as static natives for frames, reference-counted buffers, memory,
 * sample and image buffers, dictionaries, FIFOs, options, errors and logging, plus a few pure-Java
 * bit helpers. The first static block loads the native library through NativeLoader. The second
 * block then reads five header constants through private @Tagged natives into public final fields.
 * Most bindings are package-private and reachable only from this package, as AVSampleFormat does
 * for av_get_sample_fmt_name. The public ones cover memory, strings, samples, images, options,
 * errors and logging.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Block;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Imports;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.Marked;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeLoader;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Tagged;

@NativeLibrary2(library = "libffmpeg")
@Imports(value = { "libavutil/avutil.h", "libavutil/samplefmt.h", "libavutil/opt.h", "libavutil/imgutils.h",
    "libavutil/log.h" })
public class AVUtilLib extends NativeLoader
{
    static {
        // Static initializers run in textual order, so the library is loaded before the later
        // block calls the @Tagged natives.
        AVUtilLib.load(AVUtilLib.class);
    }

    static native Pointer<AVFrame> av_frame_alloc();

    // Takes the address of the frame pointer because FFmpeg frees the frame and clears the
    // caller's pointer.
    static native void av_frame_free(PPointer<AVFrame> frame);

    static native void av_frame_unref(Pointer<AVFrame> frame);

    static native int av_frame_get_channels(Pointer<AVFrame> frame);

    static native void av_frame_set_channels(Pointer<AVFrame> frame, int channels);

    static native long av_frame_get_best_effort_timestamp(Pointer<AVFrame> frame);

    static native long av_frame_get_pkt_duration(Pointer<AVFrame> frame);

    static native int av_frame_get_colorspace(Pointer<AVFrame> frame);

    static native int av_frame_get_color_range(Pointer<AVFrame> frame);

    // The free callback is passed wrapped in a Block. FFmpeg calls it with the data pointer once
    // the last reference to the buffer is dropped.
    static native Pointer<AVBufferRef> av_buffer_create_b(@Labeled("uint8_t *") Pointer<Byte> buffer, int size,
        Block<FreeAVBufferCallback> freeAVBufferCallback, int flags);

    static native int av_buffer_get_ref_count(Pointer<AVBufferRef> buf);

    static native Pointer<AVBufferRef> av_buffer_ref(Pointer<AVBufferRef> buf);

    // Takes a pointer to the reference so FFmpeg can clear it after dropping that reference.
    static native void av_buffer_unref(PPointer<AVBufferRef> buf);

    public static native void av_free(Pointer<?> pointer);

    // The size_t label carries the C type for the long argument. Memory from av_malloc or
    // av_mallocz is released with av_free or av_freep, and av_mallocz also zeroes it.
    public static native Pointer<Void> av_malloc(@Labeled("size_t") long size);

    public static native Pointer<Void> av_mallocz(@Labeled("size_t") long size);

    public static native Pointer<Byte> av_strdup(String string);

    public static native void av_freep(Pointer<?> ptr);

    // Fills one data pointer per plane and the line size, and returns the allocated byte size or a
    // negative error code.
    public static native int av_samples_alloc(Pointer<Pointer<Byte>> audioData, IntPointer linesize, int nbChannels,
        int nbSamples, AVSampleFormat sampleFmt, int align);

    @Labeled("const char*")
    static native String av_get_sample_fmt_name(AVSampleFormat sampleFmt);

    static native Pointer<AVDictionaryEntry> av_dict_get(Pointer<AVDictionary> m, String key, Pointer<AVDictionaryEntry> prev, int flags);

    static native int av_dict_set(PPointer<AVDictionary> pm, String key, String value, int flags);

    static native Pointer<AVFifoBuffer> av_fifo_alloc(int size);

    static native int av_fifo_size(Pointer<AVFifoBuffer> f);

    static native int av_fifo_space(Pointer<AVFifoBuffer> f);

    static native int av_fifo_grow(Pointer<AVFifoBuffer> f, int additional_space);

    // The func pointer selects a custom copy routine, and FFmpeg uses a plain memory copy when it
    // is NULL.
    static native int av_fifo_generic_write(Pointer<AVFifoBuffer> f, Pointer<?> src, int size, Pointer<?> func);

    static native int av_fifo_generic_read(Pointer<AVFifoBuffer> f, Pointer<?> dest, int buf_size, Pointer<?> func);

    static native void av_fifo_reset(Pointer<AVFifoBuffer> f);

    static native void av_fifo_free(Pointer<AVFifoBuffer> f);

    public static native void av_opt_set_bin(Pointer<?> obj, String name, Pointer<?> val, int size, int searchFlags);

    public static native void av_image_copy(@Labeled("uint8_t **") PPointer<Byte> dst_data, IntPointer dst_linesize,
        @Labeled("const uint8_t **") PPointer<Byte> src_data, IntPointer src_linesize, AVPixelFormat pixFmt, int width, int height);

    public static native int av_image_alloc(@Labeled("uint8_t **") PPointer<Byte> pointer, IntPointer linesizes,
        int width, int height, AVPixelFormat pixFmt, int align);

    // Writes a text description of errnum into errbuf, limited to errbuf_size bytes, and returns a
    // negative value if no description is found.
    public static native int av_strerror(int errnum, Pointer<Byte> errbuf, @Labeled("size_t") long errbuf_size);

    public static native int av_log_get_level();

    public static native void av_log_set_level(int level);

    // Correct only when to is a power of two, because ~(to - 1) then clears exactly the low bits.
    // For example, alignUp(13, 8) gives (13 + 7) & ~7 = 20 & ~7 = 16, and alignUp(16, 8) gives 23
    // & ~7 = 16.
    public static int alignUp(int number, int to)
    {
        return (number + to - 1) & ~(to - 1);
    }

    // Puts c0 in the lowest byte, so makeFourCc(1, 2, 3, 4) is 0x04030201. Each argument must fit
    // in 0..255, or its bits overlap the next byte.
    public static int makeFourCc(final int c0, final int c1, final int c2, final int c3)
    {
        return c0 | (c1 << 8) | (c2 << 16) | (c3 << 24);
    }

    // Byte order is the mirror of makeFourCc, so makeFourCcReversed(1, 2, 3, 4) is 0x01020304.
    public static int makeFourCcReversed(final int c0, final int c1, final int c2, final int c3)
    {
        return c3 | (c2 << 8) | (c1 << 16) | (c0 << 24);
    }

    // These natives are called only once, from the static block below, and callers read the cached
    // public fields instead of crossing into native code each time.
    @Tagged
    private native static long AV_NOPTS_VALUE();

    @Tagged
    private native static int AVERROR_UNKNOWN();

    @Tagged
    private native static int AVERROR_EOF();

    @Tagged
    private native static int AV_DICT_IGNORE_SUFFIX();

    @Tagged
    private native static int AV_OPT_SEARCH_CHILDREN();

    public final static long noPtsValue;
    public final static int errorUnknown;
    public final static int errorEof;
    public final static int dictIgnoreSuffix;
    public final static int optSearchChildren;

    static {
        // Runs after the library load in the earlier static block, and an error here fails
        // initialization of the whole class.
        noPtsValue = AV_NOPTS_VALUE();
        errorUnknown = AVERROR_UNKNOWN();
        errorEof = AVERROR_EOF();
        dictIgnoreSuffix = AV_DICT_IGNORE_SUFFIX();
        optSearchChildren = AV_OPT_SEARCH_CHILDREN();
    }

    @Marked
    public interface FreeAVBufferCallback
    {
        /**
         * FFmpeg invokes this from native code, passing the same data pointer that was given to
         * av_buffer_create_b.
         */
        void free(@Labeled("uint8_t*") Pointer<Byte> pointer);
    }
}
