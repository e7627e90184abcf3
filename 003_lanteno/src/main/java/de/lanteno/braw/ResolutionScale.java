/*
 * Names the decode scales from full down to one eighth, plus upside-down forms whose codes are the
 * normal codes spelled backwards. Converts to these constants from codes and from the media
 * layer's DecodeResolution.
 */
package de.lanteno.braw;

import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.FourCC;

public enum ResolutionScale {

  blackmagicRawResolutionScaleFull(FourCC.codeOf("full")),
  blackmagicRawResolutionScaleHalf(FourCC.codeOf("half")),
  blackmagicRawResolutionScaleQuarter(FourCC.codeOf("qrtr")),
  blackmagicRawResolutionScaleEighth(FourCC.codeOf("eith")),

  blackmagicRawResolutionScaleFullUpsideDown(FourCC.codeOf("lluf")),
  blackmagicRawResolutionScaleHalfUpsideDown(FourCC.codeOf("flah")),
  blackmagicRawResolutionScaleQuarterUpsideDown(FourCC.codeOf("rtrq")),
  blackmagicRawResolutionScaleEighthUpsideDown(FourCC.codeOf("htie"));

  public final int fourCC;

  ResolutionScale(int fourCC) {
    this.fourCC = fourCC;
  }

  /**
   * An unknown code throws IllegalArgumentException.
   */
  public static ResolutionScale fromValue(int value) {
    for (var t : ResolutionScale.values()) {
      if (t.fourCC == value) {
        return t;
      }
    }
    throw new IllegalArgumentException("Unknown resolution scale: " + FourCC.toFourCcString(value));
  }

  /**
   * Only FULL, HALF, QUARTER and EIGHTH map, and always to the upright forms. Any other
   * DecodeResolution yields null, so callers must check the result.
   */
  public static ResolutionScale fromMediaScale(DecodeResolution resolution) {
    return switch (resolution) {
      case FULL -> blackmagicRawResolutionScaleFull;
      case HALF -> blackmagicRawResolutionScaleHalf;
      case QUARTER -> blackmagicRawResolutionScaleQuarter;
      case EIGHTH -> blackmagicRawResolutionScaleEighth;
      default -> null;
    };
  }
}
