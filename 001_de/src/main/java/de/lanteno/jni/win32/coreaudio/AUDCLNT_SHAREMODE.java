/*
 * Share modes from Audiosessiontypes.h that IAudioClient calls take. value() returns the native
 * constant and fromValue maps an int back through JNI.enumFromValue.
 */
package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include("Audiosessiontypes.h")
public enum AUDCLNT_SHAREMODE implements IntEnum<AUDCLNT_SHAREMODE>
{
    AUDCLNT_SHAREMODE_SHARED
    , AUDCLNT_SHAREMODE_EXCLUSIVE;

    @Override
    public native int value();

    public static AUDCLNT_SHAREMODE fromValue(int value) {
        return JNI.enumFromValue(value, AUDCLNT_SHAREMODE.values());
    }
}
