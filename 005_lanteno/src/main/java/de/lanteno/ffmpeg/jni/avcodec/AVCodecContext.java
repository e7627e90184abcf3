/*
 * Java view of a libavcodec AVCodecContext, the per-stream codec state. Paired native getters and
 * setters read and write its fields, native constants expose libavcodec flag and level values, and
 * a few wrappers call into AVCodecLib. The lifecycle runs alloc with an AVCodec, then field setup
 * and callback installation, then open, and finally free, which releases the native context.
 * codec_tag is translated between its raw integer and CodecTag objects; every other accessor maps
 * directly onto the native field of the same name.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVBufferRef;
import de.lanteno.ffmpeg.jni.avutil.AVChannelLayout;
import de.lanteno.ffmpeg.jni.avutil.AVColorPrimaries;
import de.lanteno.ffmpeg.jni.avutil.AVColorRange;
import de.lanteno.ffmpeg.jni.avutil.AVColorSpace;
import de.lanteno.ffmpeg.jni.avutil.AVColorTransferCharacteristic;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVMediaType;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.NativeField;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeSizeof;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.media.av.CodecTag;

@NativeHeader(value = "libavcodec/avcodec.h")
public class AVCodecContext extends Struct<AVCodecContext> {
    protected AVCodecContext(long ptr) {
        super(ptr);
    }

    public native AVMediaType codec_type();

    public native void codec_type(AVMediaType t);

    public native Pointer<AVCodec> codec();

    public native AVCodecID codec_id();

    public native void codec_id(AVCodecID id);

    /**
     * A raw tag of 0 means no tag is set and maps to null; any other value is looked up through
     * CodecTag.forCode.
     */
    public CodecTag codec_tag() {
        int t = codec_tag0();
        return (t != 0) ? CodecTag.forCode(t).getTag() : null;
    }

    /**
     * Inverse of codec_tag(): null writes 0, which clears the tag, and any other tag writes its
     * code as an int, so null comes back as null.
     */
    public void codec_tag(final CodecTag t) {
        codec_tag0((t != null) ? t.getCode().toInt() : 0);
    }

    /**
     * These raw accessors are private and bound by NativeField to the native codec_tag member,
     * because a second no-argument codec_tag() cannot coexist with the CodecTag-typed getter
     * above.
     */
    @NativeField(value = "codec_tag")
    private native int codec_tag0();

    @NativeField(value = "codec_tag")
    private native void codec_tag0(int t);

    public native int bit_rate(); // the average bitrate

    public native void bit_rate(int bitrate);

    public native int coded_width();

    public native void coded_width(int width);

    public native int coded_height();

    public native void coded_height(int height);

    public native AVPixelFormat pix_fmt();

    public native void pix_fmt(AVPixelFormat fmt);

    public native int bits_per_coded_sample();

    public native void bits_per_coded_sample(int bits);

    /**
     * libavcodec reads this when the context is opened, so set it before open; 0 leaves the thread
     * count to libavcodec.
     */
    public native int thread_count();

    public native void thread_count(int threads);

    public native int profile();

    public native void profile(int profile);

    /**
     * An unset level equals FF_LEVEL_UNKNOWN below.
     */
    public native int level();

    public native void level(int level);

    public native int skip_loop_filter();

    public native void skip_loop_filter(int skip_loop_filter);

    public native int skip_idct();

    public native void skip_idct(int skip_idct);

    public native int skip_frame();

    public native void skip_frame(int skip_frame);

    /**
     * Bitmask of AV_CODEC_FLAG_* bits, such as the constants at the end of this class; to add one
     * without losing others, write flags(flags() | AV_CODEC_FLAG_GLOBAL_HEADER).
     */
    public native int flags();

    public native void flags(int flags);

    public native int flags2();

    public native void flags2(int flags2);

    // extra binary data needed for some codecs
    public native BytePointer extradata();

    /**
     * The buffer and extradata_size must describe the same bytes, because libavcodec reads that
     * many bytes from this address and frees the buffer together with the context. The buffer
     * therefore needs av_malloc memory with AV_INPUT_BUFFER_PADDING_SIZE spare bytes, which
     * AvBufferAllocator provides.
     */
    public native void extradata(@NativeType(value = "uint8_t*") BytePointer extradata);

    public native int extradata_size();

    public native void extradata_size(int extradata_size);

    /**
     * time_base is the unit of frame timestamps, while pkt_timebase below is the unit of packet
     * timestamps; both are exchanged as AVRational values.
     */
    public native AVRational time_base();

    public native void time_base(AVRational time_base);

    public native AVRational pkt_timebase();

    public native void pkt_timebase(AVRational pkt_timebase);

    public native int delay();

    public native void delay(int delay);

    public native int ticks_per_frame();

    public native void ticks_per_frame(int ticks_per_frame);

    /**
     * picture width / height.
     * 
     * Encoding: MUST be set by user. Decoding: May be set by the user before
     * opening the decoder if known e.g. from the container.
     */
    public native int width();

    public native void width(int width);

    public native int height();

    public native void height(int height);

    /**
     * the number of pictures in a group of pictures, or 0 for intra_only.
     */
    public native int gop_size();

    public native void gop_size(int gop_size);

    public native int has_b_frames();

    public native void has_b_frames(int has_b_frames);

    /**
     * maximum number of b pictures between p pictures.
     */
    public native int max_b_frames();

    public native void max_b_frames(int max_b_frames);

    /**
     * sample aspect ratio (0 if unknown). That is the width of a pixel divided by
     * the height of the pixel.
     */
    public native AVRational sample_aspect_ratio();

    public native void sample_aspect_ratio(AVRational sample_aspect_ratio);

    public native int intra_dc_precision();

    public native void intra_dc_precision(int intra_dc_precision);

    public native int keyint_min();

    public native void keyint_min(int keyint_min);

    public native AVColorPrimaries color_primaries();

    public native void color_primaries(AVColorPrimaries primaries);

    /**
     * color transfer characteristic.
     */
    public native AVColorTransferCharacteristic color_trc();

    public native void color_trc(AVColorTransferCharacteristic trc);

    /**
     * YUV colorspace type.
     */
    public native AVColorSpace colorspace();

    public native void colorspace(AVColorSpace colorspace);

    /**
     * MPEG vs JPEG YUV range.
     */
    public native AVColorRange color_range();

    public native void color_range(AVColorRange color_range);

    public native int workaround_bugs();

    public native void workaround_bugs(int workaround_bugs);

    /**
     * strictly follow the standard (MPEG-4, ...).
     * 
     * - encoding: Set by user. - decoding: Set by user. Setting this to
     * FF_COMPLIANCE_STRICT or higher means the encoder/decoder will generally
     * bit-exactly follow the standards.
     * 
     * Setting this to FF_COMPLIANCE_UNOFFICIAL or lower will allow unofficial
     * extensions.
     * 
     * Setting this to FF_COMPLIANCE_EXPERIMENTAL will enable some experimental
     * settings.
     */
    public native int strict_std_compliance();

    public native void strict_std_compliance(int strict_std_compliance);

    /**
     * picture field order.
     */
    public native AVFieldOrder field_order();

    public native void field_order(AVFieldOrder field_order);

    /*
     * samples per sec.
     */
    public native int sample_rate();

    public native void sample_rate(int sample_rate);

    /**
     * sound sample format.
     */
    public native AVSampleFormat sample_fmt();

    public native void sample_fmt(AVSampleFormat sample_fmt);

    /**
     * The number of samples per frame, by channel.
     */
    public native int frame_size();

    public native void frame_size(int frame_size);

    public native int block_align();

    public native void block_align(int block_align);

    /**
     * Audio channel layout.
     */
    public native AVChannelLayout ch_layout();

    public native void ch_layout(AVChannelLayout ch_layout);

    public native float qblur();

    public native void qblur(float qblur);

    public native int qmin();

    public native void qmin(int qmin);

    public native int qmax();

    public native void qmax(int qmax);

    public native int max_qdiff();

    public native void max_qdiff(int max_qdiff);

    public native int rc_buffer_size();

    public native void rc_buffer_size(int rc_buffer_size);

    public native int rc_max_rate();

    public native void rc_max_rate(int rc_max_rate);

    public native int rc_min_rate();

    public native void rc_min_rate(int rc_min_rate);

    /**
     * Bitmask combining FF_EC_GUESS_MVS and FF_EC_DEBLOCK, used when decoding damaged input.
     */
    public native int error_concealment();

    public native void error_concealment(int error_concealment);

    public native int initial_padding();

    public native void initial_padding(int initial_padding);

    public native int rc_initial_buffer_occupancy();

    public native void rc_initial_buffer_occupancy(int rc_initial_buffer_occupancy);

    public native Pointer<AVBufferRef> hw_device_ctx();

    public native void hw_device_ctx(Pointer<AVBufferRef> hw_device_ctx);

    /**
     * Each constant is loaded once, during class initialisation, by calling its private native
     * method. The class cannot initialise unless the native library is loaded, and the values come
     * from the linked libavcodec.
     */
    @NativeConstant
    private static native int FF_LEVEL_UNKNOWN();

    /**
     * Compare level() against this value, not against a fixed number, to detect an unset level.
     */
    public static final int FF_LEVEL_UNKNOWN = FF_LEVEL_UNKNOWN();

    @NativeConstant
    private static native int FF_COMPLIANCE_VERY_STRICT();

    /**
     * Values for strict_std_compliance, descending numerically from VERY_STRICT to EXPERIMENTAL,
     * so "at or above FF_COMPLIANCE_STRICT" is a plain integer comparison.
     */
    public static final int FF_COMPLIANCE_VERY_STRICT = FF_COMPLIANCE_VERY_STRICT();

    @NativeConstant
    private static native int FF_COMPLIANCE_STRICT();

    public static final int FF_COMPLIANCE_STRICT = FF_COMPLIANCE_STRICT();

    @NativeConstant
    private static native int FF_COMPLIANCE_NORMAL();

    public static final int FF_COMPLIANCE_NORMAL = FF_COMPLIANCE_NORMAL();

    /**
     * Allow unofficial extensions.
     */
    @NativeConstant
    private static native int FF_COMPLIANCE_UNOFFICIAL();

    public static final int FF_COMPLIANCE_UNOFFICIAL = FF_COMPLIANCE_UNOFFICIAL();

    /**
     * Allow nonstandardized experimental things.
     */
    @NativeConstant
    private static native int FF_COMPLIANCE_EXPERIMENTAL();

    public static final int FF_COMPLIANCE_EXPERIMENTAL = FF_COMPLIANCE_EXPERIMENTAL();

    @NativeConstant
    private static native int FF_BUG_QPEL_CHROMA();

    public static final int FF_BUG_QPEL_CHROMA = FF_BUG_QPEL_CHROMA();

    @NativeConstant
    private static native int FF_BUG_STD_QPEL();

    public static final int FF_BUG_STD_QPEL = FF_BUG_STD_QPEL();

    @NativeConstant
    private static native int FF_BUG_QPEL_CHROMA2();

    public static final int FF_BUG_QPEL_CHROMA2 = FF_BUG_QPEL_CHROMA2();

    @NativeConstant
    private static native int FF_EC_GUESS_MVS();

    public static final int FF_EC_GUESS_MVS = FF_EC_GUESS_MVS();

    @NativeConstant
    private static native int FF_EC_DEBLOCK();

    public static final int FF_EC_DEBLOCK = FF_EC_DEBLOCK();

    /**
     * Place global headers in extradata instead of every keyframe.
     */
    @NativeConstant
    private static native int AV_CODEC_FLAG_GLOBAL_HEADER();

    /**
     * Set in flags before open so that the encoder puts its headers once into extradata, which
     * libavcodec fills during open.
     */
    public static final int AV_CODEC_FLAG_GLOBAL_HEADER = AV_CODEC_FLAG_GLOBAL_HEADER();

    /**
     * Use interlaced DCT.
     */
    @NativeConstant
    private static native int AV_CODEC_FLAG_INTERLACED_DCT();

    public static final int AV_CODEC_FLAG_INTERLACED_DCT = AV_CODEC_FLAG_INTERLACED_DCT();

    /**
     * Use interlaced motion estimation.
     */
    @NativeConstant
    private static native int AV_CODEC_FLAG_INTERLACED_ME();

    public static final int AV_CODEC_FLAG_INTERLACED_ME = AV_CODEC_FLAG_INTERLACED_ME();

    /**
     * Installs the get_buffer2 callback on this context.
     *
     * @param callback the callback
     */
    public void getBuffer2(AVCodecContext.GetBuffer2Callback callback) {
        // Passes this context's native address and the callback to AVCodecLib, which registers the
        // callback as the native get_buffer2 hook; libavcodec calls that hook when it needs frame
        // memory.
        AVCodecLib.av_codec_context_set_get_buffer2_cb(ptr, callback);
    }

    /**
     * Installs the get_format callback on this context.
     *
     * @param callback the callback
     */
    public void getFormat(AVCodecContext.GetFormatCallback callback) {
        // Same pattern for get_format, which libavcodec calls during decoding so that the caller
        // can pick a pixel format from the candidates it offers.
        AVCodecLib.av_codec_context_set_get_format_cb(ptr, callback);
    }

    @NativeSizeof
    private static native long SIZEOF();
    public static final long SIZEOF = SIZEOF();

    public static AVCodecContext alloc(AVCodec c) {
        // Allocates the context with avcodec_alloc_context3, which fills in defaults for codec c,
        // and wraps the returned address. c must not be null, since its ptr field is read
        // directly. Release the result with free().
        return AVCodecLib.avcodec_alloc_context3(c.ptr).get();
    }

    public void flush_buffers() {
        AVCodecLib.avcodec_flush_buffers(ptr);
    }

    public void free() {
        // avcodec_free_context takes a pointer to the context pointer, so a one-slot native holder
        // is allocated for this address, and the finally block frees that holder even if the call
        // throws. After this call the context memory is gone and this object must not be used
        // again.
        PPointer pp = PPointer.allocate(this.ptr);
        try {
            AVCodecLib.avcodec_free_context(pp);
        } finally {
            STDLib.free(pp);
        }
    }

    public void open(AVCodec codec, PPointer<AVDictionary> dict) {
        // Opens the codec with the options in dict; libavcodec consumes the entries it recognises
        // and leaves the rest in the dictionary. The return code goes through
        // FFmpegException.check, which is where a failed open is reported.
        FFmpegException.check(AVCodecLib.avcodec_open2(ptr, codec.ptr, dict));
    }

}
