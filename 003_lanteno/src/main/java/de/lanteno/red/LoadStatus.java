/*
 * Names the integer codes of clip load outcomes, from 0 for a loaded clip to 8 for an
 * uninitialized SDK, and converts codes back to constants with fromValue.
 */
package de.lanteno.red;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

public enum LoadStatus implements IntEnum<LoadStatus>
{
	LSClipLoaded(0),
	LSPathNotFound(1),
	LSFailedToOpenFile(2),
	LSNotAnR3DFile(3),
	LSClipIsEmpty(4),
	LSOutOfMemory(5),
	LSUnknownError(6),
	LSNoClipOpen(7),
	LSNotInitialized(8);

    private final int value;

    LoadStatus(final int value)
    {
        this.value = value;
    }


    @Override
    public int value()
    {
        return value;
    }

    public static LoadStatus fromValue(final int value)
    {
        return JNI.enumFromValue(value, LoadStatus.values());
    }
}
