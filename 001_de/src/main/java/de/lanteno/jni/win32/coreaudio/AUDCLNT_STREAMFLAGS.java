/*
 * Stream flags from Audiosessiontypes.h that IAudioClient.Initialize takes. value() yields the
 * native int and fromValue maps an int back to a constant via JNI.enumFromValue.
 */
package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include("Audiosessiontypes.h")
public enum AUDCLNT_STREAMFLAGS implements IntEnum<AUDCLNT_STREAMFLAGS>
{
    AUDCLNT_STREAMFLAGS_EVENTCALLBACK
    , AUDCLNT_STREAMFLAGS_RATEADJUST;

    @Override
    public native int value();

    public static AUDCLNT_STREAMFLAGS fromValue(int value) {
        return JNI.enumFromValue(value, AUDCLNT_STREAMFLAGS.values());
    }
}
