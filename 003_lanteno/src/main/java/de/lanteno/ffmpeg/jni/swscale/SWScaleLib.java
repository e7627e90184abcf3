package de.lanteno.ffmpeg.jni.swscale;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.jni.DoublePointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeName;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;

/**
 * Native bindings to FFmpeg's libswscale for image scaling, resizing and
 * pixel format conversion.
 *
 * @see SwsContext
 */
@PlatformTarget(name = "libswscale/swscale.h")
public class SWScaleLib extends FFmpegLibrary {

  /**
   * Scaling algorithm flag: Bilinear scaling.
   */
  public static final int BILINEAR = SWS_BILINEAR();

  /**
   * Scaling algorithm flag: Bicubic scaling.
   */
  public static final int BICUBIC = SWS_BICUBIC();

  /**
   * Scaling algorithm flag: Full horizontal chroma interpolation.
   */
  public static final int FULL_CHR_H_INT = SWS_FULL_CHR_H_INT();

  /**
   * Scaling algorithm flag: Accurate rounding.
   */
  public static final int ACCURATE_RND = SWS_ACCURATE_RND();

  /**
   * Scaling algorithm flag: Bit-exact scaling.
   */
  public static final int BITEXACT = SWS_BITEXACT();

  /**
   * Scaling algorithm flag: Print scaling information.
   */
  public static final int PRINT_INFO = SWS_PRINT_INFO();

  /**
   * Creates and initializes a scaling context.
   *
   * <p>The returned context manages scaling operations between specified input
   * and output parameters. Context must be freed when no longer needed.</p>
   *
   * @param srcW source image width
   * @param srcH source image height
   * @param srcFormat source pixel format
   * @param dstW destination image width
   * @param dstH destination image height
   * @param dstFormat destination pixel format
   * @param flags scaling algorithm flags (OR'ed combination of scaling flags)
   * @param srcFilter source image filter (can be NULL)
   * @param dstFilter destination image filter (can be NULL)
   * @param param extra scaling parameters (can be NULL)
   * @return pointer to initialized scaling context
   */
  static native Pointer<SwsContext> sws_getContext(int srcW, int srcH, AVPixelFormat srcFormat, int dstW, int dstH, AVPixelFormat dstFormat, int flags, Pointer<?> srcFilter, Pointer<?> dstFilter, DoublePointer param);

  /**
   * Frees all resources associated with a scaling context.
   *
   * @param scalingContext pointer to scaling context to be freed
   */
  static native void sws_freeContext(Pointer<SwsContext> scalingContext);

  /**
   * Scales/converts a slice of pixels.
   *
   * <p>Performs the actual pixel data transformation according to the
   * scaling context parameters.</p>
   *
   * @param scalingContext pointer to initialized scaling context
   * @param srcSlice pointer to source image planes
   * @param srcStride stride (bytes per line) for each source plane
   * @param srcSliceY starting Y position in source image
   * @param srcSliceH height of source slice to process
   * @param dst pointer to destination image planes
   * @param dstStride stride (bytes per line) for each destination plane
   * @return height of scaled slice
   */
  static native int sws_scale(Pointer<SwsContext> scalingContext, @NativeAlias(name = "const uint8_t **") PPointer<Byte> srcSlice, IntPointer srcStride, int srcSliceY, int srcSliceH, @NativeAlias(name = "uint8_t **") PPointer<Byte> dst, IntPointer dstStride);

  /**
   * Sets color space and range details for scaling operations.
   *
   * @param scalingContext pointer to scaling context
   * @param inv_table inverse coefficient table
   * @param srcRange source image range
   * @param table coefficient table
   * @param dstRange destination image range
   * @param brightness brightness adjustment value
   * @param contrast contrast adjustment value
   * @param saturation saturation adjustment value
   * @return >= 0 on success, < 0 on error
   */
  static native int sws_setColorspaceDetails(Pointer<SwsContext> scalingContext, @NativeName(name = "4") int[] inv_table, int srcRange, @NativeName(name = "4") int[] table, int dstRange, int brightness, int contrast, int saturation);

  /**
   * Gets current color space and range details.
   *
   * @param scalingContext pointer to scaling context
   * @param inv_table retrieved inverse coefficient table
   * @param srcRange retrieved source color range
   * @param table retrieved coefficient table
   * @param dstRange retrieved destination color range
   * @param brightness retrieved brightness value
   * @param contrast retrieved contrast value
   * @param saturation retrieved saturation value
   * @return >= 0 on success, < 0 on error
   */
  static native int sws_getColorspaceDetails(Pointer<SwsContext> scalingContext, @NativeAlias(name = "int **") PPointer<Integer> inv_table, IntPointer srcRange, @NativeAlias(name = "int **") PPointer<Integer> table, IntPointer dstRange, IntPointer brightness, IntPointer contrast, IntPointer saturation);

  /**
   * Gets standard color space coefficients.
   *
   * @param colorspace colorspace constant (e.g., SWS_CS_BT709)
   * @return pointer to coefficient array
   */
  public static native IntPointer sws_getCoefficients(int colorspace);

  // Native methods for getting scaling flag constants.
  // These macros access native SWS_* scaling algorithm constants.

  /** Native method to get bilinear scaling flag value. */
  @NativeFunction
  private static native int SWS_BILINEAR();

  /** Native method to get bicubic scaling flag value. */
  @NativeFunction
  private static native int SWS_BICUBIC();

  /** Native method to get full horizontal chroma interpolation flag value. */
  @NativeFunction
  private static native int SWS_FULL_CHR_H_INT();

  /** Native method to get accurate rounding flag value. */
  @NativeFunction
  private static native int SWS_ACCURATE_RND();

  /** Native method to get bit-exact scaling flag value. */
  @NativeFunction
  private static native int SWS_BITEXACT();

  /** Native method to get print information flag value. */
  @NativeFunction
  private static native int SWS_PRINT_INFO();
}
