/*
 * Mirrors the Audiosessiontypes.h shared and exclusive stream modes; value() returns each native
 * number, and fromValue maps a number back to its constant.
 */
package de.lanteno.media.player.windows.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include(value = "Audiosessiontypes.h")
public enum AUDCLNT_SHAREMODE implements IntEnum<AUDCLNT_SHAREMODE> {
    AUDCLNT_SHAREMODE_SHARED,
    AUDCLNT_SHAREMODE_EXCLUSIVE;
    @Override
    public native int value();
    public static AUDCLNT_SHAREMODE fromValue(int value) {
        return JNI.enumFromValue(value, AUDCLNT_SHAREMODE.values());
    }
}
