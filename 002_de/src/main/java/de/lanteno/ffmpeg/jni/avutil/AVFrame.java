/*
 * Exposes a native frame's fields as getter and setter pairs, including plane pointer, line size
 * and buffer arrays sized by AV_NUM_DATA_POINTERS. Colour range, colour space, best-effort
 * timestamp, packet duration and channel count are read through av_frame_get accessor functions
 * instead of direct field access, and range and space come back as Java enums. alloc, unref and
 * free manage the native frame's lifetime.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Imports;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.Named2;
import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;
import de.lanteno.jni.Tagged;

@Imports("libavutil/frame.h")
public class AVFrame extends Struct<AVFrame> {
    /**
     * Both constants are read from native code when the class initialises.
     */
    public static final long SIZEOF = SIZEOF();
    public static final int AV_NUM_DATA_POINTERS = AV_NUM_DATA_POINTERS();

    protected AVFrame(long ptr) {
        super(ptr);
    }

    /**
     * One element per data pointer slot; planes beyond AV_NUM_DATA_POINTERS are reached through
     * extended_data.
     */
    @Named2("AV_NUM_DATA_POINTERS")
    public native Pointer<Byte>[] data();

    public native void data(@Named2("AV_NUM_DATA_POINTERS") Pointer<Byte>[] data);

    @Named2("AV_NUM_DATA_POINTERS")
    public native int[] linesize();

    public native void linesize(@Named2("AV_NUM_DATA_POINTERS") int[] linesize);

    public native PPointer<Byte> extended_data();

    public native void extended_data(@Labeled("uint8_t **") PPointer<Byte> data);

    public native int width();

    public native void width(int width);

    public native int height();

    public native void height(int height);

    public native int nb_samples();

    public native void nb_samples(int nbSamples);

    public native int format();

    public native void format(int format);

    public native AVPictureType pict_type();

    public native void pict_type(AVPictureType pictType);

    public native int key_frame();

    public native void key_frame(int key_frame);

    //struct AVRational	sample_aspect_ratio
    public native AVRational sample_aspect_ratio();

    public native void sample_aspect_ratio(AVRational sample_aspect_ratio);

    public native long pts();

    public native void pts(@Labeled("int64_t") long pts);

    public native long pkt_pts();

    public native void pkt_pts(@Labeled("int64_t") long pkt_pts);

    public native int quality();

    public native void quality(int quality);

    public native Pointer<Void> opaque();

    public native void opaque(Pointer<Void> opaque);

    public native int interlaced_frame();

    public native void interlaced_frame(int interlacedFrame);

    public native int top_field_first();

    public native void top_field_first(int topFieldFirst);

    public native int sample_rate();

    public native void sample_rate(int sampleRate);

    public native long channel_layout();

    public native void channel_layout(@Labeled("uint64_t") long channel_layout);

    @Named2("AV_NUM_DATA_POINTERS")
    public native Pointer<AVBufferRef>[] buf();

    public native void buf(@Named2("AV_NUM_DATA_POINTERS") Pointer<AVBufferRef>[] buf);

    public native PPointer<AVBufferRef> extended_buf();

    public AVColorRange color_range() {
        // The native integer is turned into an enum through fromValue, so any unknown value
        // follows PointerHelper.enumOf.
        return AVColorRange.fromValue(AVUtilLib.av_frame_get_color_range(ptr));
    }

    public AVColorSpace colorspace() {
        return AVColorSpace.fromValue(AVUtilLib.av_frame_get_colorspace(ptr));
    }

    public long best_effort_timestamp() {
        return AVUtilLib.av_frame_get_best_effort_timestamp(ptr);
    }
    private native void best_effort_timestamp(long bet);
    // frame duration in AVStream.time_base units, or 0 if unknown
    public long pkt_duration() {
        return AVUtilLib.av_frame_get_pkt_duration(ptr);
    }
    private native void pkt_duration(@Labeled("int64_t") long pkt_duration);

    public int channels() {
        // Read and written through accessor functions instead of a direct field binding.
        return AVUtilLib.av_frame_get_channels(ptr);
    }

    public void channels(int channels) {
        AVUtilLib.av_frame_set_channels(ptr, channels);
    }



    @NativeBinding
    private static native long SIZEOF();

    @Tagged
    private static native int AV_NUM_DATA_POINTERS();

    public static AVFrame alloc() {
        // Returns a frame with no data buffers; the caller or a decoder fills it before use.
        return AVUtilLib.av_frame_alloc().get();
    }

    public void free() {
        // Passes a pointer to this frame's address so the native free can release the frame and
        // clear the pointer; this object must not be used afterwards.
        AVUtilLib.av_frame_free(PPointer.pointingTo(ptr).collect());
    }

    public void unref() {
        // Drops the data buffers and resets fields but keeps the frame itself for reuse, unlike
        // free.
        AVUtilLib.av_frame_unref(ptr);
    }

}
