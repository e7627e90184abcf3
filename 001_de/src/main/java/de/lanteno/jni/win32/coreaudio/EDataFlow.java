/*
 * Data-flow directions from Mmdeviceapi.h, used to pick a default endpoint. value() reads the
 * native int and fromValue converts an int back.
 */
package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include("Mmdeviceapi.h")
public enum EDataFlow implements IntEnum<EDataFlow>
{
    eRender
    , eCapture
    , eAll;

    @Override
    public native int value();

    public static EDataFlow fromValue(int value) {
        return JNI.enumFromValue(value, EDataFlow.values());
    }
}
