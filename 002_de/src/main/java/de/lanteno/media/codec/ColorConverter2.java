/*
 * Turns a YUV-to-RGB colour matrix into coefficients rescaled from an input YUV range to an output
 * RGB range, as floats or 16.16 fixed-point ints, and applies the fixed-point form to one pixel.
 */
package de.lanteno.media.codec;

public class ColorConverter2 {

    private static final int ZERO = 0;
    private static final int TWO = 2; // for 10bit values

    private static final int SIXTEEN = 16;
    private static final int ROUNDING_BIAS = 32768; // 1 << 15

    public static int[] toIntMatrix(ColorMatrix matrix, ColorRange inRange, ColorRange2 outRange) {
        float[] floatMatrix = toFloatMatrix(matrix, inRange, outRange);
        int[] intMatrix = new int[floatMatrix.length];
        for (int i = 0; i < floatMatrix.length; i++) {
            float fl = floatMatrix[i];
            // Scales by 65536 into 16.16 fixed point; e.g. 1.164 becomes round(76283.9) = 76284.
            // An infinite factor rounds to Integer.MAX_VALUE.
            int round = Math.round(fl * (float)(1 << 16));
            intMatrix[i] = round;
        }
        return intMatrix;
    }

    public static float[] toFloatMatrix(ColorMatrix matrix, ColorRange inRange, ColorRange2 outRange) {
        double[] inverseMatrix = matrix.getInverseMatrix();
        int outRangeValue = outRange.getMaxValue() - outRange.getMinValue();
        int inYRange = inRange.getWhiteLevel() - inRange.getBlackLevel();
        int inCr = inRange.getChromaMax() - inRange.getChromaZero();
        // Indices 0, 3 and 6 scale by output span over luma span, the rest by output span over
        // chroma span; e.g. with FULL_8 (span 255) and a luma span of 219 the factor is about
        // 1.164.
        float f0 = (float)(outRangeValue / (double) inYRange * inverseMatrix[0]);
        float f1 = (float)(outRangeValue / (double) inCr * inverseMatrix[1]);
        float f2 = (float)(outRangeValue / (double) inCr * inverseMatrix[2]);
        float f3 = (float)(outRangeValue / (double) inYRange * inverseMatrix[3]);
        float f4 = (float)(outRangeValue / (double) inCr * inverseMatrix[4]);
        float f5 = (float)(outRangeValue / (double) inCr * inverseMatrix[5]);
        float f6 = (float)(outRangeValue / (double) inYRange * inverseMatrix[6]);
        float f7 = (float)(outRangeValue / (double) inCr * inverseMatrix[7]);
        float f8 = (float)(outRangeValue / (double) inCr * inverseMatrix[8]);
        return new float[]{f0, f1, f2, f3, f4, f5, f6, f7, f8};
    }

    public static final void convertYuvToRgb(int y, int u, int v, int[] rgb, int[] matrix, ColorRange range, ColorRange2 rgbRange) {
        // Computed from the original v before v is shifted below, so the offset is not subtracted
        // twice.
        int luma = matrix[TWO] * (v - range.getRange());
        int y2 = matrix[0] * (y - range.getBlackLevel());
        v -= range.getRange();
        u -= range.getRange();
        // Addition binds tighter than >>, so the whole sum plus the 1<<15 bias is shifted,
        // rounding to nearest; results are not clamped to rgbRange.
        rgb[0] = (ROUNDING_BIAS + y2 + luma >> 16) + rgbRange.getMinValue();
        rgb[1] = (ROUNDING_BIAS + y2 + (matrix[4] * u) + (matrix[5] * v) >> 16) + rgbRange.getMinValue();
        rgb[2] = (ROUNDING_BIAS + y2 + (matrix[7] * u) >> 16) + rgbRange.getMinValue();
    }

}
