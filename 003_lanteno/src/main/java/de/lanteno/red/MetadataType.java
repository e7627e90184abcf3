/*
 * Names the value types a metadata item can have, invalid (0), int, string or float, so callers
 * can pick the matching Metadata getter before reading.
 */
package de.lanteno.red;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

public enum MetadataType implements IntEnum<MetadataType>
{
    MetadataTypeInvalid(0),
    MetadataTypeInt(1),
    MetadataTypeString(2),
    MetadataTypeFloat(3);


    private final int value;


    private MetadataType(final int value)
    {
        this.value = value;
    }


    @Override
    public int value()
    {
        return value;
    }


    public static MetadataType fromValue(final int value)
    {
        return JNI.enumFromValue(value, MetadataType.values());
    }
}
