/*
 * Binds libavutil functions and constants through native methods and routes ffmpeg's logging into
 * SLF4J. Class initialization reads the ffmpeg error, dictionary, option and log-level constants
 * from native code into static finals. It then calls initIDs and picks an ffmpeg log level from
 * the levels the "ffmpeg" SLF4J logger has enabled. av_log_callback and LogMarkers turn each
 * ffmpeg level back into an SLF4J level plus a marker named after the ffmpeg level. The other
 * members are thin native declarations, plus pure helpers for size alignment and four-character
 * codes.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.base.TextUtils;
import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Platform;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.Pointer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

@PlatformTargets({
        @PlatformTarget(name = "libavutil/avutil.h")
        , @PlatformTarget(name = "libavutil/samplefmt.h")
        , @PlatformTarget(name = "libavutil/opt.h")
        , @PlatformTarget(name = "libavutil/imgutils.h")
        , @PlatformTarget(name = "libavutil/log.h")
        , @PlatformTarget(name = "libavutil/display.h")
        , @PlatformTarget(name = "pthread.h", platform = Platform.MacOS)
        , @PlatformTarget(name = "pthread.h", platform = Platform.Linux)
})
public class AVUtilLib extends FFmpegLibrary {

    // Reports failures of the static initializer; being a class-named category, its level is
    // configured apart from the ffmpeg category.
    private static Logger log = LoggerFactory.getLogger(AVUtilLib.class);
    // Category for ffmpeg's own messages: its enabled levels decide the native log level at class
    // init, and av_log_callback writes every forwarded line to it.
    private static Logger ffmpegLog = LoggerFactory.getLogger("ffmpeg");

    public static final long noPtsValue;

    public static final int unknownError;
    public static final int eofError;
    // Unlike the other constants, these two are read in field initializers, which run before the
    // static block, so a failure here escapes the block's try and is not logged by it.
    public static final int eagainError = AVERROR_EAGAIN();
    public static final int enomemError = AVERROR_ENOMEM();

    public static final int dictIgnoreSuffix;
    public static final int optSearchChildren;

    public static final int logQuiet;
    public static final int logPanic;
    public static final int logFatal;
    public static final int logError;
    public static final int logWarning;
    public static final int logInfo;
    public static final int logVerbose;
    public static final int logDebug;
    public static final int logTrace;

    static {
        // Constants are read before initIDs and before the log level is set, because the level
        // selection below and the callback and marker mapping all compare against them.
        try {
            noPtsValue = AV_NOPTS_VALUE();

            unknownError = AVERROR_UNKNOWN();
            eofError = AVERROR_EOF();

            dictIgnoreSuffix = AV_DICT_IGNORE_SUFFIX();
            optSearchChildren = AV_OPT_SEARCH_CHILDREN();

            logQuiet = AV_LOG_QUIET();
            logPanic = AV_LOG_PANIC();
            logFatal = AV_LOG_FATAL();
            logError = AV_LOG_ERROR();
            logWarning = AV_LOG_WARNING();
            logInfo = AV_LOG_INFO();
            logVerbose = AV_LOG_VERBOSE();
            logDebug = AV_LOG_DEBUG();
            logTrace = AV_LOG_TRACE();

            initIDs();

            // ffmpeg trace on
            if (ffmpegLog.isTraceEnabled()) {
                // The chain takes the first enabled SLF4J level from most to least detailed: trace
                // admits everything, debug stops at AV_LOG_VERBOSE, warn at AV_LOG_ERROR and error
                // at AV_LOG_FATAL. With none enabled, av_log_set_level is not called and the
                // native level stays as it was.
                av_log_set_level(AVUtilLib.logTrace);
            }
            // ffmpeg debug on
            else if (ffmpegLog.isDebugEnabled()) {
                av_log_set_level(AVUtilLib.logVerbose);
                // ffmpeg warn on
            } else if (ffmpegLog.isWarnEnabled()) {
                // AV_LOG_ERROR rather than AV_LOG_WARNING because av_log_callback logs ffmpeg
                // errors at warn and ffmpeg warnings at debug, so this admits exactly what a
                // warn-level logger would print.
                av_log_set_level(AVUtilLib.logError);
                // ffmpeg error on
            } else if (ffmpegLog.isErrorEnabled()) {
                av_log_set_level(AVUtilLib.logFatal);
            }
        } catch (Throwable t) {
            log.error("AVUtilLib failed in static initializer", t);
            // Rethrowing fails initialization of this class, so later uses of AVUtilLib raise
            // NoClassDefFoundError instead of running with unset constants.
            throw t;
        }
    }

    @NativeFunction
    private static native int AV_OPT_SEARCH_CHILDREN();

    @NativeFunction
    private static native int AV_DICT_IGNORE_SUFFIX();

    @NativeFunction
    private static native long AV_NOPTS_VALUE();

    @NativeFunction
    private static native int AV_LOG_QUIET();

    @NativeFunction
    private static native int AV_LOG_PANIC();

    @NativeFunction
    private static native int AV_LOG_FATAL();

    @NativeFunction
    private static native int AV_LOG_ERROR();

    @NativeFunction
    private static native int AV_LOG_WARNING();

    @NativeFunction
    private static native int AV_LOG_INFO();

    @NativeFunction
    private static native int AV_LOG_VERBOSE();

    @NativeFunction
    private static native int AV_LOG_DEBUG();

    @NativeFunction
    private static native int AV_LOG_TRACE();

    // The native name is a macro expression rather than an identifier, hence the different Java
    // method name.
    @NativeFunction(name = "AVERROR(EAGAIN)")
    private static native int AVERROR_EAGAIN();

    @NativeFunction(name = "AVERROR(ENOMEM)")
    private static native int AVERROR_ENOMEM();

    @NativeFunction
    private static native int AVERROR_UNKNOWN();

    @NativeFunction
    private static native int AVERROR_EOF();

    // Rounds size up to a multiple of alignment by adding alignment-1 and clearing the low bits;
    // e.g. size 13, alignment 8: 13+7=20, and 20 & ~7 = 16. Alignment 0 yields 0, and a size
    // within alignment-1 of Integer.MAX_VALUE overflows to a negative result.
    public static int alignSize(int size, int alignment) {
        // number must be power of 2
        return ((size + alignment - 1) & ~(alignment - 1));
    }

    @NativeExport
    private static native void initIDs();

    // ==========================================================================
    // AVFrame
    // ==========================================================================

    static native Pointer<AVFrame> av_frame_alloc();

    // Takes the address of the frame pointer so the native side can clear the caller's slot,
    // whereas av_frame_unref keeps the frame and only drops what it references.
    static native void av_frame_free(PPointer<AVFrame> frame);

    static native void av_frame_unref(Pointer<AVFrame> frame);

    // ==========================================================================
    // AVBuffer
    // ==========================================================================

    @NativeExport
    static native Pointer<AVBufferRef> av_buffer_create_cb(@NativeAlias(name = "uint8_t *") Pointer<Byte> data, int size, FreeAVBufferCallback free_callback, int flags);

    static native int av_buffer_get_ref_count(Pointer<AVBufferRef> buf);

    static native Pointer<AVBufferRef> av_buffer_ref(Pointer<AVBufferRef> buf);

    // Takes a pointer-to-pointer for the same reason as av_frame_free: the caller's reference slot
    // is cleared along with the reference.
    static native void av_buffer_unref(PPointer<AVBufferRef> buf);

    // ==========================================================================
    // Memory management
    // ==========================================================================

    public static native void av_free(Pointer<?> ptr);

    public static native Pointer<?> av_malloc(@NativeAlias(name = "size_t") long size);

    public static native Pointer<?> av_mallocz(@NativeAlias(name = "size_t") long nmemb);

    public static native Pointer<Byte> av_strdup(String s);

    public static native int av_samples_alloc(
        Pointer<Pointer<Byte>> audio_data,
        IntPointer linesize,
        int nb_channels,
        int nb_samples,
        AVSampleFormat sample_fmt,
        int align
    );

    // ==========================================================================
    // Byte FIFO (AVFifoBuffer)
    // ==========================================================================

    static native Pointer<AVFifoBuffer> av_fifo_alloc(int size);

    static native int av_fifo_size(Pointer<AVFifoBuffer> f);

    static native int av_fifo_space(Pointer<AVFifoBuffer> f);

    static native int av_fifo_grow(Pointer<AVFifoBuffer> f, int additional_space);

    static native int av_fifo_generic_write(Pointer<AVFifoBuffer> f, Pointer<?> src, int size, Pointer<?> func);

    static native int av_fifo_generic_read(Pointer<AVFifoBuffer> f, Pointer<?> dest, int buf_size, Pointer<?> func);

    static native void av_fifo_reset(Pointer<AVFifoBuffer> f);

    static native void av_fifo_free(Pointer<AVFifoBuffer> f);

    // ==========================================================================
    // Samples
    // ==========================================================================

    @NativeAlias(name = "const char*")
    static native String av_get_sample_fmt_name(AVSampleFormat sample_fmt);


    // ==========================================================================
    // Dictionary
    // ==========================================================================

    static native Pointer<AVDictionaryEntry> av_dict_get(Pointer<AVDictionary> m, String key, Pointer<AVDictionaryEntry> prev, int flags);

    // Takes the dictionary slot by reference because setting a key on an empty dictionary
    // allocates one and stores the new pointer there.
    static native int av_dict_set(PPointer<AVDictionary> pm, String key, String value, int flags);

    public static native void av_dict_free(PPointer<AVDictionary> m);

    // ==========================================================================
    // FIFO
    // ==========================================================================

    static native Pointer<AVFifo> av_fifo_alloc2(long elems, long elem_size, int flags);

    // The AVFifo calls count in elements of the elem_size passed to av_fifo_alloc2. Their handle
    // type differs from the AVFifoBuffer byte FIFO above, so handles of the two kinds cannot be
    // mixed.
    static native int av_fifo_can_read(Pointer<AVFifo> f);

    static native int av_fifo_can_write(Pointer<AVFifo> f);

    static native int av_fifo_grow2(Pointer<AVFifo> f, long inc);

    static native int av_fifo_write(Pointer<AVFifo> f, Pointer<?> buf, long nb_elems);

    static native int av_fifo_read(Pointer<AVFifo> f, Pointer<?> buf, long nb_elems);

    static native void av_fifo_reset2(Pointer<AVFifo> f);

    static native void av_fifo_freep2(PPointer<AVFifo> f);

    // ==========================================================================
    // AVOption
    // ==========================================================================

    public static native void av_opt_set_bin(Pointer<?> obj, String name, Pointer<?> val, int size, int search_flags);

    public static native void av_opt_set_int(Pointer<?> obj, String name, int val, int search_flags);

    // ==========================================================================
    // imgutils
    // ==========================================================================

    public static native void av_image_copy(@NativeAlias(name = "uint8_t **") PPointer<Byte> dst_data, IntPointer dst_linesizes,
                                            @NativeAlias(name = "const uint8_t **") PPointer<Byte> src_data, IntPointer src_linesizes,
                                            AVPixelFormat pix_fmt, int width, int height);

    public static native int av_image_alloc(@NativeAlias(name = "uint8_t **") PPointer<Byte> pointers, IntPointer linesizes, int w, int h, AVPixelFormat pix_fmt, int align);

    // ==========================================================================
    // Error
    // ==========================================================================

    public static native int av_strerror(int errnum, Pointer<Byte> errbuf, @NativeAlias(name = "size_t") long errbuf_size);

    // ==========================================================================
    // Log
    // ==========================================================================

    public static native int av_log_get_level();

    public static native void av_log_set_level(int level);

    // Forwards one ffmpeg message to the ffmpeg logger. A null message is dropped. Line separators
    // are removed so each message stays on one log line. The ffmpeg level picks both the marker
    // and the SLF4J level.
    static void av_log_callback(int level, String message) {
        if (message == null) {
            return;
        }

        final String line = message.replace(TextUtils.getLineSeparator(), "");
        final Marker marker = LogMarkers.markerForLevel(level);

        // Lower ffmpeg numbers are more severe, so the <= tests run from most to least severe:
        // panic and fatal go to error, error to warn, warning through verbose to debug, and debug
        // and trace to trace.
        if (level <= logFatal) {
            ffmpegLog.error(marker, line);
        } else if (level <= logError) {
            ffmpegLog.warn(marker, line);
        } else if (level <= logVerbose) {
            ffmpegLog.debug(marker, line);
        } else {
            ffmpegLog.trace(marker, line);
        }
    }

    // ==========================================================================
    // Display
    // ==========================================================================

    public static native double av_display_rotation_get(@NativeAlias(name = "int32_t*") IntPointer matrix);

    public static native void av_display_rotation_set(@NativeAlias(name = "int32_t*") IntPointer matrix, double angle);

    // ==========================================================================
    // packFourCc and packFourCcBigEndian are not actual ffmpeg functions
    // ==========================================================================

    public static int packFourCc(int c1, int c2, int c3, int c4) {
        // Packs four byte values little-endian, with c1 in the lowest byte: 'a','b','c','d' gives
        // 0x64636261. Arguments outside 0..255 spill into neighbouring bytes, and a c4 of 128 or
        // more makes the result negative.
        return c1 | (c2 << 8) | (c3 << 16) | (c4 << 24);
    }

    public static int packFourCcBigEndian(int c1, int c2, int c3, int c4) {
        // Packs the same bytes in reverse order, with c1 in the highest byte: 'a','b','c','d'
        // gives 0x61626364.
        return c4 | (c3 << 8) | (c2 << 16) | (c1 << 24);
    }

    // Passed to av_buffer_create_cb as its free_callback; free takes no arguments, so an
    // implementation must find what to release from its own state.
    @NativeBinding
    public interface FreeAVBufferCallback {
        void free();
    }

    // Markers named after the ffmpeg level constants; attaching one to each forwarded message
    // keeps the exact ffmpeg level that the coarser SLF4J mapping loses.
    public static class LogMarkers {
        public static final Marker quietMarker = MarkerFactory.getMarker("AV_LOG_QUIET");
        public static final Marker panicMarker = MarkerFactory.getMarker("AV_LOG_PANIC");
        public static final Marker fatalMarker = MarkerFactory.getMarker("AV_LOG_FATAL");
        public static final Marker errorMarker = MarkerFactory.getMarker("AV_LOG_ERROR");
        public static final Marker warningMarker = MarkerFactory.getMarker("AV_LOG_WARNING");
        public static final Marker infoMarker = MarkerFactory.getMarker("AV_LOG_INFO");
        public static final Marker verboseMarker = MarkerFactory.getMarker("AV_LOG_VERBOSE");
        public static final Marker debugMarker = MarkerFactory.getMarker("AV_LOG_DEBUG");
        public static final Marker traceMarker = MarkerFactory.getMarker("AV_LOG_TRACE");

        /**
         * Walks the thresholds from most detailed down and returns the first whose constant does
         * not exceed level, so a level between two constants takes the lower one. E.g. a level
         * between AV_LOG_WARNING and AV_LOG_INFO yields warningMarker, and anything below
         * AV_LOG_PANIC yields quietMarker.
         */
        public static Marker markerForLevel(int level) {
            if (level >= AVUtilLib.logTrace) {
                return traceMarker;
            } else if (level >= AVUtilLib.logDebug) {
                return debugMarker;
            } else if (level >= AVUtilLib.logVerbose) {
                return verboseMarker;
            } else if (level >= AVUtilLib.logInfo) {
                return infoMarker;
            } else if (level >= AVUtilLib.logWarning) {
                return warningMarker;
            } else if (level >= AVUtilLib.logError) {
                return errorMarker;
            } else if (level >= AVUtilLib.logFatal) {
                return fatalMarker;
            } else if (level >= AVUtilLib.logPanic) {
                return panicMarker;
            } else {
                return quietMarker;
            }
        }
    }

}
