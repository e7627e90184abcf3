package de.lanteno.ffmpeg.pipeline;

/**
 * Interpolation method for the lut3d filter.
 *
 * @see de.lanteno.ffmpeg.encoder.Filters#lut3d(String, InterpolationMode)
 */
public enum InterpolationMode {
    /** Nearest neighbour interpolation. */
    NEAREST,
    /** Trilinear interpolation. */
    TRILINEAR,
    /** Tetrahedral interpolation. */
    TETRAHEDRAL
}
