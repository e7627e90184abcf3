/*
 * Gives Java access to the fields of a native FFmpeg frame, which carries decoded pictures or
 * audio samples, and handles its allocation and release. Most members are native getter and setter
 * pairs over struct fields, and AV_NUM_DATA_POINTERS sizes the per-plane arrays. The key_frame,
 * interlaced_frame and top_field_first pairs are emulated in Java over the flags bitmask. They use
 * flag constants fetched from native code while the class initializes.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.jni.NativeName;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.NativeOnly;

@PlatformTarget(name = "libavutil/frame.h")
public class AVFrame extends Struct<AVFrame> {
    public static final long SIZEOF;
    public static final int AV_NUM_DATA_POINTERS;

    static {
        SIZEOF = SIZEOF();
        AV_NUM_DATA_POINTERS = AV_NUM_DATA_POINTERS();
    }

    protected AVFrame(long peer) {
        super(peer);
    }

    /**
     * Frame flags, a combination of the AV_FRAME_FLAG_* constants.
     */
    public native int flags();

    public native void flags(int flags);

    /**
     * Returns one plane pointer per slot, AV_NUM_DATA_POINTERS in all. linesize() supplies the
     * matching line size for each plane.
     */
    @NativeName(name = "AV_NUM_DATA_POINTERS")
    public native Pointer<Byte>[] data();

    public native void data(@NativeName(name = "AV_NUM_DATA_POINTERS") Pointer<Byte>[] data);

    @NativeName(name = "AV_NUM_DATA_POINTERS")
    public native int[] linesize();

    public native void linesize(@NativeName(name = "AV_NUM_DATA_POINTERS") int[] linesize);

    public native PPointer<Byte> extended_data();

    public native void extended_data(@NativeAlias(name = "uint8_t **") PPointer<Byte> extended_data);

    public native int width();

    public native void width(int width);

    public native int height();

    public native void height(int height);

    public native int nb_samples();

    public native void nb_samples(int nb_samples);

    public native int format();

    public native void format(int format);

    public native AVPictureType pict_type();

    public native void pict_type(AVPictureType pict_type);

    public static final int AV_FRAME_FLAG_KEY = AV_FRAME_FLAG_KEY();

    /**
     * Reduces the bit to 0 or 1, whatever numeric value the flag constant has.
     */
    public int key_frame() {
        return (flags() & AV_FRAME_FLAG_KEY) != 0 ? 1 : 0;
    }

    /**
     * Any nonzero argument sets the flag and zero clears it, leaving other bits as they were. For
     * example, starting from flags 0, key_frame(5) leaves flags equal to AV_FRAME_FLAG_KEY. The
     * read-modify-write is two native calls, not one atomic update.
     */
    public void key_frame(int key_frame) {
        if ( key_frame != 0 ) {
            flags( flags() |  AV_FRAME_FLAG_KEY);
        }
        else {
            flags( flags() & ~AV_FRAME_FLAG_KEY);
        }
    }

    public native AVRational sample_aspect_ratio();

    public native void sample_aspect_ratio(AVRational sample_aspect_ratio);

    public native long pts();

    public native void pts(@NativeAlias(name = "int64_t") long pts);

    public native int quality();

    public native void quality(int quality);

    public native Pointer<Void> opaque();

    public native void opaque(Pointer<Void> opaque);

    public static final int AV_FRAME_FLAG_INTERLACED = AV_FRAME_FLAG_INTERLACED();

    public int interlaced_frame() {
        return (flags() & AV_FRAME_FLAG_INTERLACED) != 0 ? 1 : 0;
    }

    public void interlaced_frame(int interlaced_frame) {
        if ( interlaced_frame != 0 ) {
            flags( flags() |  AV_FRAME_FLAG_INTERLACED);
        }
        else {
            flags( flags() & ~AV_FRAME_FLAG_INTERLACED);
        }
    }

    public static final int AV_FRAME_FLAG_TOP_FIELD_FIRST = AV_FRAME_FLAG_TOP_FIELD_FIRST(); // If the content is interlaced, is top field displayed first.

    public int top_field_first() {
        return (flags() & AV_FRAME_FLAG_TOP_FIELD_FIRST) != 0 ? 1 : 0;
    }

    /**
     * Works like key_frame(int) but on this flag. Each of the three flag setters changes a single
     * bit, so they can be called in any order.
     */
    public void top_field_first(int top_field_first) {
        if ( top_field_first != 0 ) {
            flags( flags() |  AV_FRAME_FLAG_TOP_FIELD_FIRST);
        }
        else {
            flags( flags() & ~AV_FRAME_FLAG_TOP_FIELD_FIRST);
        }
    }

    public native int sample_rate();

    public native void sample_rate(int sample_rate);

    public native AVChannelLayout ch_layout();

    @NativeName(name = "AV_NUM_DATA_POINTERS")
    public native Pointer<AVBufferRef>[] buf();

    public native void buf(@NativeName(name = "AV_NUM_DATA_POINTERS") Pointer<AVBufferRef>[] buf);

    public native AVColorRange color_range();

    public native void color_range(AVColorRange color_range);

    public native AVColorPrimaries color_primaries();

    public native void color_primaries(AVColorPrimaries color_primaries);

    public native AVColorTransferCharacteristic color_trc();

    public native void color_trc(AVColorTransferCharacteristic color_trc);

    public native AVColorSpace colorspace();

    public native void colorspace(AVColorSpace colorspace);

    public native long best_effort_timestamp();

    public native long duration();

    @NativeFunction
    private static native int AV_NUM_DATA_POINTERS();

    public static AVFrame alloc() {
        return AVUtilLib.av_frame_alloc().get();
    }

    /**
     * av_frame_free takes the address of the frame pointer, so a temporary holder is built around
     * ptr. The finally block releases the holder even if the native call throws.
     */
    public void free() {
        PPointer<AVFrame> frame = PPointer.pointingTo(ptr);
        try {
            AVUtilLib.av_frame_free(frame);
        } finally {
            STDLib.free(frame);
        }
    }

    /**
     * Drops the frame's buffer references through av_frame_unref but keeps the frame itself
     * allocated for reuse.
     */
    void unref() {
        AVUtilLib.av_frame_unref(ptr);
    }

    @NativeOnly
    private static native long SIZEOF();

    @NativeFunction
    private static native int AV_FRAME_FLAG_KEY();

    @NativeFunction
    private static native int AV_FRAME_FLAG_INTERLACED();

    @NativeFunction
    private static native int AV_FRAME_FLAG_TOP_FIELD_FIRST();
}
