/*
 * Enumerates initialization result codes 0 through 16, each constant holding the int it stands
 * for. fromValue turns a native code back into its constant through JNI.enumFromValue.
 */
package de.lanteno.red;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

public enum InitializeStatus implements IntEnum<InitializeStatus> {

    ISInitializeOK(0),
    ISLibraryNotLoaded(1),
    ISR3DSDKLibraryNotFound(2),
    ISRedCudaLibraryNotFound(3),
    ISRedOpenCLLibraryNotFound(4),
    ISR3DDecoderLibraryNotFound(5),
    ISLibraryVersionMismatch(6),
    ISInvalidR3DSDKLibrary(7),
    ISInvalidRedCudaLibrary(8),
    ISInvalidRedOpenCLLibrary(9),
    ISInvalidR3DDecoderLibrary(10),
    ISRedCudaLibraryInitializeFailed(11),
    ISRedOpenCLLibraryInitializeFailed(12),
    ISR3DDecoderLibraryInitializeFailed(13),
    ISR3DSDKLibraryInitializeFailed(14),
    ISInvalidPath(15),
    ISInternalError(16);

    /**
     * The int exchanged with native code; value() returns it, and fromValue matches against it
     * across values().
     */
    private final int value;
    private InitializeStatus(int value) {
        this.value = value;
    }
    @Override
    public int value() {
        return this.value;
    }

    public static InitializeStatus fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }
}
