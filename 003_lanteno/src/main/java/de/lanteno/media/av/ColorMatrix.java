/*
 * Maps each supported color matrix to a fixed 3x3 coefficient table and to related ColorPrimaries
 * and ColorSpace values. Each constant wraps a Coefficients holder whose nine values are read
 * row-major by getMatrix, which hands out a copy, and by getInverseMatrix, which computes a fresh
 * inverse on every call. getPrimaries and getTransfer return null for constants they do not map,
 * and orDefault substitutes BT_709 for a null matrix.
 */
package de.lanteno.media.av;

import java.util.Arrays;

/**
 * RGB to YCbCr conversion coefficients (row-major 3x3 matrix) for the supported color matrices.
 */
public enum ColorMatrix {

    /**
     * Full-precision rows: the Cb row is (-Kr, -Kg, 1-Kb) divided by 2(1-Kb), for example -0.2126
     * / (2 x 0.9278) = -0.1145721. The Cr row is (1-Kr, -Kg, -Kb) divided by 2(1-Kr), so each
     * chroma row sums to 0 while the first row sums to 1.
     */
    BT_709(new Coefficients(
            0.2126, 0.7152, 0.0722,
            -0.11457210605733996, -0.38542789394266, 0.5,
            0.5, -0.45415290830581656, -0.04584709169418339
    )),

    /**
     * The f suffix makes these float literals that are widened to double, so the stored values
     * carry float rounding: 0.30f is held as 0.30000001192092896, not 0.3.
     */
    FCC(new Coefficients(
            0.30f, 0.59f, 0.11f,
            -0.169f, -0.331f, 0.5f,
            0.5f, -0.421f, -0.079f
    )),

    BT470BG(new Coefficients(
            0.299f, 0.587f, 0.114f,
            -0.169f, -0.331f, 0.5f,
            0.5f, -0.419f, -0.081f
    )),

    SMPTE170M(new Coefficients(
            0.299, 0.587, 0.114,
            -0.16873589164785552, -0.3312641083521444, 0.5,
            0.5, -0.4186875891583452, -0.08131241084165479
    )),

    SMPTE240M(new Coefficients(
            0.212f, 0.701f, 0.087f,
            -0.116f, -0.384f, 0.5f,
            0.5f, -0.445f, -0.055f
    )),

    BT2020_NON_CONSTANT(new Coefficients(
            0.2627, 0.678, 0.0593,
            -0.13963006271925163, -0.3603699372807484, 0.5,
            0.5, -0.4597857045978571, -0.040214295402142955
    )),

    /**
     * Same coefficients as BT2020_NON_CONSTANT, but both getPrimaries and getTransfer fall to
     * their default branch for this constant and return null.
     */
    BT2020_CONSTANT(new Coefficients(
            0.2627, 0.678, 0.0593,
            -0.13963006271925163, -0.3603699372807484, 0.5,
            0.5, -0.4597857045978571, -0.040214295402142955
    ));

    private final Coefficients coefficients;

    ColorMatrix(Coefficients coefficients) {
        this.coefficients = coefficients;
    }

    /**
     * Only BT_709, BT470BG, SMPTE170M and BT2020_NON_CONSTANT have a mapping. FCC, SMPTE240M and
     * BT2020_CONSTANT yield null, which ColorPrimaries.orDefault turns into BT_709.
     */
    public ColorPrimaries getPrimaries() {
        switch(this) {
            case BT_709:
                return ColorPrimaries.BT_709;
            case BT470BG:
                return ColorPrimaries.BT470BG;
            case SMPTE170M:
                return ColorPrimaries.SMPTE170M;
            case BT2020_NON_CONSTANT:
                return ColorPrimaries.BT2020;
            default:
                return null;
        }
    }

    /**
     * SMPTE240M has a transfer mapping here even though getPrimaries gives it none. FCC and
     * BT2020_CONSTANT return null, and BT2020_NON_CONSTANT maps to ColorSpace.BT2020_10.
     */
    public ColorSpace getTransfer() {
        switch(this) {
            case BT_709:
                return ColorSpace.BT_709;
            case BT470BG:
                return ColorSpace.BT470BG;
            case SMPTE170M:
                return ColorSpace.SMPTE170M;
            case SMPTE240M:
                return ColorSpace.SMPTE240M;
            case BT2020_NON_CONSTANT:
                return ColorSpace.BT2020_10;
            default:
                return null;
        }
    }

    public static ColorMatrix orDefault(ColorMatrix matrix) {
        return matrix != null ? matrix : BT_709;
    }

    public static final class Coefficients {

        /**
         * The field is private to this nested class but readable by the enclosing enum. Its
         * contents are mutable, and getMatrix copies them before returning, so callers cannot
         * change the table.
         */
        private final double values[] = new double[9];

        Coefficients(double v0, double v1, double v2, double v3, double v4, double v5, double v6, double v7, double v8) {
            this.values[0] = v0;
            this.values[1] = v1;
            this.values[2] = v2;

            this.values[3] = v3;
            this.values[4] = v4;
            this.values[5] = v5;

            this.values[6] = v6;
            this.values[7] = v7;
            this.values[8] = v8;
        }
    }

    public static final class FloatQuad {

        private final float values[] = new float[4];

        public FloatQuad(float v0, float v1, float v2, float v3) {
            this.values[0] = v0;
            this.values[1] = v1;
            this.values[2] = v2;
            this.values[3] = v3;
        }
    }

    /**
     * Inverse of the coefficient matrix, computed from the adjugate and the reciprocal determinant.
     */
    public double[] getInverseMatrix() {
        if(this.coefficients == null) return null;

        // Holds the reciprocal of the determinant, found with Sarrus' rule on the row-major
        // entries, so each entry below needs only a multiplication. A singular matrix gives 1/0,
        // which in double arithmetic yields infinity rather than an exception, and the results
        // then become infinite or NaN.
        double determinant =
            1 / (
                this.coefficients.values[0] * this.coefficients.values[4] * this.coefficients.values[8] +
                this.coefficients.values[1] * this.coefficients.values[5] * this.coefficients.values[6] +
                this.coefficients.values[2] * this.coefficients.values[3] * this.coefficients.values[7] -
                this.coefficients.values[6] * this.coefficients.values[4] * this.coefficients.values[2] -
                this.coefficients.values[7] * this.coefficients.values[5] * this.coefficients.values[0] -
                this.coefficients.values[8] * this.coefficients.values[3] * this.coefficients.values[1]
            );

        // Each entry is a cofactor of the transposed matrix (the adjugate) scaled by that
        // reciprocal. Because the first row sums to 1 and the chroma rows sum to 0, the inverse
        // maps (1, 0, 0) to (1, 1, 1), so o[0], o[3] and o[6] come out as 1 for BT_709, up to
        // rounding.
        double o[] = new double[9];
        o[0] = determinant * (this.coefficients.values[4] * this.coefficients.values[8] - this.coefficients.values[5] * this.coefficients.values[7]);
        o[1] = determinant * (this.coefficients.values[2] * this.coefficients.values[7] - this.coefficients.values[1] * this.coefficients.values[8]);
        o[2] = determinant * (this.coefficients.values[1] * this.coefficients.values[5] - this.coefficients.values[2] * this.coefficients.values[4]);
        o[3] = determinant * (this.coefficients.values[5] * this.coefficients.values[6] - this.coefficients.values[3] * this.coefficients.values[8]);
        o[4] = determinant * (this.coefficients.values[0] * this.coefficients.values[8] - this.coefficients.values[2] * this.coefficients.values[6]);
        o[5] = determinant * (this.coefficients.values[2] * this.coefficients.values[3] - this.coefficients.values[0] * this.coefficients.values[5]);
        o[6] = determinant * (this.coefficients.values[3] * this.coefficients.values[7] - this.coefficients.values[4] * this.coefficients.values[6]);
        o[7] = determinant * (this.coefficients.values[1] * this.coefficients.values[6] - this.coefficients.values[0] * this.coefficients.values[7]);
        o[8] = determinant * (this.coefficients.values[0] * this.coefficients.values[4] - this.coefficients.values[1] * this.coefficients.values[3]);

        return o;
    }

    public double[] getMatrix() {
        if(this.coefficients == null) return null;

        // Returns a copy, so callers cannot alter the table shared by every user of this constant.
        return Arrays.copyOf(this.coefficients.values, this.coefficients.values.length);
    }
}
