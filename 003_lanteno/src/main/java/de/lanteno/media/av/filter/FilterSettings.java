package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;

/**
 * A filter whose settings are exposed as Attribute2 handles, typed as declared below.
 */
public interface FilterSettings extends FrameFilter {
    Attribute2<PixelFormat> getLayout();
    Attribute2<ColorMatrix> getFrameRate();
    Attribute2<ColorMatrix> getTimeBase();
    Attribute2<ColorRange> getSourceSize();
    Attribute2<ColorRange> getTargetSize();
    Attribute2<Integer> getOffsetX();
    Attribute2<Integer> getOffsetY();
    Attribute2<Boolean> getEnabled();

    @Override
    MediaBuffer process2(MediaBuffer packet);
}
