/*
 * Interlace modes of the native encoder, whose integer values come from native code, with lookups
 * from an integer and from the media ScanType.
 */
package de.lanteno.prores;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.ScanType;

@Includes(value = {
        @Include(value = "stdbool.h"),
        @Include(value = "ProResEncoder.h")
})
public enum PRInterlaceMode implements IntEnum<PRInterlaceMode> {

    kPRProgressiveScan,
    kPRInterlacedTopFieldFirst,
    kPRInterlacedBottomFieldFirst

    ;

    @Override
    public native int value();

    public static PRInterlaceMode fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }


    public static PRInterlaceMode fromScanType(final ScanType e) {
        // A null scan type maps to null rather than failing.
        if (e == null) {
            return null;
        }
        switch (e) {
            case INTERLACED_BOTTOM_FIELD_FIRST:
                return PRInterlaceMode.kPRInterlacedBottomFieldFirst;
            case INTERLACED_TOP_FIELD_FIRST:
                return PRInterlaceMode.kPRInterlacedTopFieldFirst;
            case PROGRESSIVE:
                return PRInterlaceMode.kPRProgressiveScan;
            default:
                // Any ScanType constant other than the three handled cases throws here.
                throw new IllegalArgumentException("Unknown scanType: " + e);
        }
    }

}
