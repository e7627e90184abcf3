/*
 * Mirrors the Audioclient.h buffer flags as a Java enum; each constant's native value() returns
 * the header's number, and fromValue maps a number back to its constant.
 */
package de.lanteno.media.player.windows.win32.coreaudio;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include(value = "Audioclient.h")
public enum AUDCLNT_BUFFERFLAGS implements IntEnum<AUDCLNT_BUFFERFLAGS> {
    AUDCLNT_BUFFERFLAGS_DATA_DISCONTINUITY,
    AUDCLNT_BUFFERFLAGS_SILENT,
    AUDCLNT_BUFFERFLAGS_TIMESTAMP_ERROR;
    @Override
    public native int value();
    public static AUDCLNT_BUFFERFLAGS fromValue(int value) {
        return JNI.enumFromValue(value, AUDCLNT_BUFFERFLAGS.values());
    }
}
