package de.lanteno.ffmpeg.jni.swscale;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.jni.Binding2;
import de.lanteno.jni.DoublePointer;
import de.lanteno.jni.Imports;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Named2;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

/**
 * Image scaling context.
 */
@Imports(
        value = {"libswscale/swscale.h"})
@Binding2(
        enabled = false)
public class SwsContext extends Struct<SwsContext> {

    // Not public: contexts are obtained through getContext, which checks the native result first.
    protected SwsContext(long ptr) {
        super(ptr);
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
     * @return the allocated context; throws if it could not be created
     */
    public static SwsContext getContext(int srcW, int srcH, AVPixelFormat srcFormat,
                                        int dstW, int dstH, AVPixelFormat dstFormat, int flags,
                                        Pointer<?> srcFilter, Pointer<?> dstFilter,
                                        DoublePointer param) {

        // Unlike SwrContext.alloc_set_opts, failure here throws rather than returning null, so
        // callers need no null check.
        Pointer<SwsContext> scpointer = SWScaleLib
                .sws_getContext(srcW, srcH, srcFormat, dstW, dstH, dstFormat, flags, srcFilter, dstFilter, param);
        // a non-null pointer may still point to no object
        if (scpointer == null || scpointer.get() == null) {
            throw new FFmpegException("failed initializing swscale context");
        }
        // The caller owns the returned context and must release it with free().
        return scpointer.get();
    }

    /**
     * Free the swscaler context swsContext.
     */
    public void free() {
        // sws_freeContext takes the context itself, not its address, and this object's ptr stays
        // unchanged. Do not use the context afterwards.
        SWScaleLib.sws_freeContext(ptr);
    }

    /**
     * Scale the image slice in src and put the resulting scaled
     * slice in the image in dst. A slice is a sequence of consecutive
     * rows in an image.
     *
     * @param src       the array containing the pointers to the planes of the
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
    public int scale(PPointer<Byte> src, IntPointer srcStride, int srcSliceY, int srcSliceH,
                     PPointer<Byte> dst, IntPointer dstStride) {

        // Slices of one image must arrive in sequential row order. For a whole frame, pass
        // srcSliceY 0 and srcSliceH equal to the source height: a 1080-row source scaled to 720
        // rows returns 720. Each stride array holds one byte stride per plane.
        return SWScaleLib.sws_scale(this.ptr, src, srcStride, srcSliceY, srcSliceH, dst, dstStride);
    }

    /**
     * Change other values and the coeffs tables.
     *
     * @param srcRange   1 = full range, 0 = limited range
     * @param dstRange   1 = full range, 0 = limited range
     * @param brightness 16.16 fixed point brightness correction
     * @param contrast   16.16 fixed point contrast correction
     * @param saturation 16.16 fixed point saturation correction
     * @return          negative error code if some error happened 0 if not supported 1 if ok
     */
    public int sws_setColorspaceDetails(@Named2(
            value = "4") int[] inv_table, int srcRange, @Named2(
            value = "4") int[] table, int dstRange, int brightness, int contrast, int saturation) {

        // The last three values are 16.16 fixed point, so 65536 means 1.0: brightness 0 with
        // contrast and saturation 65536 leaves levels unchanged. Each table array is declared with
        // four entries. The result, including 0 for unsupported, is returned unchecked.
        return SWScaleLib
                .sws_setColorspaceDetails(this.ptr, inv_table, srcRange, table, dstRange, brightness, contrast, saturation);
    }

    /**
     * @return           -1 if not supported
     */
    public int sws_getColorspaceDetails(PPointer<Integer> inv_table, IntPointer srcRange,
                                        PPointer<Integer> table, IntPointer dstRange, IntPointer brightness,
                                        IntPointer contrast, IntPointer saturation) {

        // All seven arguments after the context serve as outputs of the native call. A -1 result
        // is returned as-is, not thrown.
        return SWScaleLib
                .sws_getColorspaceDetails(this.ptr, inv_table, srcRange, table, dstRange, brightness, contrast, saturation);
    }
}
