/*
 * Binds the native utility library. At class load it reads error codes, flags and log levels from
 * native constants. It then exposes static natives for frames, reference-counted buffers, memory,
 * dictionaries, FIFOs, options, images, error strings and display matrices. The static block fills
 * the constants, calls initIDs and sets the native log level from the slf4j "ffmpeg" logger.
 * av_log_callback routes native messages back into that same logger. Two small pure helpers round
 * sizes up to an alignment and pack four-character codes.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.base.LineSeparators;
import de.lanteno.ffmpeg.jni.NativeLibrary;
import de.lanteno.jni.CType;
import de.lanteno.jni.Constant;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Platform;
import de.lanteno.jni.Pointer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

@Includes(headers = {
        @Include(header = "libavutil/avutil.h"),
        @Include(header = "libavutil/samplefmt.h"),
        @Include(header = "libavutil/opt.h"),
        @Include(header = "libavutil/imgutils.h"),
        @Include(header = "libavutil/log.h"),
        @Include(header = "libavutil/display.h"),
        @Include(header = "pthread.h", platform = Platform.MacOS),
        @Include(header = "pthread.h", platform = Platform.Linux),
})
public class AVUtilLib extends NativeLibrary {

    // Reports failures of the static initializer itself, apart from forwarded native output.
    private static Logger log = LoggerFactory.getLogger(AVUtilLib.class);



    // Receives forwarded native messages, and its enabled level also decides the native log level
    // at class load.
    private static Logger ffmpegLog = LoggerFactory.getLogger("ffmpeg");

    // These finals are assigned in the static block, so each native constant is read once per
    // class load.
    public static final long noPtsValue;

    public static final int errorUnknown;
    public static final int errorEof;
    // Field initializers run in textual order before the static block below and outside its try,
    // so a failure here is not logged by that block.
    public static final int errorAgain = AVERROR_EAGAIN();
    public static final int errorNoMem = AVERROR_ENOMEM();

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
        try {
            noPtsValue = AV_NOPTS_VALUE();

            errorUnknown = AVERROR_UNKNOWN();
            errorEof = AVERROR_EOF();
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

            // Reached only after every constant above has been read; any earlier failure skips it
            // and the level setup.
            initIDs();
            // map the slf4j level of the "ffmpeg" logger onto the native log level
            if(ffmpegLog.isTraceEnabled()) {
                av_log_set_level(AVUtilLib.logTrace);
            } else if(ffmpegLog.isDebugEnabled()) {
                av_log_set_level(AVUtilLib.logVerbose);
            } else if(ffmpegLog.isWarnEnabled()) {
                // Warn maps to the native error level and error alone maps to fatal. With error
                // logging also off, no branch runs and the native level stays as it was.
                av_log_set_level(AVUtilLib.logError);
            } else if(ffmpegLog.isErrorEnabled()) {
                av_log_set_level(AVUtilLib.logFatal);
            }
        } catch (Throwable throwable) {
            // A failed static initializer surfaces once to the first caller, and later uses fail
            // with NoClassDefFoundError without this cause, so it is logged here first.
            log.error("AVUtilLib failed in static initializer", throwable);
            throw throwable;
        }
    }

    // AVERROR is a macro applied to an errno code, so the C expression is given explicitly.
    @Constant(expression="AVERROR(EAGAIN)")
    private static native int AVERROR_EAGAIN();

    @Constant(expression="AVERROR(ENOMEM)")
    private static native int AVERROR_ENOMEM();

    @NativeExport
    private static native void initIDs();

    static native Pointer<AVFrame> av_frame_alloc();

    // Free functions take a pointer to the pointer because the native call also clears it.
    static native void av_frame_free(PPointer<AVFrame> f);
    static native void av_frame_unref(Pointer<AVFrame> f);

    // Wraps existing data in a reference-counted buffer whose release is handed to the Java
    // FreeAVBufferCallback.
    @NativeExport
    static native Pointer<AVBufferRef> av_buffer_create_cb(@CType(type="uint8_t *") Pointer<Byte> data, int size, FreeAVBufferCallback freeCallback, int flags);
    static native int av_buffer_get_ref_count(Pointer<AVBufferRef> buf);
    static native Pointer<AVBufferRef> av_buffer_ref(Pointer<AVBufferRef> buf);
    static native void av_buffer_unref(PPointer<AVBufferRef> buf);


    public static native void av_free(Pointer<?> ptr);

    public static native Pointer<?> av_malloc(@CType(type="size_t") long bytes);

    public static native Pointer<?> av_mallocz(@CType(type="size_t") long bytes);

    public static native Pointer<Byte> av_strdup(String str);

    public static native int av_samples_alloc(Pointer<Pointer<Byte>> audio_data, IntPointer linesize, int nb_channels, int nb_samples, AVSampleFormat sample_fmt, int align);
    
    
    @CType(type="const char*")
    static native String av_get_sample_fmt_name(AVSampleFormat sample_fmt);

    
    
    // Passing the previously returned entry as prev continues the search after it, so repeated
    // calls iterate over matching entries. dictIgnoreSuffix makes the key match as a prefix.
    static native Pointer<AVDictionaryEntry> av_dict_get(Pointer<AVDictionary> m, String key, Pointer<AVDictionaryEntry> prev, int flags);
    static native int av_dict_set(PPointer<AVDictionary> pm, String key, String value, int flags);
    
    public static native void av_dict_free(PPointer<AVDictionary> m);



    // The FIFO counts in elements of elem_size bytes; reads and writes move nb_elems elements, and
    // can_read and can_write report how many fit.
    static native Pointer<AVFifo> av_fifo_alloc2(long elem_size, long nb_elems, int flags);
    static native int av_fifo_can_read(Pointer<AVFifo> f);
    static native int av_fifo_can_write(Pointer<AVFifo> f);
    static native int av_fifo_grow2(Pointer<AVFifo> f, long inc);
    static native int av_fifo_write(Pointer<AVFifo> f, Pointer<?> buf, long nb_elems);
    static native int av_fifo_read(Pointer<AVFifo> f, Pointer<?> buf, long nb_elems);
    static native void av_fifo_reset2(Pointer<AVFifo> f);
    static native void av_fifo_freep2(PPointer<AVFifo> f);



    public static native void av_opt_set_bin(Pointer<?> obj, String name, Pointer<?> val, int size, int search_flags);
    public static native void av_opt_set_int(Pointer<?> obj, String name, int val, int search_flags);

    public static native void av_image_copy(@CType(type="uint8_t **") PPointer<Byte> dst_data, IntPointer dst_linesizes, @CType(type="const uint8_t **") PPointer<Byte> src_data, IntPointer src_linesizes, AVPixelFormat pix_fmt, int width, int height);
    public static native int av_image_alloc(@CType(type="uint8_t **") PPointer<Byte> pointers, IntPointer linesizes, int w, int h, AVPixelFormat pix_fmt, int align);
    
    
    public static native int av_strerror(int errnum, Pointer<Byte> errbuf, @CType(type="size_t") long errbuf_size);

    public static native int av_log_get_level();
    public static native void av_log_set_level(int level);



    // Lower native levels are more severe, so the chain of <= checks picks the first matching
    // band. Panic and fatal go to error, error goes to warn, warning through verbose go to debug,
    // and anything above verbose goes to trace. A null message is dropped.
    static void av_log_callback(int level, String message) {
        if(message==null) {
            return;
        }
        // Removes the platform line separator wherever it occurs, since native messages carry
        // their own trailing newline.
        String msg = message.replace(LineSeparators.lineSeparator(), "");
        // The marker keeps the exact native level, which the four slf4j levels below cannot tell
        // apart.
        Marker marker = LogLevelMarkers.forLevel(level);
        if (level <= logFatal) {
            ffmpegLog.error(marker, msg);
        } else if (level <= logError) {
            ffmpegLog.warn(marker, msg);
        } else if (level <= logVerbose) {
            ffmpegLog.debug(marker, msg);
        } else {
            ffmpegLog.trace(marker, msg);
        }
    }

    public static native double av_display_rotation_get(@CType(type="int32_t*") IntPointer matrix);

    public static native void av_display_rotation_set(@CType(type="int32_t*") IntPointer matrix, double angle);

    
    @Constant
    private static native long AV_NOPTS_VALUE();

    @Constant
    private static native int AVERROR_UNKNOWN();
    @Constant
    private static native int AVERROR_EOF();

    @Constant
    private static native int AV_DICT_IGNORE_SUFFIX();

    @Constant
    private static native int AV_OPT_SEARCH_CHILDREN();
    
    @Constant
    private static native int AV_LOG_QUIET();
    @Constant
    private static native int AV_LOG_PANIC();
    @Constant
    private static native int AV_LOG_FATAL();
    @Constant
    private static native int AV_LOG_ERROR();
    @Constant
    private static native int AV_LOG_WARNING();
    @Constant
    private static native int AV_LOG_INFO();
    @Constant
    private static native int AV_LOG_VERBOSE();
    @Constant
    private static native int AV_LOG_DEBUG();
    @Constant
    private static native int AV_LOG_TRACE();

    // Rounds value up to the next multiple of alignment, and the mask only works when alignment is
    // a power of two. With 13 and 8 it computes (13 + 7) & ~7 = 16, and 16 stays 16.
    public static int alignValue(int value, int alignment) {
        return ((value + alignment - 1) & ~(alignment - 1));
    }

    // Puts the first argument in the lowest byte, so 1, 2, 3, 4 gives 0x04030201. Arguments are
    // ORed without masking, so each must lie in 0 to 255 or the bytes overlap.
    public static int fourCcLittleEndian(int a, int b, int c, int d) {
        return a | b<<8 | c<<16 | d<<24;
    }

    // Puts the first argument in the highest byte, so 1, 2, 3, 4 gives 0x01020304.
    public static int fourCcBigEndian(int a, int b, int c, int d) {
        return d | c<<8 | b<<16 | a<<24;
    }
}
