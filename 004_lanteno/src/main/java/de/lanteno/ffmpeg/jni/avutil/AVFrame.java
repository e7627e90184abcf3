/*
 * Exposes FFmpeg's AVFrame to Java, for decoded video pictures and audio samples alike. Plain
 * fields use native getters and setters. The per-plane arrays data, linesize and buf are sized by
 * AV_NUM_DATA_POINTERS, a constant read from native code when the class loads. A few properties go
 * through av_frame_get_/av_frame_set_ accessor functions instead of direct field access. A frame's
 * life runs from alloc, through optional unref to drop its buffers for reuse, to free, which
 * releases the frame itself.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.ArrayLength;
import de.lanteno.jni.CType;
import de.lanteno.jni.Constant;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;

@NativeHeader(
        value = {"libavutil/frame.h"}
)

public class AVFrame extends Struct<AVFrame> {
    public static final long SIZEOF = SIZEOF();
    // Read from the native header at class initialization rather than hard-coded, so the array
    // lengths below always match the compiled library.
    public static final int AV_NUM_DATA_POINTERS = AV_NUM_DATA_POINTERS();

    protected AVFrame(long address) {
        super(address);
    }

    @NativeFunction
    private static native long SIZEOF();

    @Constant
    private static native int AV_NUM_DATA_POINTERS();

    // One pointer per plane. Packed formats use only index 0, while planar YUV uses indices 0 to
    // 2, each paired with the linesize at the same index.
    public native @ArrayLength(value = "AV_NUM_DATA_POINTERS")
    Pointer<Byte>[] data();

    public native void data(@ArrayLength(value = "AV_NUM_DATA_POINTERS")
                            Pointer<Byte>[] val);

    // Bytes per row of each plane, which can exceed the visible width because of padding. For
    // example, a 1918-pixel 8-bit luma plane may report 1920, so rows must be stepped by linesize,
    // not width.
    public native @ArrayLength(value = "AV_NUM_DATA_POINTERS")
    int[] linesize();

    public native void linesize(@ArrayLength(value = "AV_NUM_DATA_POINTERS")
                                int[] val);

    // For audio with more channels than AV_NUM_DATA_POINTERS, the planes beyond the data array are
    // reached only through this pointer-to-pointer.
    public native PPointer<Byte> extended_data();

    public native void extended_data(@CType("uint8_t **")
                                     PPointer<Byte> val);

    public native int width();

    public native void width(int val);

    public native int height();

    public native void height(int val);

    public native int nb_samples();

    public native void nb_samples(int val);

    // An int rather than an enum, because it holds a pixel format for video frames and a sample
    // format for audio frames.
    public native int format();

    public native void format(int val);

    public native AVPictureType pict_type();

    public native void pict_type(AVPictureType val);

    public native int key_frame();

    public native void key_frame(int val);

    public native AVRational sample_aspect_ratio();

    public native void sample_aspect_ratio(AVRational val);

    public native long pts();

    public native void pts(@CType("int64_t") long val);

    // Only a getter is exposed for this field, so it is read-only from Java.
    public native long pkt_pts();

    public native int quality();

    public native void quality(int val);

    public native Pointer<Void> opaque();

    public native void opaque(Pointer<Void> val);

    public native int interlaced_frame();

    public native void interlaced_frame(int val);

    public native int top_field_first();

    public native void top_field_first(int val);

    public native int sample_rate();

    public native void sample_rate(int val);

    // uint64_t carried in a signed long, so a layout with the top bit set reads as negative.
    // Compare it bitwise, not numerically.
    public native long channel_layout();

    public native void channel_layout(@CType("uint64_t") long val);

    // The reference-counted buffers that own the memory behind data. The frame's data stays valid
    // only while these references are held.
    public native @ArrayLength(value = "AV_NUM_DATA_POINTERS")
    Pointer<AVBufferRef>[] buf();

    public native void buf(@ArrayLength(value = "AV_NUM_DATA_POINTERS")
                           Pointer<AVBufferRef>[] val);

    public native AVColorRange color_range();

    public native void color_range(AVColorRange val);

    public native AVColorPrimaries color_primaries();

    public native void color_primaries(AVColorPrimaries val);

    public native AVColorTransferCharacteristic color_trc();

    public native void color_trc(AVColorTransferCharacteristic val);

    public native AVColorSpace colorspace();

    public native void colorspace(AVColorSpace val);


    // This getter and the three accessors below go through av_frame_get_/av_frame_set_ functions
    // rather than reading the struct field directly.
    public long best_effort_timestamp() {
        return AVUtilLib.av_frame_get_best_effort_timestamp(this.ptr);
    }

    public long pkt_duration() {
        return AVUtilLib.av_frame_get_pkt_duration(this.ptr);
    }

    public int channels() {
        return AVUtilLib.av_frame_get_channels(this.ptr);
    }

    public void channels(int val) {
        AVUtilLib.av_frame_set_channels(this.ptr, val);
    }

    /*
     * Allocates a new AVFrame.
     */
    public static AVFrame alloc() {
        return AVUtilLib.av_frame_alloc().get();
    }

    // Frees through a temporary pointer-to-pointer, and that pointer is itself freed in finally.
    // av_frame_free also drops the frame's buffer references, so neither this object nor the
    // buffers it held may be used afterwards.
    public void free() {
        final PPointer<AVFrame> pp = PPointer.create(this.ptr);
        try {
            AVUtilLib.av_frame_free(pp);
        } finally {
            STDLib.free(pp);
        }
    }

    // Package-private. It drops the buffer references and resets the fields but keeps the frame
    // allocated, so the same AVFrame can be filled again.
    void unref() {
        AVUtilLib.av_frame_unref(this.ptr);
    }
}
