/*
 * Maps ProRes codec variants between the native PRCodecType enum and the media layer's
 * ProResProfile, in both directions. The int each constant carries comes from native code, and
 * fromValue resolves such an int back to a constant. The two converters cover the same six pairs,
 * so a round trip returns the starting constant.
 */
package de.lanteno.prores;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.prores.ProResProfile;

import javax.annotation.Nonnull;

@Includes(value = { @Include(value = "stdbool.h"), @Include(value = "ProResEncoder.h") })
public enum PRCodecType implements IntEnum<PRCodecType> {
	kPRType422HQ, kPRType422, kPRType422LT, kPRType422Proxy, kPRType4444, kPRType4444XQ;

	@Override
	public native int value();

	public static PRCodecType fromValue(int intValue) {
		return JNI.enumFromValue(intValue, values());
	}

	public ProResProfile toProResProfile() {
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
			// Not reached for the six current constants; it exists because the switch is a
			// statement and the method must return.
			default:
				return null;
		}
	}

	@Nonnull
	public static PRCodecType fromProResProfile(ProResProfile prof) {
		if (ProResProfile.PRORES_422_HQ.equals(prof)) {
			return kPRType422HQ;
		} else if (ProResProfile.PRORES_422.equals(prof)) {
			return kPRType422;
		} else if (ProResProfile.PRORES_422_LT.equals(prof)) {
			return kPRType422LT;
		} else if (ProResProfile.PRORES_422_PROXY.equals(prof)) {
			return kPRType422Proxy;
		} else if (ProResProfile.PRORES_4444.equals(prof)) {
			return kPRType4444;
		} else if (ProResProfile.PRORES_4444_XQ.equals(prof)) {
			return kPRType4444XQ;
		} else {
			// Unlike toProResProfile, an unmatched profile throws instead of returning null, which
			// keeps the non-null promise.
			throw new IllegalArgumentException("Unsupported ProRes profile: " + prof);
		}
	}
}
