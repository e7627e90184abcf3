/*
 * Settings a video conversion filter exposes as attributes: target pixel format, source and target
 * color matrix and range, target width and height, and whether quadratic pixels are enforced.
 */
package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;

public interface FilterSettings extends FrameFilter {
    Attribute2<PixelFormat> getTargetFormat();
    Attribute2<ColorMatrix> getSourceMatrix();
    Attribute2<ColorMatrix> getTargetMatrix();
    Attribute2<ColorRange> getSourceRange();
    Attribute2<ColorRange> getTargetRange();
    Attribute2<Integer> getTargetWidth();
    Attribute2<Integer> getTargetHeight();
    Attribute2<Boolean> getEnforceQuadraticPixels();

    @Override
    MediaBuffer process2(MediaBuffer packet);
}
