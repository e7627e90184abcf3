/*
 * Aspect ratio choices for a preset, some of them tied to a fixed ratio.
 */
package de.lanteno.media.components.transcoding;

import de.lanteno.media.av.AspectRatio;

public enum AspectRatioOption {

  PHYSICAL(null),
  LIKE_SOURCE(null),
  A_16_9(AspectRatio.WIDESCREEN_16_9),
  A_4_3(AspectRatio.STANDARD_4_3),
  CUSTOM(null);

  private AspectRatio ratio;

  private AspectRatioOption(AspectRatio ratio) {
    this.ratio = ratio;
  }

  /**
   * Only LIKE_SOURCE returns the given ratio, and PHYSICAL and CUSTOM return null. So
   * resolve(null) is non-null just for A_16_9 and A_4_3.
   */
  public AspectRatio resolve(AspectRatio normal) {
    if (this == LIKE_SOURCE) {
      return normal;
    }
    else if (this == CUSTOM) {
      return null;
    }
    else {
      return ratio;
    }
  }

}
