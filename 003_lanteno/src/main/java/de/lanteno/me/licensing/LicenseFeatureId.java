package de.lanteno.me.licensing;

import de.lanteno.inject.license.Feature;
import de.lanteno.inject.license.License;
import de.lanteno.inject.permission.Named2;

/**
 * Each constant carries its index within the license data. Indices 0 and 1 are terms; Fn uses n +
 * 8, so F36 is 44.
 */
public enum LicenseFeatureId implements Named2, Feature {

  /**
   * License term features:
   * 0 -> Time unlimited
   * 1 -> Time limited
   *
   */
  TIME_UNLIMITED(0),
  TIME_LIMITED(1),

  /**
   * Feature indices start at 8.
   */
  F0(8),
  F1(9),
  F2(10),
  F3(11),
  F4(12),
  F5(13),
  F6(14),
  F7(15),
  F8(16),
  F9(17),
  F10(18),
  F11(19),
  F12(20),
  F13(21),
  F14(22),
  F15(23),
  F16(24),
  F17(25),
  F18(26),
  F19(27),
  F20(28),
  F21(29),
  F22(30),
  F23(31),
  F24(32),
  F25(33),
  F26(34),
  F27(35),
  F28(36),
  F29(37),
  F30(38),
  F31(39),
  F32(40),
  F33(41),
  F34(42),
  F35(43),
  F36(44),
  ;

  private final int featureCode;

  LicenseFeatureId(int index) {
    this.featureCode = index;
  }

  /**
   * Returns the license term represented as enum.
   *
   * @param l parsed {@link License} representation
   * @return license term, {@code null} if none is set
   */
  public static LicenseFeatureId termOf(final License l) {
    // TIME_UNLIMITED wins when both terms are set. A null license throws NullPointerException.
    if (l.hasFeature(TIME_UNLIMITED)) {
      return TIME_UNLIMITED;
    } else if (l.hasFeature(TIME_LIMITED)) {
      return TIME_LIMITED;
    }
    return null;
  }

  @Override
  public int getIndex() {
    return featureCode;
  }
}
