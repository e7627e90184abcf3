package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include("Mmdeviceapi.h")
public enum MMDevice$State implements IntEnum<MMDevice$State>
{
    DEVICE_STATE_ACTIVE
    , DEVICE_STATE_DISABLED
    , DEVICE_STATE_NOTPRESENT
    , DEVICE_STATE_UNPLUGGED;

    @Override
    public native int value();

    /**
     * Maps the DWORD from IMMDevice.GetState; compare by constant, never by ordinal, since the
     * values are native.
     */
    public static MMDevice$State fromValue(int value) {
        return JNI.enumFromValue(value, MMDevice$State.values());
    }
}
