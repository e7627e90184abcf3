/*
 * Frame-rate choices for a preset. Each fixed option wraps one FrameRate constant, while
 * LIKE_SOURCE and CUSTOM wrap null and are handled separately in resolve.
 */
package de.lanteno.media.components.transcode;

import de.lanteno.media.av.FrameRate;

public enum FrameRateOption {
	LIKE_SOURCE(null),
	NTSC_FILM(FrameRate.NTSC_FILM_FPS_24),
	FILM(FrameRate.FPS_24),
	PAL(FrameRate.FPS_25),
	NTSC_TV(FrameRate.NTSC_FPS_29_97),
	FPS_30(FrameRate.FPS_30),
	FILM_HFR(FrameRate.FPS_48),
	FPS_50(FrameRate.FPS_50),
	NTSC_TV_FPS60(FrameRate.NTSC_FPS_59_94),
	FPS_60(FrameRate.FPS_60),
	FPS_100(FrameRate.FPS_100),
	NTSC_TV_FPS120(FrameRate.NTSC_FPS_119_88),
	CUSTOM(null);
	
	private final FrameRate frameRate;
	
	FrameRateOption(FrameRate frameRate) {
		this.frameRate = frameRate;
	}

	public FrameRate resolve(FrameRate sourceFrameRate) {
        if (this == LIKE_SOURCE) {
            return sourceFrameRate;
        } else if (this == CUSTOM) {
            return null;
        } else {
            return frameRate;
        }
    }

    /**
     * Returns the first option whose wrapped rate equals the argument, so FrameRate.FPS_25 yields
     * PAL. LIKE_SOURCE and CUSTOM never match a non-null rate, and an unmatched rate throws
     * IllegalArgumentException.
     */
    public static FrameRateOption fromFrameRate(FrameRate frameRate) {
        for (FrameRateOption value : values()) {
            if (frameRate.equals(value.frameRate)) {
                return value;
            }
        }
        throw new IllegalArgumentException("No option found for frame rate " + frameRate);
    }
}
