/*
 * Java view of a libavcodec AVCodec descriptor held at a native address. Instance accessors read
 * its fields through native methods, and static finders look codecs up by name or by AVCodecID
 * through AVCodecLib.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeSizeof;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

/**
 * Codec description from libavcodec.
 */
@NativeHeader(value = "libavcodec/avcodec.h")
public class AVCodec extends Struct<AVCodec> {

    private AVCodec(long ptr) {
        super(ptr);
    }

    public native String name();

    public native String long_name();

    public native AVCodecID id();

    public native Pointer<Void> supported_samplerates();

    public native Pointer<Void> sample_fmts();

    public native int capabilities();

    public native void capabilities(int capabilities);

    /**
     * A null Pointer from the lookup becomes a null result instead of being dereferenced, so
     * callers must test for null; the other three finders do the same.
     */
    public static AVCodec find_encoder_by_name(String class_name) {
        @SuppressWarnings("unchecked")
        Pointer<AVCodec> p = AVCodecLib.avcodec_find_encoder_by_name(class_name);
        return p == null ? null : p.get();
    }

    public static AVCodec find_decoder_by_name(String class_name) {
        @SuppressWarnings("unchecked")
        Pointer<AVCodec> p = AVCodecLib.avcodec_find_decoder_by_name(class_name);
        return p == null ? null : p.get();
    }

    public static AVCodec find_decoder(AVCodecID codec_id) {
        @SuppressWarnings("unchecked")
        Pointer<AVCodec> p = AVCodecLib.avcodec_find_decoder(codec_id);
        return p == null ? null : p.get();
    }

    public static AVCodec find_encoder(AVCodecID codec_id) {
        @SuppressWarnings("unchecked")
        Pointer<AVCodec> p = AVCodecLib.avcodec_find_encoder(codec_id);
        return p == null ? null : p.get();
    }

    @NativeSizeof
    private static native long SIZEOF();
    /**
     * Filled once during class initialisation by a native call, so the native library must be
     * loadable before this class is first used.
     */
    public static final long SIZEOF = SIZEOF();
}
