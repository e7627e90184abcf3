/*
 * Lists the COM initialization modes; their numbers come from the native value(), and fromValue
 * maps a number back through JNI.enumFromValue.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;

@PlatformTarget(name = "Mmdeviceapi.h")
public enum COINIT implements IntEnum<COINIT> {
    COINIT_APARTMENTTHREADED,
    COINIT_MULTITHREADED,
    COINIT_DISABLE_OLE1DDE,
    COINIT_SPEED_OVER_MEMORY;

    @Override
    public native int value();

    public static COINIT fromValue(int value) {
        return JNI.enumFromValue(value, COINIT.values());
    }
}
