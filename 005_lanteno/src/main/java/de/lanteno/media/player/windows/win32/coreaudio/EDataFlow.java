/*
 * Mirrors the Mmdeviceapi.h data-flow directions; value() returns the native number, and fromValue
 * converts back.
 */
package de.lanteno.media.player.windows.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include(value = "Mmdeviceapi.h")
public enum EDataFlow implements IntEnum<EDataFlow> {
    eRender,
    eCapture,
    eAll;
    @Override
    public native int value();
    public static EDataFlow fromValue(int value) {
        return JNI.enumFromValue(value, EDataFlow.values());
    }
}
