package de.lanteno.ffmpeg.jni.swscale;

import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.jni.DoublePointer;
import de.lanteno.jni.Imports;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeLoader;
import de.lanteno.jni.Named2;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Tagged;

/**
 * Native bindings of libswscale.
 */
@NativeLibrary2(library = "libffmpeg")
@Imports(value = {"libswscale/swscale.h"})
public class SWScaleLib extends NativeLoader {

    static {
        // This block must stay above the flag constants. Static initializers run in textual order,
        // and those constants call native methods, so the library has to be loaded first.
        NativeLoader.load(SWScaleLib.class);
    }

    /**
     * Allocate and return an SwsContext. You need it to perform
     * scaling/conversion operations using sws_scale().
     *
     * @param srcW      the width of the source image
     * @param srcH      the height of the source image
     * @param srcFormat the source image format
     * @param dstW      the width of the destination image
     * @param dstH      the height of the destination image
     * @param dstFormat the destination image format
     * @param flags     specify which algorithm and options to use for rescaling
     * @param srcFilter vector with source image filter parameters
     * @param dstFilter vector with destination image filter parameters
     * @param param     extra paramters to tune the used scaler
     * @return a pointer to an allocated context, or NULL in case of error
     */
    static native Pointer<SwsContext> sws_getContext(int srcW, int srcH, AVPixelFormat srcFormat,
                                                     int dstW, int dstH, AVPixelFormat dstFormat, int flags,
                                                     Pointer<?> srcFilter, Pointer<?> dstFilter,
                                                     DoublePointer param);

    /**
     * Free the swscaler context swsContext.
     * If swsContext is NULL, then does nothing.
     */
    static native void sws_freeContext(
            Pointer<SwsContext> SwsContext);

    /**
     * Scale the image slice in srcSlice and put the resulting scaled
     * slice in the image in dst. A slice is a sequence of consecutive
     * rows in an image.
     *
     * @param c         the scaling context previously created with sws_getContext()
     * @param srcSlice  the array containing the pointers to the planes of the
     *                  source slice
     * @param srcStride the array containing the strides for each plane of the
     *                  source image
     * @param srcSliceY the position in the source image of the slice to
     *                  process, that is the number (counted starting from
     *                  zero) in the image of the first row of the slice
     * @param srcSliceH the height of the source slice, that is the number of rows in the slice
     * @param dst       the array containing the pointers to the planes of the
     *                  destination image
     * @param dstStride the array containing the strides for each plane of the
     *                  destination image
     * @return          the height of the output slice
     */
    static native int sws_scale(Pointer<SwsContext> c, @Labeled(
            value = "const uint8_t **") PPointer<Byte> srcSlice,
                                IntPointer srcStride, int srcSliceY, int srcSliceH,
                                @Labeled(
                                        value = "uint8_t **") PPointer<Byte> dst, IntPointer dstStride);

    /**
     * Change other values and the coeffs tables.
     *
     * @param inv_table the coefficients describing the input YUV colorspace to RGB conversion
     * @param srcRange  1 = full range, 0 = limited range
     * @param table     the coefficients describing the output YUV colorspace to RGB conversion
     * @param dstRange  1 = full range, 0 = limited range
     * @param brightness 16.16 fixed point brightness correction
     * @param contrast   16.16 fixed point contrast correction
     * @param saturation 16.16 fixed point saturation correction
     * @return          negative error code if some error happened 0 if not supported 1 if ok
     */
    static native int sws_setColorspaceDetails(Pointer<SwsContext> c, @Named2(
            value = "4") int[] inv_table, int srcRange, @Named2(
            value = "4") int[] table, int dstRange, int brightness, int contrast, int saturation);

    /**
     * @return           -1 if not supported
     */
    static native int sws_getColorspaceDetails(Pointer<SwsContext> c, @Labeled(
            value = "int **") PPointer<Integer> inv_table, IntPointer srcRange,
                                               @Labeled(
                                                       value = "int **") PPointer<Integer> table, IntPointer dstRange, IntPointer brightness,
                                               IntPointer contrast, IntPointer saturation);

    /**
     * Return a pointer to yuv<->rgb coefficients for the given colorspace
     * suitable for sws_setColorspaceDetails().
     *
     * @param colorspace One of the SWS_CS_* macros.
     */
    public static native IntPointer sws_getCoefficients(int colorspace);

    // scaling constants
    public static final int bilinear = SWS_BILINEAR();
    // bilinear and bicubic are alternative scaling algorithms, and one of them goes into the flags
    // of each context.
    public static final int bicubic = SWS_BICUBIC();
    // fullChrHInt, accurateRnd and bitexact are modifier bits OR-ed onto one algorithm flag, such
    // as bicubic | accurateRnd, before being passed as flags to sws_getContext. All these values
    // are read from the linked library at class initialization rather than written as literals, so
    // they always match it.
    public static final int fullChrHInt = SWS_FULL_CHR_H_INT();
    public static final int accurateRnd = SWS_ACCURATE_RND();
    public static final int bitexact = SWS_BITEXACT();

    // Each accessor is evaluated once, to fill the constants above. Being private, it is reached
    // only through those fields.
    @Tagged
    private static native int SWS_BILINEAR();

    @Tagged
    private static native int SWS_BICUBIC();

    @Tagged
    private static native int SWS_FULL_CHR_H_INT();

    @Tagged
    private static native int SWS_ACCURATE_RND();

    @Tagged
    private static native int SWS_BITEXACT();
}
