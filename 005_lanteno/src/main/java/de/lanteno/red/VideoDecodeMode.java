/*
 * Native decode modes, each with a scale factor relative to full resolution, and conversions to
 * and from the shared DecodeResolution levels. The two conversions are not inverses.
 * DECODE_HALF_RES_GOOD becomes HALF, but HALF comes back as DECODE_HALF_RES_PREMIUM.
 * DECODE_ROCKET_CUSTOM_RES has no resolution at all.
 */
package de.lanteno.red;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.DecodeResolution;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum VideoDecodeMode implements IntEnum<VideoDecodeMode> {
    DECODE_FULL_RES_PREMIUM(1145459280, 1), // 'D', 'F', 'R', 'P'
    DECODE_HALF_RES_PREMIUM(1145590352, 0.5f), // 'D', 'H', 'R', 'P'
    DECODE_HALF_RES_GOOD(1145590343, 0.5f), // 'D', 'H', 'R', 'G'
    DECODE_QUARTER_RES_GOOD(1146180167, 0.25f), // 'D', 'Q', 'R', 'G'
    DECODE_EIGHT_RES_GOOD(1145393735, 0.125f), // 'D', 'E', 'R', 'G'
    DECODE_SIXTEENTH_RES_GOOD(1146311239, 0.0625f), // 'D', 'S', 'R', 'G'
    DECODE_ROCKET_CUSTOM_RES(1146241874, 1); // 'D', 'R', 'C', 'R'

    private static Logger logger = LoggerFactory.getLogger(VideoDecodeMode.class);

    private final int value;
    /**
     * Fraction of full resolution, from 1 for full down to 0.0625 for sixteenth; the custom mode
     * also carries 1.
     */
    private final float scaleFactor;

    VideoDecodeMode(int value, float scaleFactor) {
        this.value = value;
        this.scaleFactor = scaleFactor;
    }

    @Override
    public int value() {
        return value;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Lookup by native code is delegated to JNI.enumFromValue over all constants.
     */
    public static VideoDecodeMode fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }

    public DecodeResolution toDecodeResolution() {
        switch (this) {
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
            // Among the current constants only DECODE_ROCKET_CUSTOM_RES reaches this branch. It is
            // logged and null is returned, so callers must handle null.
            default:
                logger.warn("Missing conversion: VideoDecodeMode[{}] -> DecodeResolution[?]", this);
                return null;
        }
    }

    public static VideoDecodeMode fromDecodeResolution(DecodeResolution resolution) {
        // A null resolution returns null without a warning, unlike an unmapped one.
        if (resolution == null) {
            return null;
        }
        switch (resolution) {
            case FULL:
                return VideoDecodeMode.DECODE_FULL_RES_PREMIUM;
            case HALF:
                // Half resolution always maps to the premium variant, never to
                // DECODE_HALF_RES_GOOD.
                return VideoDecodeMode.DECODE_HALF_RES_PREMIUM;
            case QUARTER:
                return VideoDecodeMode.DECODE_QUARTER_RES_GOOD;
            case EIGHTH:
                return VideoDecodeMode.DECODE_EIGHT_RES_GOOD;
            case SIXTEENTH:
                return VideoDecodeMode.DECODE_SIXTEENTH_RES_GOOD;
            default:
                logger.warn("Missing conversion: DecodeResolution[{}] -> VideoDecodeMode[?]", resolution);
                return null;
        }
    }
}
