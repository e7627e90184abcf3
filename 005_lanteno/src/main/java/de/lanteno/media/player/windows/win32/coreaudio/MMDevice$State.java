package de.lanteno.media.player.windows.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include(value = "Mmdeviceapi.h")
public enum MMDevice$State implements IntEnum<MMDevice$State> {
    DEVICE_STATE_ACTIVE,
    DEVICE_STATE_DISABLED,
    DEVICE_STATE_NOTPRESENT,
    DEVICE_STATE_UNPLUGGED;
    @Override
    public native int value();
    /**
     * Maps the native DWORD state to its enum constant.
     */
    public static MMDevice$State fromValue(int value) {
        return JNI.fromValue(value, MMDevice$State.values());
    }
}
