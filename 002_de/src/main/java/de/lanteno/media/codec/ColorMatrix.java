/*
 * Lists RGB-to-YCbCr conversion matrices, each tagged with an integer code, and returns the
 * forward matrix and its inverse as fresh row-major double arrays. orDefault falls back to BT_709
 * when no matrix is given.
 */
package de.lanteno.media.codec;

import java.util.Arrays;

public enum ColorMatrix {

    /**
     * Row 0 holds the luma weights, which sum to 1 (0.2126 + 0.7152 + 0.0722); the divisors are
     * 1.8556 = 2 × (1 − 0.0722) and 1.5748 = 2 × (1 − 0.2126), so each chroma row sums to 0 and
     * grey input gives zero chroma.
     */
    BT_709(
            1,
            new Matrix3x3(
                    0.2126d, 0.7152d, 0.0722d,
                    -0.2126d / 1.8556d, -0.7152d / 1.8556d, 0.5d,
                    0.5d, -0.7152d / 1.5748d, -0.0722d / 1.5748d
                    )
    ),

    /**
     * Float literals are widened to double, so 0.3f is stored as about 0.30000001 rather than
     * exactly 0.3.
     */
    FCC(
            4,
            new Matrix3x3(
                    0.3f, 0.59f, 0.11f,
                    -0.169f, -0.331f, 0.5f,
                    0.5f, -0.421f, -0.079f)
    ),

    BT470BG(
            5,
            new Matrix3x3(
                    0.299f, 0.587f, 0.114f,
                    -0.169f, -0.331f, 0.5f,
                    0.5f, -0.419f, -0.081f)
    ),

    /**
     * Built the same way as BT_709, with 1.772 = 2 × (1 − 0.114) and 1.402 = 2 × (1 − 0.299).
     */
    SMPTE170M(
            6,
            new Matrix3x3(
                    0.299d, 0.587d, 0.114d,
                    -0.299d / 1.772d, -0.587d / 1.772d, 0.5d,
                    0.5d, -0.587d / 1.402d, -0.114d / 1.402d)
    ),

    SMPTE240M(
            7,
            new Matrix3x3(
                    0.212f, 0.701f, 0.087f,
                    -0.116f, -0.384f, 0.5f,
                    0.5f, -0.445f, -0.055f)
    );

    private final int code;
    private final Matrix3x3 coefficients;

    private ColorMatrix(int code, Matrix3x3 coefficients) {
        this.code = code;
        this.coefficients = coefficients;
    }

    public int getCode() {
        return code;
    }

    public static ColorMatrix orDefault(ColorMatrix space) {
        return space != null ? space : BT_709;
    }

    /**
     * Inverse of the 3x3 conversion matrix, computed from its cofactors.
     *
     * @return simple inverted matrix, or null if no matrix is set
     */
    public double[] getInverseMatrix() {
        if (coefficients == null) {
            return null;
        }
        double det;
        double[] inv = new double[9];

        // Holds the reciprocal of the determinant, expanded by the rule of Sarrus over the
        // row-major entries; a singular matrix makes it infinite, which gives infinite or NaN
        // entries rather than an exception.
        det = 1.0f / (coefficients.values[0] * coefficients.values[4] * coefficients.values[8] + coefficients.values[1] * coefficients.values[5] * coefficients.values[6] + coefficients.values[2] * coefficients.values[3] * coefficients.values[7] - coefficients.values[6] * coefficients.values[4] * coefficients.values[2] - coefficients.values[7] * coefficients.values[5] * coefficients.values[0] - coefficients.values[8] * coefficients.values[3] * coefficients.values[1]);

        //  row 0
        inv[0] = det * (coefficients.values[4] * coefficients.values[8] - coefficients.values[5] * coefficients.values[7]);
        inv[1] = det * (coefficients.values[2] * coefficients.values[7] - coefficients.values[1] * coefficients.values[8]);
        inv[2] = det * (coefficients.values[1] * coefficients.values[5] - coefficients.values[2] * coefficients.values[4]);

        //  row 1
        inv[3] = det * (coefficients.values[5] * coefficients.values[6] - coefficients.values[3] * coefficients.values[8]);
        inv[4] = det * (coefficients.values[0] * coefficients.values[8] - coefficients.values[2] * coefficients.values[6]);
        inv[5] = det * (coefficients.values[2] * coefficients.values[3] - coefficients.values[0] * coefficients.values[5]);

        //  row 2
        inv[6] = det * (coefficients.values[3] * coefficients.values[7] - coefficients.values[4] * coefficients.values[6]);
        inv[7] = det * (coefficients.values[1] * coefficients.values[6] - coefficients.values[0] * coefficients.values[7]);
        inv[8] = det * (coefficients.values[0] * coefficients.values[4] - coefficients.values[1] * coefficients.values[3]);

        // Each entry is a transposed cofactor scaled by that reciprocal; for BT_709, row 0 comes
        // out near (1, 0, 1.5748), meaning R = Y + 1.5748·Cr.
        return inv;
    }

    public double[] getMatrix() {
        if (coefficients == null) {
            return null;
        }
        // Returns a copy, so callers cannot change the coefficients of the shared enum constant.
        return Arrays.copyOf(coefficients.values, coefficients.values.length);
    }
}
