/*
 * Wraps a native scaler context: getContext creates it or throws, scale converts image slices
 * through it, the colorspace methods read or change its conversion tables, and free or
 * safeFreeSwsContext releases it. Every instance method passes ptr to the matching SWScaleLib
 * function.
 */
package de.lanteno.ffmpeg.jni.swscale;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.jni.DoublePointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;
import de.lanteno.jni.ArraySize;
import de.lanteno.jni.Include;
import de.lanteno.jni.StructLayout;

@Include(value="libswscale/swscale.h")
@StructLayout(value=false)
public class SwsContext extends Struct<SwsContext> {

	protected SwsContext(long peer) {
		super(peer);
	}
	
	public static SwsContext getContext(int srcW, int srcH,
			AVPixelFormat srcFormat, int dstW, int dstH,
			AVPixelFormat dstFormat, int flags, Pointer<?> srcFilter,
			Pointer<?> dstFilter, DoublePointer param) {
		Pointer<SwsContext> context = SWScaleLib.sws_getContext(srcW, srcH, srcFormat, dstW, dstH, dstFormat, flags, srcFilter, dstFilter, param);
		// A null Pointer and a Pointer whose target is null both count as failure, so this method
		// never returns null.
		if(context == null || context.get() == null) {
			throw new FFmpegException("failed initializing swscale context");
		}
		SwsContext sctx = context.get();
		return sctx;
	}
	
	/**
	 * Frees only a non-null context with a nonzero peer and always returns null, so ctx =
	 * safeFreeSwsContext(ctx) frees and clears a field in one step, even when ctx was never
	 * created.
	 */
	public static SwsContext safeFreeSwsContext(SwsContext context) {
		if(context != null && context.getPeer() != 0) {
			context.free();
		}
		return null;
	}

	/**
	 * No null or zero-peer check is made here, and ptr is left unchanged afterwards, so the object
	 * must not be used again after this call.
	 */
	public void free() {
		SWScaleLib.sws_freeContext(ptr);
	}

	public int scale(PPointer<Byte> srcSlice, IntPointer srcStride,
			int srcSliceY, int srcSliceH, PPointer<Byte> dst, IntPointer dstStride) {
		return SWScaleLib.sws_scale(ptr, srcSlice, srcStride, srcSliceY, srcSliceH, dst, dstStride);
	}
	
	public int sws_setColorspaceDetails(@ArraySize(value="4") int[] inv_table, int srcRange,
			@ArraySize(value="4") int[] table, int dstRange, int brightness, int contrast, int saturation) {
		return SWScaleLib.sws_setColorspaceDetails(ptr, inv_table, srcRange, table, dstRange, brightness, contrast, saturation);
	}
	
	public int sws_getColorspaceDetails(PPointer<Integer> inv_table,
			IntPointer srcRange, PPointer<Integer> table, IntPointer dstRange,
			IntPointer brightness, IntPointer contrast, IntPointer saturation) {
		return SWScaleLib.sws_getColorspaceDetails(ptr, inv_table, srcRange, table, dstRange, brightness, contrast, saturation);
	}
}
