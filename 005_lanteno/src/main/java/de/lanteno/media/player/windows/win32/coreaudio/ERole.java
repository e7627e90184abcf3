/*
 * Mirrors the Mmdeviceapi.h endpoint roles; value() returns the native number, and fromValue
 * converts back.
 */
package de.lanteno.media.player.windows.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include(value = "Mmdeviceapi.h")
public enum ERole implements IntEnum<ERole> {
    eConsole,
    eMultimedia,
    eCommunications;
    @Override
    public native int value();
    public static ERole fromValue(int value) {
        return JNI.enumFromValue(value, ERole.values());
    }
}
