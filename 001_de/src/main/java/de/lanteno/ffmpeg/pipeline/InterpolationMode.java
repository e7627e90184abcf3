/*
 * Lists three interpolation choices that carry no data; ordinals run NEAREST, TRILINEAR,
 * TETRAHEDRAL.
 */
package de.lanteno.ffmpeg.pipeline;

public enum InterpolationMode {
    NEAREST, TRILINEAR, TETRAHEDRAL
}
