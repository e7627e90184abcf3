/*
 * Describes a video track: codec, stored and display sizes, rotation, aspect ratios, pixel format,
 * frame rates, scan type and field order, key-frame positions, colour settings and clean aperture.
 * StreamDefaults reads the colour getters here and fills in any that return null. getCodec is
 * answered by getCodecId, so both return the same codec.
 */
package de.lanteno.media.av.stream;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.ScanOrder;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.VideoCodec;

public interface VideoTrack extends Track {

    VideoCodec getCodecId();

    int getWidth();

    int getHeight();

    /**
     * StreamDefaults passes this resolution to its helpers; an unlisted codec with a null frame
     * size makes them throw.
     */
    Resolution2 getFrameSize();

    int getDisplayWidth();

    int getDisplayHeight();

    float getRotationAngle();

    Resolution2 getDisplaySize();

    AspectRatio getPixelAspectRatio();

    AspectRatio getStorageAspectRatio();

    AspectRatio getDisplayAspectRatio();

    PixelFormat getPixelFormat();

    boolean isFixedFrameRate();

    FrameRate getFrameRate();

    FrameRate getAvgFrameRate();

    ScanOrder getFieldOrder();

    ScanType getScanType();

    boolean isInterlaced();

    /**
     * Positions of key frames within the track.
     */
    long[] getKeyFramePositions();

    ColorPrimaries getColorPrimaries();

    ColorSpace getColorTransfer();

    /**
     * Returns the colour matrix; a null here makes StreamDefaults pick one by codec and height.
     */
    ColorMatrix getColorSpaceInfo();

    ColorRange getColorRange();

    String getColorGamma();

    String getColorGammaExtraInfo();

    CleanAperture getCleanAperture();

    boolean isVfrHeuristics();

    @Override
    default Codec2 getCodec() {
        return getCodecId();
    }
}
