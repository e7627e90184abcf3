/*
 * Mirrors the Mmdeviceapi.h storage access modes used by OpenPropertyStore; value() returns the
 * native number, and fromValue converts back.
 */
package de.lanteno.media.player.windows.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include(value = "Mmdeviceapi.h")
public enum STGMAccess implements IntEnum<STGMAccess> {
    STGM_READ,
    STGM_WRITE,
    STGM_READWRITE;
    @Override
    public native int value();
    public static STGMAccess fromValue(int value) {
        return JNI.enumFromValue(value, STGMAccess.values());
    }
}
