/*
 * Enumerates the decoder resolution modes, each holding the native int passed to the decoder and a
 * scale factor relative to full resolution. fromValue maps a native int back to a constant.
 * toDecodeResolution and fromDecodeResolution convert to and from the media layer's
 * DecodeResolution, returning null with a warning where no counterpart exists.
 */
package de.lanteno.red;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.DecodeResolution;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum VideoDecodeMode implements IntEnum<VideoDecodeMode>
{
    /**
     * The scale factor halves at each step from 1.0 down to 0.0625.
     */
    DECODE_FULL_RES_PREMIUM(1145459280, 1.0f),
    DECODE_HALF_RES_PREMIUM(1145590352, 0.5f),
    DECODE_HALF_RES_GOOD(1145590343, 0.5f),
    DECODE_QUARTER_RES_GOOD(1146180167, 0.25f),
    DECODE_EIGHT_RES_GOOD(1145393735, 0.125f),
    DECODE_SIXTEENTH_RES_GOOD(1146311239, 0.0625f),
    /**
     * Has no DecodeResolution counterpart, so toDecodeResolution logs a warning and returns null for it.
     */
    DECODE_ROCKET_CUSTOM_RES(1146241874, 1.0f);

    private static Logger logger = LoggerFactory.getLogger(VideoDecodeMode.class);

    private final int value;
    private final float scaleFactor;


    VideoDecodeMode(int value, float scaleFactor)
    {
        this.value = value;
        this.scaleFactor = scaleFactor;
    }


    @Override
    public int value()
    {
        return value;
    }


    public float getScaleFactor()
    {
        return scaleFactor;
    }


    public static VideoDecodeMode fromValue(int value)
    {
        // Looks the constant up among values() by its native int.
        return JNI.enumFromValue(value, VideoDecodeMode.values());
    }


    /**
     * Both the premium and good half-resolution modes map to HALF.
     */
    public DecodeResolution toDecodeResolution()
    {
        switch (this)
        {
            case DECODE_FULL_RES_PREMIUM:
                return DecodeResolution.FULL;

            case DECODE_HALF_RES_PREMIUM:
            case DECODE_HALF_RES_GOOD:
                return DecodeResolution.HALF;

            case DECODE_QUARTER_RES_GOOD:
                return DecodeResolution.QUARTER;

            case DECODE_EIGHT_RES_GOOD:
                return DecodeResolution.EIGHTH;

            case DECODE_SIXTEENTH_RES_GOOD:
                return DecodeResolution.SIXTEENTH;
        }

        // Reached only for DECODE_ROCKET_CUSTOM_RES, since every other constant returns above.
        logger.warn("Missing conversion: VideoDecodeMode[{}] -> DecodeResolution[?]", this);
        return null;
    }


    /**
     * HALF always yields the premium mode, so DECODE_HALF_RES_GOOD converted to HALF and back
     * comes out as DECODE_HALF_RES_PREMIUM.
     */
    public static VideoDecodeMode fromDecodeResolution(DecodeResolution resolution)
    {
        if (resolution == null)
        {
            return null;
        }

        switch (resolution)
        {
            case FULL:
                return DECODE_FULL_RES_PREMIUM;

            case HALF:
                return DECODE_HALF_RES_PREMIUM;

            case QUARTER:
                return DECODE_QUARTER_RES_GOOD;

            case EIGHTH:
                return DECODE_EIGHT_RES_GOOD;

            case SIXTEENTH:
                return DECODE_SIXTEENTH_RES_GOOD;
        }

        // Reached for any DecodeResolution constant other than the five handled above.
        logger.warn("Missing conversion: DecodeResolution[{}] -> VideoDecodeMode[?]", resolution);
        return null;
    }
}
