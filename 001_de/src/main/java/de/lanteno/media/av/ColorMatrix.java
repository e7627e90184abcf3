/*
 * Holds one fixed 3x3 coefficient set per entry, stored row by row in a Matrix3. Switch methods
 * link each entry to ColorPrimaries and ColorSpace values and return null for unmapped entries.
 * inverseMatrix computes the inverse afresh on each call and getCoefficients returns a copy, so
 * neither result can alter the matrix held by the constant.
 */
package de.lanteno.media.av;

import java.util.Arrays;

public enum ColorMatrix
{
    /**
     * In every entry the first row sums to 1 and the other two rows sum to 0, up to rounding (here
     * 0.2126 + 0.7152 + 0.0722 = 1). A column of three equal values v therefore maps to (v, 0, 0).
     */
    BT_709(new Matrix3(0.2126d, 0.7152d, 0.0722d, -0.11457210605733996d, -0.38542789394266d, 0.5d, 0.5d, -0.45415290830581656d, -0.04584709169418339d)),
    FCC(new Matrix3(0.30000001192092896d, 0.5899999737739563d, 0.10999999940395355d, -0.16899999976158142d, -0.3310000002384186d, 0.5d, 0.5d, -0.42100000381469727d, -0.07900000363588333d)),
    BT470BG(new Matrix3(0.29899999499320984d, 0.5870000123977661d, 0.11400000005960464d, -0.16899999976158142d, -0.3310000002384186d, 0.5d, 0.5d, -0.4189999997615814d, -0.08100000023841858d)),
    SMPTE170M(new Matrix3(0.299d, 0.587d, 0.114d, -0.16873589164785552d, -0.3312641083521444d, 0.5d, 0.5d, -0.4186875891583452d, -0.08131241084165479d)),
    SMPTE240M(new Matrix3(0.21199999749660492d, 0.7009999752044678d, 0.08699999749660492d, -0.11599999666213989d, -0.3840000033378601d, 0.5d, 0.5d, -0.4449999928474426d, -0.054999999701976776d)),
    BT2020_NON_CONSTANT(new Matrix3(0.2627d, 0.678d, 0.0593d, -0.13963006271925163d, -0.3603699372807484d, 0.5d, 0.5d, -0.4597857045978571d, -0.040214295402142955d)),
    /**
     * These coefficients repeat BT2020_NON_CONSTANT exactly, so both entries give identical
     * matrices and inverses and differ only in the two mapping methods.
     */
    BT2020_CONSTANT(new Matrix3(0.2627d, 0.678d, 0.0593d, -0.13963006271925163d, -0.3603699372807484d, 0.5d, 0.5d, -0.4597857045978571d, -0.040214295402142955d));

    private final Matrix3 coefficients;

    private ColorMatrix(Matrix3 coefficients)
    {
        this.coefficients = coefficients;
    }

    /**
     * FCC, SMPTE240M and BT2020_CONSTANT yield null, so callers needing a value can wrap the
     * result in ColorPrimaries.orDefault.
     */
    public ColorPrimaries toPrimaries()
    {
        switch (this)
        {
        case BT_709:
            return ColorPrimaries.BT_709;
        case SMPTE170M:
            return ColorPrimaries.SMPTE170M;
        case BT470BG:
            return ColorPrimaries.BT470BG;
        case BT2020_NON_CONSTANT:
            return ColorPrimaries.BT2020;
        case FCC:
        case SMPTE240M:
        case BT2020_CONSTANT:
        default:
            break;
        }
        return null;
    }

    /**
     * There is no default branch, so FCC and BT2020_CONSTANT fall out of the switch to null.
     * SMPTE240M maps here even though toPrimaries gives it null.
     */
    public ColorSpace toTransfer()
    {
        switch (this)
        {
        case BT_709:
            return ColorSpace.BT_709;
        case SMPTE170M:
            return ColorSpace.SMPTE170M;
        case BT470BG:
            return ColorSpace.BT470BG;
        case BT2020_NON_CONSTANT:
            return ColorSpace.BT2020_10;
        case SMPTE240M:
            return ColorSpace.SMPTE240M;
        }
        return null;
    }

    public static ColorMatrix orDefault(ColorMatrix colorMatrix)
    {
        return colorMatrix != null ? colorMatrix : BT_709;
    }

    /**
     * Returns a new nine-element row-major array. A zero determinant is not checked: 1/0 in double
     * arithmetic gives infinity, so the entries come out infinite or NaN instead of an exception
     * being thrown.
     */
    public double[] inverseMatrix()
    {
        if (this.coefficients == null)
        {
            return null;
        }
        // inverse of the 3x3 matrix: adjugate scaled by the reciprocal determinant
        final double detA = 1 / (coefficients.values[0] * coefficients.values[4] * coefficients.values[8] + coefficients.values[1] * coefficients.values[5] * coefficients.values[6] + coefficients.values[2] *
            coefficients.values[3] * coefficients.values[7] - coefficients.values[6] * coefficients.values[4] * coefficients.values[2] - coefficients.values[7] *
            coefficients.values[5] * coefficients.values[0] - coefficients.values[8] * coefficients.values[3] * coefficients.values[1]);
        final double[] values = new double[9];
        // detA already holds the reciprocal, and each entry is a transposed 2x2 cofactor. For a
        // matrix with 2 on the diagonal, detA is 1/8 and values[0] = (2*2 - 0)/8 = 0.5.
        values[0] = detA * (coefficients.values[4] * coefficients.values[8] - coefficients.values[5] * coefficients.values[7]);
        values[1] = detA * (coefficients.values[2] * coefficients.values[7] - coefficients.values[1] * coefficients.values[8]);
        values[2] = detA * (coefficients.values[1] * coefficients.values[5] - coefficients.values[2] * coefficients.values[4]);
        values[3] = detA * (coefficients.values[5] * coefficients.values[6] - coefficients.values[3] * coefficients.values[8]);
        values[4] = detA * (coefficients.values[0] * coefficients.values[8] - coefficients.values[2] * coefficients.values[6]);
        values[5] = detA * (coefficients.values[2] * coefficients.values[3] - coefficients.values[0] * coefficients.values[5]);
        values[6] = detA * (coefficients.values[3] * coefficients.values[7] - coefficients.values[4] * coefficients.values[6]);
        values[7] = detA * (coefficients.values[1] * coefficients.values[6] - coefficients.values[0] * coefficients.values[7]);
        values[8] = detA * (coefficients.values[0] * coefficients.values[4] - coefficients.values[1] * coefficients.values[3]);

        return values;
    }

    public double[] getCoefficients()
    {
        if (this.coefficients == null)
        {
            return null;
        }

        // The copy keeps the constant's shared array unchanged when a caller edits the result.
        return Arrays.copyOf(coefficients.values, coefficients.values.length);
    }
}
