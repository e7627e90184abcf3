/*
 * Native interlace modes for the encoder, with a conversion from the media layer's ScanType; each
 * value() int comes from native code and fromValue maps such an int back to a constant.
 */
package de.lanteno.prores;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.ScanType;

@Includes(value = { @Include(value = "stdbool.h"), @Include(value = "ProResEncoder.h") })
public enum PRInterlaceMode implements IntEnum<PRInterlaceMode> {
    kPRProgressiveScan, kPRInterlacedTopFieldFirst, kPRInterlacedBottomFieldFirst;

    @Override
    public native int value();

    public static PRInterlaceMode fromValue(int intValue) {
        return JNI.enumFromValue(intValue, values());
    }

    // A null scan type gives null rather than an exception. Any ScanType constant without a case
    // here throws.
    public static PRInterlaceMode fromScanType(ScanType scanType) {
        if (scanType == null) {
            return null;
        }
        // Each ScanType maps to the mode with the same field order, e.g.
        // INTERLACED_BOTTOM_FIELD_FIRST gives kPRInterlacedBottomFieldFirst.
        switch (scanType) {
            case PROGRESSIVE:
                return kPRProgressiveScan;
            case INTERLACED_TOP_FIELD_FIRST:
                return kPRInterlacedTopFieldFirst;
            case INTERLACED_BOTTOM_FIELD_FIRST:
                return kPRInterlacedBottomFieldFirst;
            default:
                throw new IllegalArgumentException("Unknown scanType: " + scanType);
        }
    }
}
