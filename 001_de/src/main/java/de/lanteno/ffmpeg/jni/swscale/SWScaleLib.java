/*
 * Declares the native swscale functions that SwsContext wraps and exposes scaler flag bits as
 * public int fields. The fields are filled by the @Constant natives during class initialisation,
 * so their values come from the linked library's header rather than from Java literals, and
 * reading any of them requires the native library to be loaded.
 */
package de.lanteno.ffmpeg.jni.swscale;

import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.jni.ArraySize;
import de.lanteno.jni.DoublePointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.CType;
import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;

@Include(value="libswscale/swscale.h")
public class SWScaleLib extends FFmpegLibrary {

	// swscale flag values, read from the native library

	public final static int BILINEAR = SWS_BILINEAR();
	
	/**
	 * BILINEAR and BICUBIC pick the scaling algorithm, while the remaining values are extra
	 * options; they are OR-ed together into the flags argument of sws_getContext.
	 */
	public final static int BICUBIC = SWS_BICUBIC();
	
	public final static int FULL_CHR_H_INT = SWS_FULL_CHR_H_INT();
	
	public final static int ACCURATE_RND = SWS_ACCURATE_RND();
	
	public final static int BITEXACT = SWS_BITEXACT();
	
	public final static int PRINT_INFO = SWS_PRINT_INFO();

	static native Pointer<SwsContext> sws_getContext(int srcW, int srcH,
			AVPixelFormat srcFormat, int dstW, int dstH,
			AVPixelFormat dstFormat, int flags, Pointer<?> srcFilter,
			Pointer<?> dstFilter, DoublePointer param);

	static native void sws_freeContext(Pointer<SwsContext> context);

	/**
	 * Converts source rows srcSliceY through srcSliceY + srcSliceH - 1 and returns the number of
	 * output rows written.
	 */
	static native int sws_scale(Pointer<SwsContext> c,
			@CType(value="const uint8_t **") PPointer<Byte> srcSlice,
			IntPointer srcStride, int srcSliceY, int srcSliceH,
			@CType(value="uint8_t **") PPointer<Byte> dst, IntPointer dstStride);

	/**
	 * inv_table and table each carry exactly four coefficients, as the ArraySize annotations
	 * state.
	 */
	static native int sws_setColorspaceDetails(Pointer<SwsContext> c,
			@ArraySize(value="4") int[] inv_table, int srcRange,
			@ArraySize(value="4") int[] table, int dstRange, int brightness, int contrast,
			int saturation);

	static native int sws_getColorspaceDetails(Pointer<SwsContext> c,
			@CType(value="int **") PPointer<Integer> inv_table,
			IntPointer srcRange,
			@CType(value="int **") PPointer<Integer> table, IntPointer dstRange, IntPointer brightness,
			IntPointer contrast, IntPointer saturation);

	/**
	 * Public, unlike the other functions here; its result is a four-entry coefficient table that
	 * can be passed as inv_table or table to sws_setColorspaceDetails.
	 */
	public static native IntPointer sws_getCoefficients(int colorspace);

	@Constant
	private static native int SWS_BILINEAR();

	@Constant
	private static native int SWS_BICUBIC();

	@Constant
	private static native int SWS_FULL_CHR_H_INT();

	@Constant
	private static native int SWS_ACCURATE_RND();

	@Constant
	private static native int SWS_BITEXACT();

	@Constant
	private static native int SWS_PRINT_INFO();

}
