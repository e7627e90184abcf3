/*
 * Names the kinds of metadata values, from strings and fixed-size numbers to GUID, XML and tag
 * entries, as constants tied to integers supplied natively.
 */
package de.lanteno.cineform;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;

@NativeHeader(header = "CFHDTypes.h")
public enum CFHD_MetadataType implements IntEnum<CFHD_MetadataType> {
    METADATATYPE_UNKNOWN,
    METADATATYPE_STRING,
    METADATATYPE_UINT32,
    METADATATYPE_UINT16,
    METADATATYPE_UINT8,
    METADATATYPE_FLOAT,
    METADATATYPE_DOUBLE,
    METADATATYPE_GUID,
    METADATATYPE_XML,
    METADATATYPE_LONG_HEX,
    METADATATYPE_CINEFORM,
    METADATATYPE_HIDDEN,
    METADATATYPE_TAG;

    @Override
    public native int value();

    /**
     * Gives JNI.enumFromValue the full values() array as candidates.
     */
    public static CFHD_MetadataType fromValue(int value) {
        return JNI.enumFromValue(value, CFHD_MetadataType.values());
    }
}
