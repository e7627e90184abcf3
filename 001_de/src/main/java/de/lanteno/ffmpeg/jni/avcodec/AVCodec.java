/*
 * Java view of libavcodec's codec description struct: native accessors read its name, id,
 * capability bits and format lists. Static finders look up an encoder or decoder by name or by
 * codec id. Each finder turns a null native result into a null return, so a missing codec shows up
 * as null, not as an exception.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.Include;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

@Include(header = "libavcodec/avcodec.h")
public class AVCodec extends Struct<AVCodec>
{
    private AVCodec(long ptr)
    {
        super(ptr);
    }

    @SizeOf private static native long SIZEOF();

    /**
     * Native struct size, queried once when the class initialises.
     */
    public static final long SIZEOF = SIZEOF();

    public native String name();
    public native String long_name();
    
    public native AVCodecID id();

    public native Pointer<Void> supported_samplerates();
    public native Pointer<Void> sample_fmts();
    
    public native int capabilities();
    /**
     * Capability bits are an int bit set, so callers test and combine individual flags with
     * bitwise operations.
     */
    public native void capabilities(int value);
    
    public static AVCodec find_encoder_by_name(String name) 
    {
        Pointer<AVCodec> result = AVCodecLib.avcodec_find_encoder_by_name(name);
        return result == null ? null : result.get();
    }

    public static AVCodec find_decoder_by_name(String name) 
    {
        Pointer<AVCodec> result =  AVCodecLib.avcodec_find_decoder_by_name(name);
        return result == null ? null : result.get();
    }
    
    public static AVCodec find_decoder(AVCodecID codec_id) {
        Pointer<AVCodec> result =  AVCodecLib.avcodec_find_decoder(codec_id);
        return result == null ? null : result.get();
    }

    public static AVCodec find_encoder(AVCodecID codec_id) {
        Pointer<AVCodec> result = AVCodecLib.avcodec_find_encoder(codec_id);
        return result == null ? null : result.get();
    }
}
