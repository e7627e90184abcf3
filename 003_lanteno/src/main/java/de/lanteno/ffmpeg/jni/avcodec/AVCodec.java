/*
 * Maps a native libavcodec codec struct to Java. The native accessors read or write single fields.
 * The four static finders look a codec up by name or by AVCodecID through AVCodecLib, then turn
 * the native result into an AVCodec instance, or into null when nothing matches.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.Pointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "libavcodec/avcodec.h")
public class AVCodec extends Struct<AVCodec> {

	/**
	 * Read from native code during class initialization, so the native library has to be loaded
	 * before this class is first used.
	 */
	public static final long SIZEOF = SIZEOF();
	
	@NativeOnly
	private static native long SIZEOF();
	
	private AVCodec(long address) {
		super(address);
	}
	
	public native String name();
	public native String long_name();
	public native AVCodecID id();
	public native Pointer<Void> supported_samplerates();
	public native Pointer<Void> sample_fmts();
	public native int capabilities();
	public native void capabilities(int capabilities);
	
	public static AVCodec find_encoder_by_name(String name) {
		
		// A null pointer from the lookup becomes a null result; otherwise the struct is obtained
		// with get(). The other three finders follow the same pattern.
		Pointer<AVCodec> codec = AVCodecLib.avcodec_find_encoder_by_name(name);
		if (codec == null) {
			return null;
		}
				
		return codec.get();
	}
	
	public static AVCodec find_decoder_by_name(String name) {
		
		Pointer<AVCodec> codec = AVCodecLib.avcodec_find_decoder_by_name(name);
		if (codec == null) {
			return null;
		}
				
		return codec.get();
	}
	
	public static AVCodec find_decoder(AVCodecID id) {
		Pointer<AVCodec> codec = AVCodecLib.avcodec_find_decoder(id);
		if (codec == null) {
			return null;
		}
				
		return codec.get();
	}
	
	public static AVCodec find_encoder(AVCodecID id) {
		Pointer<AVCodec> codec = AVCodecLib.avcodec_find_encoder(id);
		if (codec == null) {
			return null;
		}
				
		return codec.get();
	}
}
