/*
 * Read-only picture and timing parameters: bit depth, slice count, coded and display resolution,
 * frame and packet time bases, reference and B-frame limits, pixel format, color matrix and color
 * range.
 */
package de.lanteno.media.av.info;

import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.ColorMatrix;
import de.lanteno.media.codec.ColorRange3;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.Resolution;

public interface ColorParams {

    int getBitDepth();

    int getSliceCount();

    Resolution getResolution();

    AspectRatio getFrameTimeBase();

    AspectRatio getPacketTimeBase();

    int getMaxRefFrames();

    int getMaxBFrames();

    Resolution getDisplayResolution();

    PixelFormat getPixelFormat();

    /**
     * May be null; TrackDefaults.fillFrameDefaults then supplies a default matrix.
     */
    ColorMatrix getColorMatrix();

    /**
     * May be null; TrackDefaults.fillFrameDefaults then supplies a default range.
     */
    ColorRange3 getColorRange();

    int lookupLevel(int level);

}
