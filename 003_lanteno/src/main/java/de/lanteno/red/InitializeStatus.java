/*
 * Maps the integer codes returned by the native SDK initialization call onto named constants, each
 * carrying its code through value(); R3DSDK.initialize converts its native result through
 * fromValue.
 */
package de.lanteno.red;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

public enum InitializeStatus implements IntEnum<InitializeStatus>
{
	ISInitializeOK(0),
	ISLibraryNotLoaded(1),
	ISR3DSDKLibraryNotFound(2),
	ISRedCudaLibraryNotFound(3),
    ISRedOpenCLLibraryNotFound(4),
	ISR3DDecoderLibraryNotFound(5),
    ISRedMetalLibraryNotFound(17),
	ISLibraryVersionMismatch(6),
	ISInvalidR3DSDKLibrary(7),
	ISInvalidRedCudaLibrary(8),
    ISInvalidRedOpenCLLibrary(9),
	ISInvalidR3DDecoderLibrary(10),
    ISInvalidRedMetalLibrary(18),
	ISRedCudaLibraryInitializeFailed(11),
    ISRedOpenCLLibraryInitializeFailed(12),
	ISR3DDecoderLibraryInitializeFailed(13),
    ISR3DSDKLibraryInitializeFailed(14),
    ISRedMetalLibraryInitializeFailed(19),
	ISInvalidPath(15),
    ISInternalError(16),
	ISMetalNotAvailable(20);

    private final int value;

    InitializeStatus(final int value)
    {
        this.value = value;
    }


    @Override
    public int value()
    {
        return value;
    }

    /**
     * Lookup goes by value(), not by position: declaration order differs from code order, e.g.
     * ISRedMetalLibraryNotFound has ordinal 6 but code 17, so ordinal() is not the code.
     */
    public static InitializeStatus fromValue(final int value)
    {
        return JNI.enumFromValue(value, InitializeStatus.values());
    }
}
