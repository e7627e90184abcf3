/*
 * Lists the clip processing attributes that cross the native boundary, each tied to a 32-bit
 * four-character code. Java code sends fourCC outward and uses fromValue to turn a code read back
 * from native calls into a constant. FourCC.codeOf builds each code once, when the enum class
 * initializes, so the byte order of the codes is whatever that helper produces.
 */
package de.lanteno.braw;

import de.lanteno.media.av.FourCC;

public enum ClipProcessingAttribute {

  blackmagicRawClipProcessingAttributeColorScienceGen(FourCC.codeOf("csgn")),
  blackmagicRawClipProcessingAttributeGamma(FourCC.codeOf("gama")),
  blackmagicRawClipProcessingAttributeGamut(FourCC.codeOf("gamt")),
  blackmagicRawClipProcessingAttributeToneCurveContrast(FourCC.codeOf("tcon")),
  blackmagicRawClipProcessingAttributeToneCurveSaturation(FourCC.codeOf("tsat")),
  blackmagicRawClipProcessingAttributeToneCurveMidpoint(FourCC.codeOf("tmid")),
  blackmagicRawClipProcessingAttributeToneCurveHighlights(FourCC.codeOf("thih")),
  blackmagicRawClipProcessingAttributeToneCurveShadows(FourCC.codeOf("tsha")),
  blackmagicRawClipProcessingAttributeToneCurveVideoBlackLevel(FourCC.codeOf("tvbl")),
  blackmagicRawClipProcessingAttributeToneCurveBlackLevel(FourCC.codeOf("tblk")),
  blackmagicRawClipProcessingAttributeToneCurveWhiteLevel(FourCC.codeOf("twit")),
  blackmagicRawClipProcessingAttributeHighlightRecovery(FourCC.codeOf("hlry")),
  blackmagicRawClipProcessingAttributeAnalogGainIsConstant(FourCC.codeOf("agic")),
  blackmagicRawClipProcessingAttributeAnalogGain(FourCC.codeOf("gain")),
  blackmagicRawClipProcessingAttributePost3DLUTMode(FourCC.codeOf("lutm")),
  blackmagicRawClipProcessingAttributeEmbeddedPost3DLUTName(FourCC.codeOf("emln")),
  blackmagicRawClipProcessingAttributeEmbeddedPost3DLUTTitle(FourCC.codeOf("emlt")),
  blackmagicRawClipProcessingAttributeEmbeddedPost3DLUTSize(FourCC.codeOf("emls")),
  blackmagicRawClipProcessingAttributeEmbeddedPost3DLUTData(FourCC.codeOf("emld")),
  blackmagicRawClipProcessingAttributeSidecarPost3DLUTName(FourCC.codeOf("scln")),
  blackmagicRawClipProcessingAttributeSidecarPost3DLUTTitle(FourCC.codeOf("sclt")),
  blackmagicRawClipProcessingAttributeSidecarPost3DLUTSize(FourCC.codeOf("scls")),
  blackmagicRawClipProcessingAttributeSidecarPost3DLUTData(FourCC.codeOf("scld")),
  blackmagicRawClipProcessingAttributeGamutCompressionEnable(FourCC.codeOf("gace"));

  /**
   * Native calls receive this value, not the ordinal, so reordering the constants changes nothing
   * but editing a code string does.
   */
  public final int fourCC;

  ClipProcessingAttribute(int fourCC) {
    this.fourCC = fourCC;
  }

  /**
   * Scans all constants in order and returns the first whose code equals value. An unknown code
   * throws IllegalArgumentException, with the code printed as text.
   */
  public static ClipProcessingAttribute fromValue(int value) {
    for (var t : ClipProcessingAttribute.values()) {
      if (t.fourCC == value) {
        return t;
      }
    }
    throw new IllegalArgumentException("Unknown clip processing attribute: " + FourCC.toFourCcString(value));
  }
}
