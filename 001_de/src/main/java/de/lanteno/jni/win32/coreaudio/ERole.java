/*
 * Device roles from Mmdeviceapi.h, passed with EDataFlow to GetDefaultAudioEndpoint. value() reads
 * the native int and fromValue converts an int back.
 */
package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include("Mmdeviceapi.h")
public enum ERole implements IntEnum<ERole>
{
    eConsole
    , eMultimedia
    , eCommunications;

    @Override
    public native int value();

    public static ERole fromValue(int value) {
        return JNI.enumFromValue(value, ERole.values());
    }
}
