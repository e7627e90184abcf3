/*
 * A video stream's codec, coded and display geometry, rotation, aspect ratios, frame rates, scan
 * layout, key-frame timestamps and colour properties; its VideoCodec is reported as the generic
 * codec type.
 */
package de.lanteno.media.av.streams;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.ScanOrder;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.VideoCodec;

public interface VideoStream extends Stream2 {
    /**
     * ColorDefaults picks its defaults from this codec, and RAW_VIDEO makes fillStreamDefaults
     * return the stream unchanged.
     */
    VideoCodec getCodec();

    int getWidth();

    int getHeight();

    Resolution getFrameSize();

    int getDisplayWidth();

    int getDisplayHeight();

    float getRotationAngle();

    Resolution getDisplaySize();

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

    long[] getKeyFrameTimestamps();

    /**
     * ColorDefaults.fillStreamDefaults treats a null from any of these four colour getters as
     * unset and fills it in; raw video streams keep their nulls.
     */
    ColorPrimaries getColorPrimaries();

    ColorSpace getColorTransfer();

    ColorMatrix getColorMatrix();

    ColorRange2 getColorRange();

    String getDescription();

    CleanAperture getCleanAperture();

    // The getters under the names most callers use.
    default Resolution getResolution() {
        return getFrameSize();
    }

    @Override
    default Codec2 getCodecType() {
        return getCodec();
    }
}
