/*
 * Video frame geometry and format: coded and display sizes, strides, aspect ratios, clean
 * aperture, pixel format, and colour matrix and range.
 */
package de.lanteno.media.av.streams;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;

public interface VideoParameters {
    int getWidth();

    int getStride(int i);

    int getHeight();

    Resolution getFrameSize();

    AspectRatio getSampleAspectRatio();

    AspectRatio getDisplayAspectRatio();

    int getDisplayWidth();

    int getDisplayHeight();

    Resolution getDisplaySize();

    CleanAperture getCleanAperture();

    PixelFormat getPixelFormat();

    /**
     * ColorDefaults.fillParamDefaults treats a null matrix or range as unset and fills in a
     * default.
     */
    ColorMatrix getColorMatrix();

    ColorRange2 getColorRange();
}
