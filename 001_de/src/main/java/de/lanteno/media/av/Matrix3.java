/*
 * Stores nine doubles row by row: x1 to x3 fill indexes 0 to 2, y1 to y3 fill 3 to 5, and z1 to z3
 * fill 6 to 8.
 */
package de.lanteno.media.av;

public final class Matrix3
{
    final double[] values = new double[9];

    Matrix3(double x1, double x2, double x3, double y1, double y2, double y3, double z1, double z2, double z3)
    {
        values[0] = x1;
        values[1] = x2;
        values[2] = x3;
        values[3] = y1;
        values[4] = y2;
        values[5] = y3;
        values[6] = z1;
        values[7] = z2;
        values[8] = z3;
    }
}
