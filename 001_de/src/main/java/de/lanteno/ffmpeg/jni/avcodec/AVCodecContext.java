/*
 * Java wrapper around libavcodec's codec context. Each getter/setter pair reads or writes the
 * struct field of the same name through native code, and the constants are fetched from native
 * code once during class initialisation. The lifecycle follows the legacy avcodec API: alloc with
 * a codec, set fields, open, then encode or decode, use flush_buffers to drop buffered data, and
 * call free once at the end. Every encode and decode method allocates a temporary int
 * out-parameter, calls the native function, turns errors into FFmpegException and reports whether
 * a packet or frame came out.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVBufferRef;
import de.lanteno.ffmpeg.jni.avutil.AVColorPrimaries;
import de.lanteno.ffmpeg.jni.avutil.AVColorRange;
import de.lanteno.ffmpeg.jni.avutil.AVColorSpace;
import de.lanteno.ffmpeg.jni.avutil.AVColorTransferCharacteristic;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVMediaType;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.CType;
import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.NativeName;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;
import de.lanteno.media.av.FourCC;
import de.lanteno.jni.Callback;

@Include(header = "libavcodec/avcodec.h")
public class AVCodecContext extends Struct<AVCodecContext>
{
    /**
     * Wraps an existing native address held in the Struct base as ptr. Every native call below
     * passes that address.
     */
    protected AVCodecContext(long ptr)
    {
        super(ptr);
    }

    public native AVMediaType codec_type();
    public native void codec_type(AVMediaType value);
    
    
    public native Pointer<AVCodec> codec();
    public native AVCodecID codec_id();
    public native void codec_id(AVCodecID value);
    
    /**
     * A raw tag of zero means no tag is set and maps to null; any other value is packed into a
     * FourCC.
     */
    public FourCC codec_tag() {
        final int codec_tag = codec_tag0();
        return codec_tag != 0 ? FourCC.of(codec_tag) : null; 
    }
    /**
     * The inverse of the getter: null is written as zero, so a null FourCC read back stays null.
     */
    public void codec_tag(FourCC fourCC) {
        codec_tag0(fourCC != null ? fourCC.getCode() : 0);
    }
    
    @NativeName(name="codec_tag")
    private native int codec_tag0();
    
    @NativeName(name="codec_tag")
    private native void codec_tag0(int value);
    
    public native int bit_rate();
    public native void bit_rate(int value);
    
    public native int coded_width();
    public native void coded_width(int value);
    
    public native int coded_height();
    public native void coded_height(int value);
    
    public native AVPixelFormat pix_fmt();
    public native void pix_fmt(AVPixelFormat value);

    public native int bits_per_coded_sample();
    public native void bits_per_coded_sample(int value);

    public native Pointer<AVFrame> coded_frame();

    /**
     * The setter is private, so Java callers can read this field but cannot change it.
     */
    private native void coded_frame(Pointer<AVFrame> ptr);
    
    public native int thread_count();
    public native void thread_count(int value);
    
    public native int profile();
    public native void profile(int value);
    
    public native int level();
    public native void level(int value);
    
    @Constant private static native int FF_LEVEL_UNKNOWN();
    
    public native int skip_loop_filter();
    public native void skip_loop_filter(int value);
    
    public native int skip_idct();
    public native void skip_idct(int value);
    
    public native int skip_frame();
    public native void skip_frame(int value);
    
    public native int flags();
    public native void flags(int value);
    
    public native int flags2();
    public native void flags2(int value);
    
    public native BytePointer extradata();
    public native void extradata(@CType(type="uint8_t*")BytePointer value);
    
    public native int extradata_size();
    public native void extradata_size(int value);
    
    public native AVRational time_base();
    public native void time_base(AVRational value);
    
    /**
     * Kept apart from time_base: this one describes packet timestamps, while time_base is the
     * codec's own time unit.
     */
    public native AVRational pkt_timebase();
    public native void pkt_timebase(AVRational value);
    
    public native int delay();
    public native void delay(int value);
    
    public native int ticks_per_frame();
    public native void ticks_per_frame(int value);

    public native int width();
    public native void width(int value);
    
    public native int height();
    public native void height(int value);
    
    public native int gop_size();
    public native void gop_size(int value);
    
    public native int has_b_frames();
    public native void has_b_frames(int value);
    
    public native int max_b_frames();
    public native void max_b_frames(int value);
    
    public native AVRational sample_aspect_ratio();
    public native void sample_aspect_ratio(AVRational value);
    
    public native int scenechange_threshold();
    public native void scenechange_threshold(int value);

    public native int intra_dc_precision();
    public native void intra_dc_precision(int value);
    
    public native int keyint_min();
    public native void keyint_min(int value);
    
    public native AVColorPrimaries color_primaries();
    public native void color_primaries(AVColorPrimaries value);
    
    public native AVColorTransferCharacteristic color_trc();
    public native void color_trc(AVColorTransferCharacteristic value);
    
    public native AVColorSpace colorspace();
    public native void colorspace(AVColorSpace value);
    
    public native AVColorRange color_range();
    public native void color_range(AVColorRange value);
    
    public native int workaround_bugs();
    public native void workaround_bugs(int value);
    
    public native int strict_std_compliance();
    public native void strict_std_compliance(int value);
    
    /**
     * Levels written to strict_std_compliance, exposed through the public finals below.
     */
    @Constant private static native int FF_COMPLIANCE_VERY_STRICT();
    @Constant private static native int FF_COMPLIANCE_STRICT();
    @Constant private static native int FF_COMPLIANCE_NORMAL();
    @Constant private static native int FF_COMPLIANCE_UNOFFICIAL();
    @Constant private static native int FF_COMPLIANCE_EXPERIMENTAL();

    public native AVFieldOrder field_order();
    public native void field_order(AVFieldOrder value);

    public native int sample_rate();
    public native void sample_rate(int value);
    
    public native int channels();
    public native void channels(int value);

    public native AVSampleFormat sample_fmt();
    public native void sample_fmt(AVSampleFormat value);

    public native int frame_size();
    public native void frame_size(int value);
    
    public native int block_align();
    public native void block_align(int value);
    
    /**
     * The channel layout is a 64-bit mask, so it is read and written as a long rather than an int.
     */
    public native long channel_layout();
    public native void channel_layout(long value);
    
    // constants
    public static final int FF_LEVEL_UNKNOWN = FF_LEVEL_UNKNOWN();

    public static final int FF_COMPLIANCE_VERY_STRICT = FF_COMPLIANCE_VERY_STRICT();
    public static final int FF_COMPLIANCE_STRICT = FF_COMPLIANCE_STRICT();
    public static final int FF_COMPLIANCE_NORMAL = FF_COMPLIANCE_NORMAL();
    public static final int FF_COMPLIANCE_UNOFFICIAL = FF_COMPLIANCE_UNOFFICIAL();
    public static final int FF_COMPLIANCE_EXPERIMENTAL = FF_COMPLIANCE_EXPERIMENTAL();

    /**
     * Despite its name this is a setter: it installs a Java callback as the context's get_buffer2
     * hook through AVCodecLib, using this context's native address.
     */
    public void getBuffer2(GetBuffer2Callback callback) {
        AVCodecLib.av_codec_context_set_get_buffer2_cb(ptr, callback);
    }

    /**
     * Also a setter: installs the Java callback that native code calls to choose a pixel format.
     */
    public void getFormat(GetFormatCallback callback) {
        AVCodecLib.av_codec_context_set_get_format_cb(ptr, callback);
    }
    
    public native int refcounted_frames();
    public native void refcounted_frames(int value);

    public native float qblur();
    public native void qblur(float value);
    
    public native int qmin();
    public native void qmin(int value);
    
    public native int qmax();
    public native void qmax(int value);
    
    public native int max_qdiff();
    public native void max_qdiff(int value);
    
    
    public native int rc_buffer_size();
    public native void rc_buffer_size(int value);
    
    public native int rc_max_rate();
    public native void rc_max_rate(int value);
    
    public native int rc_min_rate();
    public native void rc_min_rate(int value);
    
    public native int rc_initial_buffer_occupancy();
    public native void rc_initial_buffer_occupancy(int value);
    
    public native int error_concealment();
    public native void error_concealment(int value);
    
    public native int initial_padding();
    public native void initial_padding(int value);
    
    /**
     * Reference to a hardware device context; hardware decoders use it to reach their device.
     */
    public native Pointer<AVBufferRef> hw_device_ctx();
    public native void hw_device_ctx(Pointer<AVBufferRef> value);
    
    // constants
    
    @Constant private static native int FF_BUG_QPEL_CHROMA();
    /**
     * Bit flags for the workaround_bugs field; combine them with bitwise OR.
     */
    public static final int FF_BUG_QPEL_CHROMA = FF_BUG_QPEL_CHROMA();
    
    @Constant private static native int FF_BUG_STD_QPEL();
    public static final int FF_BUG_STD_QPEL = FF_BUG_STD_QPEL();
    
    @Constant private static native int FF_BUG_QPEL_CHROMA2();
    public static final int FF_BUG_QPEL_CHROMA2 = FF_BUG_QPEL_CHROMA2();

    
    /**
     * Bit flags for the error_concealment field.
     */
    @Constant private static native int FF_EC_GUESS_MVS();
    public static final int FF_EC_GUESS_MVS = FF_EC_GUESS_MVS();
    
    @Constant private static native int FF_EC_DEBLOCK();
    public static final int FF_EC_DEBLOCK = FF_EC_DEBLOCK();
    
    
    /**
     * Bit flags for flags(), for example ORed in to request global headers.
     */
    @Constant private static native int AV_CODEC_FLAG_GLOBAL_HEADER();
    public static final int AV_CODEC_FLAG_GLOBAL_HEADER = AV_CODEC_FLAG_GLOBAL_HEADER();
    
    @Constant private static native int AV_CODEC_FLAG_INTERLACED_DCT();
    public static final int AV_CODEC_FLAG_INTERLACED_DCT = AV_CODEC_FLAG_INTERLACED_DCT();
    
    @Constant private static native int AV_CODEC_FLAG_INTERLACED_ME();
    public static final int AV_CODEC_FLAG_INTERLACED_ME = AV_CODEC_FLAG_INTERLACED_ME();
    
    
    @SizeOf private static native long SIZEOF();

    public static final long SIZEOF = SIZEOF();

    /**
     * Reads codec.ptr, so a null codec throws NullPointerException before any native call is made.
     */
    public static AVCodecContext alloc(AVCodec codec) 
    {
        Pointer<AVCodecContext> result = AVCodecLib.avcodec_alloc_context3(codec.ptr);
        
        return result.get();
    }
    
    public void flush_buffers() 
    {
        AVCodecLib.avcodec_flush_buffers(ptr);
    }
    
    /**
     * avcodec_free_context takes a pointer to the context pointer, so a temporary PPointer holding
     * this address is built first. The finally block frees that holder even if the native call
     * throws. Do not use this object after free returns.
     */
    public void free() 
    {
        PPointer<AVCodecContext> ctx_ptr = PPointer.pointingTo(ptr);
        
        try {
            AVCodecLib.avcodec_free_context(ctx_ptr);
            
        } finally {
            STDLib.free(ctx_ptr);
        }
    }


    /**
     * options may carry a dictionary of codec options. The native result code goes to
     * FFmpegException.checkError.
     */
    public void open(AVCodec codec, PPointer<AVDictionary> options) 
    {
        int result = AVCodecLib.avcodec_open2(ptr, codec.ptr, options);
        FFmpegException.checkError(result);
    }
    
    /**
     * A null frame is passed on to native code as a null pointer, which in this API drains delayed
     * packets at end of stream. Returns true only when got_pkt was set to a non-zero value,
     * meaning pkt now holds output.
     */
    public boolean encode_video2(AVPacket pkt, AVFrame frame) 
    {
        IntPointer got_pkt = IntPointer.allocate();
        
        try {
            int result = AVCodecLib.avcodec_encode_video2(ptr, pkt.ptr, frame == null ? null : frame.ptr, got_pkt);
            FFmpegException.checkError(result);
            
            // got_pkt is read before the finally block frees it. If checkError throws, the
            // temporary int is still released.
            return got_pkt.getInt() != 0;
            
        } finally {
            STDLib.free(got_pkt);
        }
    }

    /**
     * Same contract as encode_video2, for audio frames.
     */
    public boolean encode_audio2(AVPacket pkt, AVFrame frame) 
    {
        IntPointer got_pkt = IntPointer.allocate();
        
        try {
            int result = AVCodecLib.avcodec_encode_audio2(ptr, pkt.ptr, frame == null ? null : frame.ptr, got_pkt);
            FFmpegException.checkError(result);
            
            return got_pkt.getInt() != 0;
            
        } finally {
            STDLib.free(got_pkt);
        }
    }
    
    /**
     * Unlike decode_audio4, this leaves the packet unchanged. Returns true when a decoded picture
     * was written into frame.
     */
    public boolean decode_video2(AVFrame frame, AVPacket pkt) 
    {
        IntPointer got_frame = IntPointer.allocate();
        
        try {
            int result = AVCodecLib.avcodec_decode_video2(ptr, frame.ptr, got_frame, pkt.ptr);
            FFmpegException.checkError(result);
            
            return got_frame.getInt() != 0;
            
        } finally {
            STDLib.free(got_frame);
        }
    }
    
    /**
     * Decodes part of a packet and advances the packet past the consumed bytes, so callers can
     * call again with the same packet until its size reaches zero. A negative result throws before
     * the packet is touched.
     */
    public boolean decode_audio4(AVFrame frame, AVPacket pkt) 
    {
        IntPointer got_frame = IntPointer.allocate();
        
        try {
            int result = AVCodecLib.avcodec_decode_audio4(ptr, frame.ptr, got_frame, pkt.ptr);
            
            if (result < 0) {
                throw new FFmpegException(FFmpegException.describeError(result));
            }
            
            // shrink the packet by the part that was consumed
            pkt.size(pkt.size() - Math.min(pkt.size(), result));
            pkt.data(pkt.data().plus(result));
            
            return got_frame.getInt() != 0;
            
        } finally {
            STDLib.free(got_frame);
        }
    }

    /**
     * Java side of the get_buffer2 hook installed by getBuffer2. Parameters mirror the native
     * hook, and the int return is the hook's status code.
     */
    @Callback
    public interface GetBuffer2Callback
    {

        public int get_buffer2(Pointer<AVCodecContext> avctx, Pointer<AVFrame> frame, int flags);
    
    }

    /**
     * Java side of the format hook installed by getFormat. fmt points at the candidate pixel
     * format values, and the return value is the chosen one.
     */
    @Callback
    public interface GetFormatCallback
    {

        public int get_format(Pointer<AVCodecContext> avctx, IntPointer fmt);

    }
}
