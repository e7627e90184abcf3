/*
 * Java mirror of the Audioclient.h buffer flags. Each constant's int comes from native code
 * through value(), and fromValue looks an int up among values() via JNI.enumFromValue.
 */
package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include("Audioclient.h")
public enum AUDCLNT_BUFFERFLAGS implements IntEnum<AUDCLNT_BUFFERFLAGS>
{
    AUDCLNT_BUFFERFLAGS_DATA_DISCONTINUITY
    , AUDCLNT_BUFFERFLAGS_SILENT
    , AUDCLNT_BUFFERFLAGS_TIMESTAMP_ERROR;

    @Override
    public native int value();

    public static AUDCLNT_BUFFERFLAGS fromValue(int value) {
        return JNI.enumFromValue(value, AUDCLNT_BUFFERFLAGS.values());
    }
}
