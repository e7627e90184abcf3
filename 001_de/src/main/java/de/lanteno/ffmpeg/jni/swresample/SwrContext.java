/*
 * Wraps a native resampler context: alloc_set_opts creates and configures it, init has to succeed
 * before convert, get_delay or next_pts are used, and free releases it. Every instance method
 * passes ptr to the matching call in SWResampleLib.
 */
package de.lanteno.ffmpeg.jni.swresample;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.jni.Include;
import de.lanteno.jni.StructLayout;

@StructLayout(value=false)
@Include(value="libswresample/swresample.h")
public class SwrContext extends Struct<SwrContext> {

	private SwrContext(long peer) {
		super(peer);
	}
	
	/**
	 * swr_free needs the address of the context pointer, so a temporary native pointer cell is
	 * made; the finally block releases that cell even if the native call throws.
	 */
	public void free() {
		PPointer<SwrContext> peerPointer = PPointer.pointingTo(ptr);
		try {
			SWResampleLib.swr_free(peerPointer);
		} finally {
			STDLib.free(peerPointer);
		}
	}
	
	public static SwrContext alloc_set_opts(
			long outChLayout,
			AVSampleFormat outSampleFormat,
			int outSampleRate,
			long inChLayout,
			AVSampleFormat inSampleFormat,
			int inSampleRate,
			int logOffset,
			Pointer<?> logCtx) {
		// Passing null as the existing context makes the native call allocate a new one instead of
		// reconfiguring one.
		Pointer<SwrContext> ctx = SWResampleLib.swr_alloc_set_opts(null, outChLayout, outSampleFormat, outSampleRate, 
				inChLayout, inSampleFormat, inSampleRate, logOffset, logCtx);
		if(ctx == null) {
			return null;
		}
		return ctx.get();
	}
	
	public void init() {
		int ret = SWResampleLib.swr_init(ptr);
		FFmpegException.checkError(ret);
	}
	
	public long get_delay(long base) {
		long delay = SWResampleLib.swr_get_delay(ptr, base); 
		return delay;
	}
	
	public int convert(
			PPointer<Byte> out,
			int out_count,
			PPointer<Byte> in,
			int in_count) {
		int convert = SWResampleLib.swr_convert(ptr, out, out_count, in, in_count);
		return convert;
	}
	
	/**
	 * Returns the timestamp for the next output samples, derived from the given input pts and the
	 * resampler's internal delay.
	 */
	public long next_pts(long pts) {
		long next_pts = SWResampleLib.swr_next_pts(ptr, pts);
		return next_pts;
	}
}
