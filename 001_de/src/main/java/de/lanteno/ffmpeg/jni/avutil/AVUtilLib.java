/*
 * Declares JNI bindings to libavutil's frame, buffer, memory, dictionary, FIFO, option, image,
 * error and logging functions, and caches its macro constants in static fields. The static
 * initializer reads the constants from native code and calls initIDs. It then sets libavutil's log
 * level from how verbose the slf4j "ffmpeg" logger is. av_log_callback sends libavutil messages
 * back to that logger at a matching level. Because all of this runs at class initialization, a
 * native failure there leaves the whole class unusable.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.base.LineSeparators;
import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.jni.CType;
import de.lanteno.jni.Constant;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Platform;
import de.lanteno.jni.Pointer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

@Includes(value={
		@Include(value = "libavutil/avutil.h"),
		@Include(value = "libavutil/samplefmt.h"),
		@Include(value = "libavutil/opt.h"),
		@Include(value = "libavutil/imgutils.h"),
		@Include(value = "libavutil/log.h"),
		@Include(value="pthread.h", platform= Platform.MacOS),
		@Include(value="pthread.h", platform= Platform.Linux)
		})
public class AVUtilLib extends FFmpegLibrary {

	private static Logger logger = LoggerFactory.getLogger(AVUtilLib.class);
	private static Logger ffmpegLogger = LoggerFactory.getLogger("ffmpeg");

	public static final long noPtsValue;
	public static final int unknownError;
	// These two are set by field initializers, which run in textual order before the static block.
	// Their native calls therefore sit outside that block's logging try.
	public static final int eagainError = AVERROR_EAGAIN();
	public static final int enomemError = AVERROR_ENOMEM();
	public static final int eofError;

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

	// Rounds val up to the next multiple of aling, which must be a power of two for the mask to
	// work. For example, align(13, 8) = (13 + 7) & ~7 = 16, and align(16, 8) stays 16.
	public static int align(int val, int aling) {
		return (val + aling - 1) & ~(aling - 1);
	}

	// Packs four byte values into one int with a in the lowest byte, so makeTag(1, 2, 3, 4) =
	// 0x04030201. Arguments are not masked, so a value above 255 spills into the next byte.
	public static int makeTag(int a, int b, int c, int d) {
		return a | (b << 8) | (c << 16) | (d << 24);
	}

	// Uses the same packing with the byte order reversed, so makeBigEndianTag(1, 2, 3, 4) =
	// 0x01020304.
	public static int makeBigEndianTag(int a, int b, int c, int d) {
		return d | (c << 8) | (b << 16) | (a << 24);
	}

	static {
		// Any failure is logged and rethrown, so class initialization fails and later uses of the
		// class fail too.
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
			// Trace enables AV_LOG_TRACE, debug enables AV_LOG_VERBOSE, warn enables only
			// AV_LOG_ERROR and error enables only AV_LOG_FATAL. With none of these enabled, the
			// native level is left as it is. The choices match av_log_callback, so every message
			// libavutil lets through lands on an slf4j level that is enabled.
			if (ffmpegLogger.isTraceEnabled()) {
				av_log_set_level(logTrace);
			} else if (ffmpegLogger.isDebugEnabled()) {
				av_log_set_level(logVerbose);
			} else if (ffmpegLogger.isWarnEnabled()) {
				av_log_set_level(logError);
			} else if (ffmpegLogger.isErrorEnabled()) {
				av_log_set_level(logFatal);
			}
		} catch (Throwable t) {
			logger.error("AVUtilLib failed in static initializer", t);
			throw t;
		}
	}

	@Constant(value = "AVERROR(EAGAIN)")
	private static native int AVERROR_EAGAIN();

	@Constant(value = "AVERROR(ENOMEM)")
	private static native int AVERROR_ENOMEM();

	@NativeExport
	private native static void initIDs();

	native static Pointer<AVFrame> av_frame_alloc();
	// Takes a pointer to the frame pointer so libavutil can free the frame and null the caller's
	// pointer. av_frame_unref, by contrast, only releases the frame's buffers and leaves the frame
	// reusable.
	native static void av_frame_free(PPointer<AVFrame> avFrame);
	native static void av_frame_unref(Pointer<AVFrame> avFrame);

	native static int av_frame_get_channels(Pointer<AVFrame> frame);
	native static void av_frame_set_channels(Pointer<AVFrame> frame, int channels);
	native static long av_frame_get_best_effort_timestamp(Pointer<AVFrame> frame);
	native static long av_frame_get_pkt_duration(Pointer<AVFrame> frame);

	/*
	 * Buffers
	 */

	@NativeExport
	native static Pointer<AVBufferRef> av_buffer_create_cb(
			@CType(value = "uint8_t *") Pointer<Byte> buffer, int size, FreeAVBufferCallback free0, int flags);

	native static int av_buffer_get_ref_count(Pointer<AVBufferRef> buffer);
	native static Pointer<AVBufferRef> av_buffer_ref(Pointer<AVBufferRef> buffer);
	// Takes a pointer to the reference so libavutil can clear the caller's copy after dropping one
	// count.
	native static void av_buffer_unref(PPointer<AVBufferRef> buffer);

	public native static void av_free(Pointer<?> ptr);

	public native static Pointer<?> av_malloc(@CType(value = "size_t") long size);
	public native static Pointer<?> av_mallocz(@CType(value = "size_t") long size);
	public native static Pointer<Byte> av_strdup(String str);

	public native static int av_samples_alloc(Pointer<Pointer<Byte>> audio_data, IntPointer linesize,
			int nb_channels, int nb_samples, AVSampleFormat sample_fmt, int align);

	/*
	* AVSampleFormat
	*/
     native @CType(value = "const char*") static String av_get_sample_fmt_name(AVSampleFormat sampleFormat);


	/*
	 * Dictionary
	 */

	/**
	 * Get a dictionary entry with matching key.
	 *
	 * @param dict     dictionary to search in
	 * @param key      entry key to search for
	 * @param prev     previous matching element to find the next one
	 * @param flags    matching flags, e.g. AV_DICT_IGNORE_SUFFIX
	 * @return found entry
	 */
	native static Pointer<AVDictionaryEntry> av_dict_get(
	Pointer<AVDictionary> dict, String key, Pointer<AVDictionaryEntry> prev, int flags);

	/**
	 * Set the given entry in the dictionary.
	 *
	 * @param pm pointer to a pointer to a dictionary struct
	 * @param key entry key to add
	 * @param value entry value to add
	 * @return >= 0 on success otherwise an error code <0
	 */
	native static int av_dict_set(PPointer<AVDictionary> pm, String key,
		String value, int flags);

    /**
     * Free all the memory allocated for an AVDictionary struct
     * and all keys and values.
     */
	 public native static void av_dict_free(PPointer<AVDictionary> m);

	/*
	 * AVFifoBuffer
	 */

    native static Pointer<AVFifoBuffer> av_fifo_alloc(int size);
    native static int av_fifo_size(Pointer<AVFifoBuffer> fifo);
    native static int av_fifo_space(Pointer<AVFifoBuffer> fifo);
    native static int av_fifo_grow(Pointer<AVFifoBuffer> fifo, int additional_space);
    native static int av_fifo_generic_write(Pointer<AVFifoBuffer> fifo, Pointer<?> src, int size,
    		Pointer<?> callback);
    native static int av_fifo_generic_read(Pointer<AVFifoBuffer> fifo, Pointer<?> dest, int buflen,
    		Pointer<?> callback);
    native static void av_fifo_reset(Pointer<AVFifoBuffer> fifo);
    native static void av_fifo_free(Pointer<AVFifoBuffer> fifo);

/*
 * av_opt_*
 */

 public native static void av_opt_set_bin(Pointer<?> obj, String name,
         Pointer<?> val, int size, int searchFlags);

 public native static void av_opt_set_int(Pointer<?> obj, String name,
		 int val, int searchFlags);

	// Copies a width by height image plane by plane, using each side's own line sizes, so source
	// and destination may differ in padding.
	public native static void av_image_copy(
			@CType(value = "uint8_t **") PPointer<Byte> dst_data, IntPointer dst_linesizes,
			@CType(value = "const uint8_t **") PPointer<Byte> src_data, IntPointer src_linesizes,
			AVPixelFormat pix_fmt, int width, int height);

	// Fills pointers and linesizes with the planes of one new buffer whose lines are aligned to
	// align bytes. A negative return is an error code.
	public native static int av_image_alloc(@CType(value = "uint8_t **") PPointer<Byte> pointers,
			IntPointer linesizes, int w, int h, AVPixelFormat pix_fmt, int align);

	/*
 * Error handling
 */

	public native static int av_strerror(int errnum, Pointer<Byte> errbuf, @CType(value = "size_t") long errbufSize);

	/*
	 * Logging
	 */

	public native static int av_log_get_level();

	public native static void av_log_set_level(int level);

	// Null messages are dropped, and platform line separators are removed so that each message
	// makes one log line. Lower libavutil levels are more severe, so the checks run from most
	// severe up. Panic and fatal go to error, error goes to warn, warning through verbose go to
	// debug, and anything above verbose goes to trace. For example, a libavutil warning is logged
	// at slf4j debug.
	static void av_log_callback(int level, String message) {
		if (message == null) {
			return;
		}
		message = message.replace(LineSeparators.platform(), "");
		final Marker marker = LogMarkers.markerForLevel(level);
		if (level <= logFatal) {
			ffmpegLogger.error(marker, message);
		} else if (level <= logError) {
			ffmpegLogger.warn(marker, message);
		} else if (level <= logVerbose) {
			ffmpegLogger.debug(marker, message);
		} else {
			ffmpegLogger.trace(marker, message);
		}
	}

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

	// Java side of the free function passed to av_buffer_create_cb as free0.
	@NativeBinding
	public interface FreeAVBufferCallback {
		public void free();
	}
}
