/*
 * Distinguishes the two native marker kinds, sub-clip (0) and still frame (1), converting the
 * integer from Marker.Type through fromValue.
 */
package de.lanteno.red;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

public enum MarkerType implements IntEnum<MarkerType>
{
    MarkerSubClip(0),
    MarkerStillFrame(1);

    private final int value;

    MarkerType(final int value)
    {
        this.value = value;
    }


    @Override
    public int value()
    {
        return value;
    }

    public static MarkerType fromValue(final int value)
    {
        return JNI.enumFromValue(value, MarkerType.values());
    }
}
