/*
 * Chooses which eye of stereo video to work with (default, left, right or both), each backed by a
 * natively supplied integer.
 */
package de.lanteno.cineform;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;

@NativeHeader(header = "CFHDTypes.h")
public enum CFHD_VideoSelect implements IntEnum<CFHD_VideoSelect> {
    VIDEO_SELECT_DEFAULT,
    VIDEO_SELECT_LEFT_EYE,
    VIDEO_SELECT_RIGHT_EYE,
    VIDEO_SELECT_BOTH_EYES;

    @Override
    public native int value();

    public static CFHD_VideoSelect fromValue(int value) {
        return JNI.enumFromValue(value, CFHD_VideoSelect.values());
    }
}
