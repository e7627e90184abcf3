package de.lanteno.media.components.options;

import de.lanteno.media.av.FrameRate;

/**
 * Predefines frame rates.
 *
 */
public enum FrameRateOption {

    /** Uses same frame rate as source has. */
    LIKE_SOURCE(null),

    /** Predefined frame rate. */
    NTSC_FILM(FrameRate.NTSC_FILM_FPS_24),

    /** Predefined frame rate. */
    FILM(FrameRate.FPS_24),

    /** Predefined frame rate for PAL. */
    PAL(FrameRate.FPS_25),

    /** Predefined frame rate for NTSC. */
    NTSC_TV(FrameRate.NTSC_FPS_29_97),

    /** Predefined frame rate for 30 fps. */
    FPS_30(FrameRate.FPS_30),

    /** Predefined high frame rate for film. */
    FILM_HFR(FrameRate.FPS_48),

    /** Predefined frame rate for 50 fps. */
    FPS_50(FrameRate.FPS_50),

    /** Predefined NTSC frame rate at 60 fps. */
    NTSC_TV_FPS60(FrameRate.NTSC_FPS_59_94),

    /** Predefined frame rate for 60 fps. */
    FPS_60(FrameRate.FPS_60),

    /** Predefined frame rate for 100 fps. */
    FPS_100(FrameRate.FPS_100),

    /** Predefined NTSC frame rate at 120 fps. */
    NTSC_TV_FPS120(FrameRate.NTSC_FPS_119_88),

    /** Custom predefined frame rate. */
    CUSTOM(null);

    /** Frame rate predefined or null if not actually one has been predefined. */
    private final FrameRate frameRate;

    private FrameRateOption(FrameRate frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * Returns the frame rate predefined or null if not a predefined one has been specified.
     * @param sourceFrameRate frame rate returned for {@link #LIKE_SOURCE}
     * @return frame rate or null
     */
    public FrameRate resolve(FrameRate sourceFrameRate) {
        // LIKE_SOURCE returns its argument. CUSTOM returns null because the custom rate is held by
        // FrameRateSetting.
        if (this == LIKE_SOURCE) {
            return sourceFrameRate;
        } else if (this == CUSTOM) {
            return null;
        } else {
            return frameRate;
        }
    }

    /**
     * Maps a frame rate to a predefined option.
     * @param frameRate frame rate to search
     * @return predefined option for given frame rate
     * @throws IllegalArgumentException if no option for given frame rate has been found
     */
    public static FrameRateOption fromFrameRate(FrameRate frameRate) {
        // This compares against the stored field, so LIKE_SOURCE and CUSTOM never match. If two
        // constants share a rate, declaration order decides. A null argument throws
        // NullPointerException.
        for (FrameRateOption option : FrameRateOption.values()) {
            if (frameRate.equals(option.frameRate)) {
                return option;
            }
        }
        throw new IllegalArgumentException("No option found for frame rate " + frameRate);
    }

}
