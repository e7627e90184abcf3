/*
 * Declares the native swresample entry points that SwrContext wraps; they are package-private, so
 * other code goes through that class.
 */
package de.lanteno.ffmpeg.jni.swresample;

import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.CType;
import de.lanteno.jni.Include;

@Include(value="libswresample/swresample.h")
public class SWResampleLib extends FFmpegLibrary {
	
	/**
	 * Takes the address of the context pointer rather than the pointer itself, so the native side
	 * can free the context and clear the handle it was given.
	 */
	static native void swr_free(PPointer<SwrContext> ctx);

	static native int swr_init(Pointer<SwrContext> ctx);

	static native Pointer<SwrContext> swr_alloc_set_opts(
			Pointer<SwrContext> ctx,
			long outChLayout,
			AVSampleFormat outSampleFormat,
			int outSampleRate,
			long inChLayout,
			AVSampleFormat inSampleFormat,
			int inSampleRate,
			int logOffset,
			Pointer<?> logCtx);
	
	/**
	 * Both counts are samples per channel, and out and in each hold one data pointer per plane of
	 * the sample format.
	 */
	static native int swr_convert(
			Pointer<SwrContext> s,
			@CType(value="uint8_t**") PPointer<Byte> out,
			int out_count,
			@CType(value="const uint8_t**") PPointer<Byte> in,
			int in_count);
	
	static native long swr_get_delay(Pointer<SwrContext> s, long base);
	
	static native long swr_next_pts(Pointer<SwrContext> s, long pts);
}
