/*
 * Holds nine doubles in row-major order, with v0 to v2 forming the first row; the array is
 * package-visible so ColorMatrix reads it directly, and its elements stay mutable.
 */
package de.lanteno.media.codec;

public final class Matrix3x3 {

    final double[] values = new double[9];

    Matrix3x3(final double v0, final double v1, final double v2, final double v3, final double v4, final double v5, final double v6, final double v7, final double v8) {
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
