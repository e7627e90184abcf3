package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.ArraySize;
import de.lanteno.jni.CType;
import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

/**
 * This structure describes decoded (raw) audio or video data.
 * <p>
 * AVFrame must be allocated using AVUtilLib.av_frame_alloc(). Note that this only allocates
 * the AVFrame itself, the buffers for the data must be managed through other means.
 * AVFrame must be freed with av_frame_free().
 * </p>
 * <p>
 * AVFrame is typically allocated once and then reused multiple times to hold different data
 * (e.g. a single AVFrame to hold frames received from a decoder). In such a case, AVUtilLib.av_frame_unref()
 * will free any references held by the frame and reset it to its original clean state before it is reused again.
 * <br>
 * The data described by an AVFrame is usually reference counted through the AVBuffer API.
 * The underlying buffer references are stored in AVFrame.buf / AVFrame.extended_buf. An
 * AVFrame is considered to be reference counted if at least one reference is set, i.e. if AVFrame.buf[0]
 * != NULL.
 * <br>
 * In such a case, every single data plane must be contained in one of the buffers in AVFrame.buf
 * or AVFrame.extended_buf. There may be a single buffer for all the data, or one separate buffer for each
 * plane, or anything in between.
 * </p>
 * <p>
 * sizeof (AVFrame) must not be used outside libav*. The data layout of AVFrame is not part of the ABI.
 * </p>
 * <p>
 * Unless other is specified, descriptions of additional AVFrame fields in this binding
 * are omitted. Please see the documentation of the underlying C library.
 * </p>
 */
@Include(value = "libavutil/frame.h")
public class AVFrame extends Struct<AVFrame> {
    public static final long SIZEOF;
    /**
     * This is the length of the data, linesize and buf arrays; the array setters declare the same
     * length.
     */
    public static final int AV_NUM_DATA_POINTERS;
    
    static {
        // Both constants come from native calls while the class initializes. If either call fails,
        // AVFrame cannot be used for the rest of the JVM's life.
        SIZEOF = SIZEOF();
        AV_NUM_DATA_POINTERS = AV_NUM_DATA_POINTERS();
    }

    @Constant
    private static native int AV_NUM_DATA_POINTERS();

    protected AVFrame(long pointer) {
        super(pointer);
    }

    @ArraySize(value = "AV_NUM_DATA_POINTERS")
    public native Pointer<Byte>[] data();

    public native void data(@ArraySize(value = "AV_NUM_DATA_POINTERS") Pointer<Byte>[] value);

    /**
     * Bytes per row for each plane, which may be more than the visible width because of padding.
     * For 1920-wide YUV420P, linesize[0] is at least 1920 and linesize[1] is at least 960.
     */
    @ArraySize(value = "AV_NUM_DATA_POINTERS")
    public native int[] linesize();

    public native void linesize(@ArraySize(value = "AV_NUM_DATA_POINTERS") int[] value);

    /**
     * For audio with more planes than AV_NUM_DATA_POINTERS, the extra plane pointers are reachable
     * only through this, not through data().
     */
    public native PPointer<Byte> extended_data();

    public native void extended_data(@CType(value = "uint8_t **") PPointer<Byte> value);

    public native int width();

    public native void width(int value);

    public native int height();

    public native void height(int value);

    public native int nb_samples();

    public native void nb_samples(int value);

    /**
     * For video this holds an AVPixelFormat number (see AVPixelFormat.fromValue), and for audio a
     * sample format number. Compare it with value(), not ordinal().
     */
    public native int format();

    public native void format(int value);

    public native AVPictureType pict_type();

    public native void pict_type(AVPictureType value);

    public native int key_frame();

    public native void key_frame(int value);

    public native AVRational sample_aspect_ratio();

    public native void sample_aspect_ratio(AVRational value);

    /**
     * Holds AV_NOPTS_VALUE (Long.MIN_VALUE) when the frame has no timestamp.
     */
    public native long pts();

    public native void pts(@CType(value = "int64_t") long value);

    public native int quality();

    public native void quality(int value);

    public native Pointer<Void> opaque();

    public native void opaque(Pointer<Void> value);

    public native int interlaced_frame();

    public native void interlaced_frame(int value);

    public native int top_field_first();

    public native void top_field_first(int value);

    public native int sample_rate();

    public native void sample_rate(int value);

    public native AVChannelLayout ch_layout();

    @ArraySize(value = "AV_NUM_DATA_POINTERS")
    public native Pointer<AVBufferRef>[] buf();

    public native void buf(@ArraySize(value = "AV_NUM_DATA_POINTERS") Pointer<AVBufferRef>[] value);

    public native AVColorRange color_range();

    public native void color_range(AVColorRange value);

    public native AVColorPrimaries color_primaries();

    public native void color_primaries(AVColorPrimaries value);

    public native AVColorTransferCharacteristic color_trc();

    public native void color_trc(AVColorTransferCharacteristic value);

    public native AVColorSpace colorspace();

    public native void colorspace(AVColorSpace value);

    public native long best_effort_timestamp();

    public native long duration();
    
    /**
     * Allocate an AVFrame and set its fields to default values.
     * @return null when the frame could not be allocated; otherwise pointer to allocated frame.
     */
    public static AVFrame alloc() {
        Pointer<AVFrame> retVal = AVUtilLib.av_frame_alloc();
        return retVal.get();
    }
    
    /**
     * Free the frame and any dynamically allocated objects in it.
     */
    public void free() {
        // av_frame_free takes the address of the frame pointer, so ptr is first put into a native
        // holder. Nothing here clears ptr, so this object must not be used or freed again
        // afterwards.
        PPointer<AVFrame> ref = PPointer.of(ptr);
        try {
            AVUtilLib.av_frame_free(ref);
        } finally {
            // The holder is native memory of its own. Releasing it in finally keeps it from
            // leaking when av_frame_free throws.
            STDLib.free(ref);
        }
    }
    
    /**
     * Unlike free(), this keeps the AVFrame struct allocated, and this wrapper stays usable for
     * the next frame.
     */
    void unref() {
        AVUtilLib.av_frame_unref(ptr);
    }

    @SizeOf
    private static native long SIZEOF();
}
