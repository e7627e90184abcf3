/*
 * Lists metadata track selectors as Java constants whose integer values come from native code,
 * with fromValue mapping an integer back to a constant.
 */
package de.lanteno.cineform;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;

@NativeHeader(header = "CFHDTypes.h")
public enum CFHD_MetadataTrack implements IntEnum<CFHD_MetadataTrack> {

    METADATATYPE_ORIGINAL,
    METADATATYPE_ORIGINAL_FILTERED,
    METADATATYPE_MODIFIED,
    METADATATYPE_MODIFIED_FILTERED,
    METADATATYPE_MODIFIED_RIGHT,
    METADATATYPE_MODIFIED_RIGHT_FILTERED,
    METADATATYPE_MODIFIED_LEFT,
    METADATATYPE_MODIFIED_LEFT_FILTERED;

    /**
     * There is no Java body; the integer comes from the native side.
     */
    @Override
    public native int value();


    public static CFHD_MetadataTrack fromValue(int value) {
        return JNI.enumFromValue(value, CFHD_MetadataTrack.values());
    }
}
