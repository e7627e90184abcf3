/*
 * Wraps a native header block of image content settings. Each public accessor passes the inherited
 * peer handle to a static native method and, where needed, turns the raw result into a Java type:
 * an enum, a String or a rational. Accessors tagged with CameraProperty carry their property keys.
 * The enum lookups in fromCode log a warning through the shared class logger and return null for
 * codes they don't know, so TargetColorSpace and ColorOrder can return null.
 */
package de.lanteno.arriraw.header;

import com.google.common.base.Preconditions;

import de.lanteno.arriraw.VoidPointer;
import de.lanteno.jni.Struct;
import de.lanteno.math.IntRational;
import de.lanteno.media.av.FourCC;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageContentInformation extends Struct<ImageContentInformation> {
  /**
   * The nested enums share this logger, and their fromCode methods log through it.
   */
  static Logger logger = LoggerFactory.getLogger(ImageContentInformation.class);

  ImageContentInformation(long peer) {
    super(peer);
  }

  @CameraProperty(key="com.arri.camera.WhiteBalanceKelvin", level=AccessLevel.BASIC)
  public int WhiteBalance() { return WhiteBalance(peer); }
  private static native int WhiteBalance(long peer);

  @CameraProperty(key="com.arri.camera.WhiteBalanceTintCc", level=AccessLevel.BASIC)
  public float GreenTintFactor() { return GreenTintFactor(peer); }
  private static native float GreenTintFactor(long peer);

  @CameraProperty(key="com.arri.camera.ExposureIndexAsa", level=AccessLevel.BASIC)
  public int ExposureIndex() { return ExposureIndex(peer); }
  private static native int ExposureIndex(long peer);

  @CameraProperty(key="com.arri.camera.ColorGammaSxS", level=AccessLevel.BASIC)
  public ColorSpace TargetColorSpace() { return ColorSpace.fromCode(TargetColorSpace(peer)); }
  private static native int TargetColorSpace(long peer);

  /**
   * <p>The pixel aspect ratio of the image.</p>
   */
  public float PixelAspectRatio() { return PixelAspectRatio(peer); }

  /**
   * <p>The pixel aspect ratio of the image as a rational approximation.</p>
   */
  public IntRational PixelAspectRatioAsRational() {
    final double d = PixelAspectRatio();
    // A negative ratio fails with IllegalArgumentException. A ratio of zero ends after one pass
    // and returns 0/1.
    Preconditions.checkArgument(d>=0);

    // convert to a rational number by continued fraction expansion
    double numeratorInt = 1;
    // numeratorInt and denominatorInt hold the latest convergent, and the Next variables hold the
    // one before it. The seeds 1,0 and 0,1 start the recurrence h = b*h1 + h2.
    double numeratorNext = 0;
    double denominatorInt = 0;
    double denominatorNext = 1;
    double tmp = d;
    double b;
    // Example for 1.5: the first pass takes b=1, gives 1/1 and sets tmp=2; the second pass takes
    // b=2, gives 3/2, which equals d, so 3/2 is returned.
    do {
      b = Math.floor(tmp);

      double tmpInt = numeratorInt;
      numeratorInt = (int) (b * numeratorInt + numeratorNext);
      numeratorNext = tmpInt;
      tmpInt = denominatorInt;
      denominatorInt = (int) (b * denominatorInt + denominatorNext);
      denominatorNext = tmpInt;

      // The loop repeats until the convergent is within a relative error of one millionth of d.
      tmp = 1.0 / (tmp - b);
    } while (Math.abs(d - numeratorInt / denominatorInt) > d * 0.000001);

    return IntRational.of((int)numeratorInt, (int)denominatorInt);
  }
  private static native float PixelAspectRatio(long peer);

  @CameraProperty(key="com.arri.camera.LookActive", level=AccessLevel.BASIC)
  public String LookFile() { return new VoidPointer(LookFile(peer)).asBytePointer().readUtf8(20); }
  private static native long LookFile(long peer);

  public BayerPattern ColorOrder() { return BayerPattern.fromCode(ColorOrder(peer)); }
  private static native int ColorOrder(long peer);

  /**
   * Maps native target colour space codes to labels, and toString returns the label instead of the
   * constant name.
   */
  public static enum ColorSpace {
    ARRI_TARGET_COLORSPACE_709(0x00000000, "REC-709"),
    ARRI_TARGET_COLORSPACE_P3(0x00000001, "dci.p3.gamma26"),
    ARRI_TARGET_COLORSPACE_LOGC_WIDEGAMUT(0x000000002, "LOG-C"),
    ARRI_TARGET_COLORSPACE_SENSOR_LINEAR(0x000000003, "LINEAR"),
    ARRI_TARGET_COLORSPACE_LOGC_FILM(0x000000004, "LOG-C.FILM"),
    ARRI_TARGET_COLORSPACE_LOGC_CAMERA_NATIVE(0x000000005, "LOG-C.NATIVE"),
    /**
     * The codes are not contiguous: this value lies outside the 0 to 7 run used by the other
     * constants.
     */
    ARRI_TARGET_COLORSPACE_2020(0x30323032, "rec2020.d65.gamma24"),
    ARRI_TARGET_COLORSPACE_2100_D65_PQ(0x000000006, "rec2020.d65.pq"),
    ARRI_TARGET_COLORSPACE_2100_D65_HLG(0x000000007, "rec2020.d65.hlg");

    public final int code;
    public final String label;
    ColorSpace(int code, String label) { this.code = code; this.label = label; }

    /**
     * Scans every constant in declaration order and returns the first one with an equal code.
     */
    public static ColorSpace fromCode(int code) {
      for (ColorSpace m : ColorSpace.values()) {
        if (code == m.code) {
          return m;
        }
      }
      logger.warn("Unknown target color space: {}", code);
      return null;
    }

    @Override public String toString() { return this.label; }
  }

  public static enum BayerPattern {
    /**
     * ARRI_CO_NONE uses -1. The other constants take their codes from FourCC.codeOf of their
     * four-letter order string.
     */
    ARRI_CO_NONE(-1),
    ARRI_CO_GRBG(FourCC.codeOf("GRBG")),
    ARRI_CO_GBRG(FourCC.codeOf("GBRG")),
    ARRI_CO_BGGR(FourCC.codeOf("BGGR")),
    ARRI_CO_RGGB(FourCC.codeOf("RGGB"));

    public final int code;
    BayerPattern(int code) { this.code = code; }

    public static BayerPattern fromCode(int code) {
      for (BayerPattern m : BayerPattern.values()) {
        if (code == m.code) {
          return m;
        }
      }
      logger.warn("Unknown color order: {}", code);
      return null;
    }
  }
}
