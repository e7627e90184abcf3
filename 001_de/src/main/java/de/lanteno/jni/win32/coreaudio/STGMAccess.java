/*
 * Storage access modes taken by IMMDevice.OpenPropertyStore. value() returns the native constant
 * and fromValue maps an int back to a constant.
 */
package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include("Mmdeviceapi.h")
public enum STGMAccess implements IntEnum<STGMAccess>
{
    STGM_READ
    , STGM_WRITE
    , STGM_READWRITE;

    @Override
    public native int value();

    public static STGMAccess fromValue(int value) {
        return JNI.enumFromValue(value, STGMAccess.values());
    }
}
