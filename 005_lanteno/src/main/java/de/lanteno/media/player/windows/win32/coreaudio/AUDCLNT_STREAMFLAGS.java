/*
 * Mirrors two Audiosessiontypes.h stream flags as Java constants; value() returns the native
 * number, and fromValue maps a number back to its constant.
 */
package de.lanteno.media.player.windows.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include(value = "Audiosessiontypes.h")
public enum AUDCLNT_STREAMFLAGS implements IntEnum<AUDCLNT_STREAMFLAGS> {
    AUDCLNT_STREAMFLAGS_EVENTCALLBACK,
    AUDCLNT_STREAMFLAGS_RATEADJUST;
    @Override
    public native int value();
    public static AUDCLNT_STREAMFLAGS fromValue(int value) {
        return JNI.enumFromValue(value, AUDCLNT_STREAMFLAGS.values());
    }
}
