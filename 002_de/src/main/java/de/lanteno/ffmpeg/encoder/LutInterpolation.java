package de.lanteno.ffmpeg.encoder;

/**
 * Interpolation method for the lut3d filter.
 *
 * @see de.lanteno.ffmpeg.encoder.Filters#lut3d(String, LutInterpolation)
 */
public enum LutInterpolation {
    /** Nearest neighbour interpolation. */
    NEAREST,
    /** Trilinear interpolation. */
    TRILINEAR,
    /** Tetrahedral interpolation. */
    TETRAHEDRAL
}
