/*
 * Frame rate choices, each fixed to one rate except LIKE_SOURCE, which passes the source rate
 * through, and CUSTOM.
 */
package de.lanteno.media.components.transcoding;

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

  private final FrameRate rate;

  FrameRateOption(FrameRate rate) {
    this.rate = rate;
  }

  public FrameRate resolve(FrameRate normal) {
    if (this == LIKE_SOURCE) {
      return normal;
    }
    else if (this == CUSTOM) {
      return null;
    }
    else {
      return rate;
    }
  }

  /**
   * Matches by equals on the stored rate, so LIKE_SOURCE and CUSTOM never match. For example,
   * FPS_25 gives PAL, and an unlisted rate throws IllegalArgumentException.
   */
  public static FrameRateOption fromRate(FrameRate rate) {
    for (FrameRateOption opt : FrameRateOption.values()) {
      if (rate.equals(opt.rate)) {
        return opt;
      }
    }
    throw new IllegalArgumentException("No option found for frame rate " + rate);
  }

}
