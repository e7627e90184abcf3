/*
 * Maps the native decoder's integer result codes to named constants. Each constant stores its
 * code, value returns it, and fromValue looks a code up among values() through JNI.enumFromValue.
 * The codes run without gaps from 0, DSDecodeOK, to 16.
 */
package de.lanteno.red;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

public enum DecodeStatus implements IntEnum<DecodeStatus> {

    DSDecodeOK(0),
    DSOutputBufferInvalid(1),
    DSBytesPerRowInvalid(2),
    DSRequestOutOfRange(3),
    DSInvalidParameter(4),
    DSIsDroppedFrame(5),
    DSDecodeFailed(6),
    DSOutOfMemory(7),
    DSUnknownError(8),
    DSNoClipOpen(9),
    DSCannotReadFromFile(10),
    DSInvalidPixelType(11),
    DSNotAnHDRxClip(12),
    DSCancelled(13),
    DSUnsupportedClipFormat(14),
    DSParameterUnsupported(15),
    DSDecoderNotOpened(16);

    private final int value;

    private DecodeStatus(final int value) {
        this.value = value;
    }

    @Override
    public int value() {
        return value;
    }

    public static DecodeStatus fromValue(final int value) {
        return JNI.enumFromValue(value, values());
    }
}
