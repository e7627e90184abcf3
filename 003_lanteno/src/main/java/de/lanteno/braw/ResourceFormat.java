/*
 * Maps the decoder's output pixel layouts to four-character codes and, for some layouts, to and
 * from the media layer's PixelFormat.
 */
package de.lanteno.braw;

import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.PixelFormat;

public enum ResourceFormat {

  blackmagicRawResourceFormatRGBAU8(FourCC.codeOf("rgba")),
  blackmagicRawResourceFormatBGRAU8(FourCC.codeOf("bgra")),
  blackmagicRawResourceFormatRGBU16(FourCC.codeOf("16il")),
  blackmagicRawResourceFormatRGBU16Planar(FourCC.codeOf("16pl")),
  blackmagicRawResourceFormatRGBF32(FourCC.codeOf("f32s")),
  blackmagicRawResourceFormatRGBF32Planar(FourCC.codeOf("f32p"));

  public final int fourCC;

  ResourceFormat(int fourCC) {
    this.fourCC = fourCC;
  }

  /**
   * Only the two 8-bit formats and interleaved 16-bit RGB convert; the planar and 32-bit float
   * formats throw IllegalArgumentException.
   */
  public PixelFormat toPixelFormat() {
    return switch (this) {
      case blackmagicRawResourceFormatRGBAU8 -> PixelFormat.RGBA;
      case blackmagicRawResourceFormatBGRAU8 -> PixelFormat.BGRA;
      case blackmagicRawResourceFormatRGBU16 -> PixelFormat.RGB48LE;
      default -> throw new IllegalArgumentException("Unsupported format: " + this);
    };
  }

  public static ResourceFormat fromValue(int value) {
    for (var t : ResourceFormat.values()) {
      if (t.fourCC == value) {
        return t;
      }
    }
    throw new IllegalArgumentException("Unknown format: " + FourCC.toFourCcString(value));
  }

  /**
   * Covers only BGRA and RGB48LE, and every other format returns null. So RGBAU8 converts to RGBA,
   * but RGBA does not convert back.
   */
  public static ResourceFormat fromPixelFormat(PixelFormat format) {
    return switch (format) {
      case BGRA -> blackmagicRawResourceFormatBGRAU8;
      case RGB48LE -> blackmagicRawResourceFormatRGBU16;
      default -> null;
    };
  }
}
