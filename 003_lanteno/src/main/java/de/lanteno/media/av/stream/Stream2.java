/*
 * Picture geometry and colour data shared by frames: stored and display sizes, aspect ratios,
 * crop, pixel format and colour settings.
 */
package de.lanteno.media.av.stream;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution2;

public interface Stream2 {

    int getWidth();

    int getHeight();

    Resolution2 getResolution();

    AspectRatio getSampleAspectRatio();

    AspectRatio getDisplayAspectRatio();

    int getDisplayWidth();

    int getDisplayHeight();

    Resolution2 getDisplaySize();

    CleanAperture getCrop();

    PixelFormat getPixelFormat();

    ColorMatrix getColorMatrix();

    ColorRange getColorRangeType();

    /**
     * Takes a plane number, since each plane of a planar pixel format can have its own stride.
     */
    int getStride(int plane);

}
