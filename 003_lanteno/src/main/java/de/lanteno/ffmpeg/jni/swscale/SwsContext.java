package de.lanteno.ffmpeg.jni.swscale;

import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.jni.DoublePointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.NativeAutoLoad;
import de.lanteno.jni.NativeName;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

/**
 * Main scaling context structure for FFmpeg SWScale operations.
 *
 * <p>This structure holds the native state needed for scaling and
 * color space conversion operations. It is created using
 * {@link #getContext} and freed using {@link #free} when no longer needed.</p>
 *
 * @see SWScaleLib
 */
@PlatformTarget(name = "libswscale/swscale.h")
@NativeAutoLoad(enabled = false)
public class SwsContext extends Struct<SwsContext> {

  /**
   * Protected constructor for internal use.
   *
   * @param peer native pointer to the context structure
   */
  protected SwsContext(long peer) {
    super(peer);
  }

  /**
   * Creates and initializes a new scaling context.
   *
   * <p>The returned context is configured for the specified conversion parameters.
   * The context must be freed when no longer needed to avoid memory leaks.</p>
   *
   * @param srcW source image width in pixels
   * @param srcH source image height in pixels
   * @param srcFormat source pixel format
   * @param dstW destination image width in pixels
   * @param dstH destination image height in pixels
   * @param dstFormat destination pixel format
   * @param flags scaling algorithm flags (BILINEAR, BICUBIC, etc.)
   * @param srcFilter source image filter (can be null)
   * @param dstFilter destination image filter (can be null)
   * @param param additional scaling parameters (can be null)
   * @return new initialized scaling context
   * @throws FfmpegException if context creation fails
   */
  public static SwsContext getContext(int srcW, int srcH, AVPixelFormat srcFormat,
                                      int dstW, int dstH, AVPixelFormat dstFormat,
                                      int flags, Pointer<?> srcFilter, Pointer<?> dstFilter,
                                      DoublePointer param) {
    Pointer<SwsContext> context = SWScaleLib.sws_getContext(srcW, srcH, srcFormat,
                                                            dstW, dstH, dstFormat,
                                                            flags, srcFilter, dstFilter,
                                                            param);
    // Both checks are needed: the call can fail with no pointer at all, or with a pointer that
    // yields no struct, and either means context creation failed.
    if (context == null || context.get() == null) {
      throw new FfmpegException("failed initializing swscale context");
    }
    // The caller gets the struct, not the pointer, and must release it with free or
    // safeFreeSwsContext.
    return context.get();
  }

  /**
   * Safely frees a SwsContext and all associated resources.
   *
   * @param context SwsContext to free (can be null)
   * @return null, allowing for easy variable assignment: ctx = safeFreeSwsContext(ctx)
   */
  public static SwsContext safeFreeSwsContext(SwsContext context) {
    if (context != null) {
      // A peer of 0 means there is no native context behind this object, so freeing is skipped
      // rather than passing an empty address to native code.
      if (context.getPeer() != 0) {
        context.free();
      }
    }
    // Always null, so a caller can write ctx = safeFreeSwsContext(ctx) and drop its reference in
    // the same statement.
    return null;
  }

  /**
   * Frees this scaling context and all associated resources.
   *
   * <p>After calling this method, the context should not be used anymore.</p>
   */
  public void free() {
    // The object must not be used after this call, since its native context has been released.
    SWScaleLib.sws_freeContext(ptr);
  }

  /**
   * Scales/converts a contiguous slice of image data.
   *
   * <p>Processes a portion of the source image according to this context's
   * conversion parameters and writes the result to the destination buffers.</p>
   *
   * @param srcSlice array of source image planes
   * @param srcStride stride (bytes per row) for each source plane
   * @param srcSliceY starting Y position in source image
   * @param srcSliceH height of source slice to process
   * @param dst array of destination image planes
   * @param dstStride stride (bytes per row) for each destination plane
   * @return output height of the scaled slice
   */
  public int scale(PPointer<Byte> srcSlice, IntPointer srcStride, int srcSliceY, int srcSliceH, PPointer<Byte> dst, IntPointer dstStride) {
    // Only the source rows from srcSliceY to srcSliceY + srcSliceH - 1 are processed; each stride
    // is the byte length of one row of that plane, which may include padding.
    return SWScaleLib.sws_scale(ptr, srcSlice, srcStride, srcSliceY, srcSliceH, dst, dstStride);
  }

  /**
   * Sets color space conversion parameters.
   *
   * <p>Controls brightness, contrast, saturation, and color range conversion
   * for YUV/RGB conversions.</p>
   *
   * @param inv_table inverse coefficient table
   * @param srcRange source color range
   * @param table coefficient table
   * @param dstRange destination color range
   * @param brightness brightness adjustment
   * @param contrast contrast adjustment
   * @param saturation saturation adjustment
   * @return 0 on success, negative error code on failure
   */
  public int sws_setColorspaceDetails(@NativeName(name = "4") int[] inv_table, int srcRange, @NativeName(name = "4") int[] table, int dstRange, int brightness, int contrast, int saturation) {
    // Each table is passed as a four-element coefficient array; a negative result means the
    // settings were rejected.
    return SWScaleLib.sws_setColorspaceDetails(ptr, inv_table, srcRange, table, dstRange, brightness, contrast, saturation);
  }

  /**
   * Retrieves current color space conversion parameters.
   *
   * @param ptrInvTables receives pointer to inverse coefficient table
   * @param ptrSrcRange receives source color range
   * @param ptrTables receives pointer to coefficient table
   * @param ptrDstRange receives destination color range
   * @param ptrBrightness receives brightness value
   * @param ptrContrast receives contrast value
   * @param ptrSaturation receives saturation value
   * @return 0 on success, negative error code on failure
   */
  public int sws_getColorspaceDetails(PPointer<Integer> ptrInvTables, IntPointer ptrSrcRange, PPointer<Integer> ptrTables, IntPointer ptrDstRange, IntPointer ptrBrightness, IntPointer ptrContrast, IntPointer ptrSaturation) {
    // The native call writes results through the caller's pointers, so all of them must point to
    // allocated storage.
    return SWScaleLib.sws_getColorspaceDetails(ptr, ptrInvTables, ptrSrcRange, ptrTables, ptrDstRange, ptrBrightness, ptrContrast, ptrSaturation);
  }
}
