/*
 * Video view of a track: codec id, profile and level, coded and display resolution, frame rate and
 * time bases, pixel format, scan and GOP flags, frame offsets and color metadata. getCodec
 * defaults to getCodecId. TrackDefaults reads the codec id, resolution, color matrix and color
 * range from it to fill in missing color values.
 */
package de.lanteno.media.av.info;

import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.ColorMatrix;
import de.lanteno.media.codec.ColorPrimaries;
import de.lanteno.media.codec.ColorRange3;
import de.lanteno.media.codec.ColorSpace;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.codec.VideoCodec;

public interface VideoTrack extends MediaTrack {

    VideoCodec getCodecId();

    int getProfile();

    int getLevel();

    Resolution getResolution();

    int getRefFrames();

    int getDelay();

    float getFrameRate();

    Resolution getDisplayResolution();

    AspectRatio getTimeBase();

    AspectRatio getDisplayTimeBase();

    AspectRatio getDecodeTimeBase();

    PixelFormat getPixelFormat();

    boolean isInterlaced();

    FrameRate getChromaLocation();

    ScanType getScanType();

    boolean isClosedGop();

    long[] getFrameOffsets();

    ColorPrimaries getAspectRatio();

    ColorSpace getChromaFormat();

    /**
     * Null here makes TrackDefaults.fillDefaults pick a matrix from the codec and height.
     */
    ColorMatrix getColorMatrix();

    /**
     * Null here makes TrackDefaults.fillDefaults pick a range from the codec.
     */
    ColorRange3 getColorRange();

    CleanAperture getHdrInfo();

    @Override
    default Codec getCodec() {
        return getCodecId();
    }
}
