/*
 * Lists the ProRes codec types of the native encoder header and converts them to and from the
 * media layer's ProResProfile. The integer each constant stands for comes from native code through
 * value(), and fromValue maps such an integer back to a constant.
 */
package de.lanteno.prores;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.media.av.prores.ProResProfile;

import jakarta.annotation.Nonnull;

@PlatformTargets(value = {
    @PlatformTarget(name = "stdbool.h"),
    @PlatformTarget(name = "ProResEncoder.h")
})
public enum PRCodecType implements IntEnum<PRCodecType> {
  kPRType422HQ,
  kPRType422,
  kPRType422LT,
  kPRType422Proxy,
  kPRType4444,
  kPRType4444XQ;

  @Override
  public native int value();

  public static PRCodecType fromValue(int id) {
    // Looks up the constant whose native value equals id.
    return JNI.enumFromValue(id, PRCodecType.values());
  }

  public ProResProfile toProResProfile() {
    // Every constant has a case here, so the trailing null is reached only if a constant is added
    // without a case.
    switch (this) {
      case kPRType422HQ:
        return ProResProfile.PRORES_422_HQ;
      case kPRType422:
        return ProResProfile.PRORES_422;
      case kPRType422LT:
        return ProResProfile.PRORES_422_LT;
      case kPRType422Proxy:
        return ProResProfile.PRORES_422_PROXY;
      case kPRType4444:
        return ProResProfile.PRORES_4444;
      case kPRType4444XQ:
        return ProResProfile.PRORES_4444_XQ;
    }
    return null; // should never happen
  }

  // A null or unmatched profile matches no branch and ends in IllegalArgumentException, never
  // null.
  public static @Nonnull PRCodecType fromProResProfile(ProResProfile profile) {
    if (ProResProfile.PRORES_422_HQ.equals(profile)) {
      return kPRType422HQ;
    } else if (ProResProfile.PRORES_422.equals(profile)) {
      return kPRType422;
    } else if (ProResProfile.PRORES_422_LT.equals(profile)) {
      return kPRType422LT;
    } else if (ProResProfile.PRORES_422_PROXY.equals(profile)) {
      return kPRType422Proxy;
    } else if (ProResProfile.PRORES_4444.equals(profile)) {
      return kPRType4444;
    } else if (ProResProfile.PRORES_4444_XQ.equals(profile)) {
      return kPRType4444XQ;
    }
    throw new IllegalArgumentException("Unsupported ProRes profile: " + profile);
  }

}
