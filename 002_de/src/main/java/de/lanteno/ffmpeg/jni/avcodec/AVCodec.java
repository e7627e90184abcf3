/*
 * Wraps a native codec descriptor: the instance accessors read its fields through native methods,
 * and the static finders look a codec up by name or AVCodecID through AVCodecLib and wrap the
 * result. Each finder returns null when the native lookup yields a null pointer, so callers must
 * check before use.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;
import de.lanteno.jni.Imports;

@Imports("libavcodec/avcodec.h")
public class AVCodec extends Struct<AVCodec> {

	/**
	 * Native struct size, read once at class initialization.
	 */
	public static final long SIZEOF = SIZEOF();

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

	public static AVCodec find_encoder_by_name(String cname) {
		Pointer<AVCodec> ptr = AVCodecLib.avcodec_find_encoder_by_name(cname);
		return ptr == null ? null : ptr.get();
	}

	public static AVCodec find_decoder_by_name(String cname) {
		Pointer<AVCodec> ptr = AVCodecLib.avcodec_find_decoder_by_name(cname);
		return ptr == null ? null : ptr.get();
	}

	public static AVCodec find_decoder(AVCodecID id) {
		Pointer<AVCodec> ptr = AVCodecLib.avcodec_find_decoder(id);
		return ptr == null ? null : ptr.get();
	}

	public static AVCodec find_encoder(AVCodecID id) {
		Pointer<AVCodec> ptr = AVCodecLib.avcodec_find_encoder(id);
		return ptr == null ? null : ptr.get();
	}

	@NativeBinding
	private static native long SIZEOF();
}
