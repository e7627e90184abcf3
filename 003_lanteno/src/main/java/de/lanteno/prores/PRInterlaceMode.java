/*
 * Lists the interlace modes of the native encoder header and maps ScanType values onto them. The
 * native integers come from value(), and fromValue maps an integer back to a constant.
 */
package de.lanteno.prores;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.media.av.ScanType;

@PlatformTargets(value = {
    @PlatformTarget(name = "stdbool.h"),
    @PlatformTarget(name = "ProResEncoder.h")
})
public enum PRInterlaceMode implements IntEnum<PRInterlaceMode> {

  kPRProgressiveScan, // source frame is one progressive frame
  kPRInterlacedTopFieldFirst,  // Top Field, then Bottom Field
  kPRInterlacedBottomFieldFirst; // Bottom Field, then Top Field

  @Override
  public native int value();

  public static PRInterlaceMode fromValue(int value) {
    return JNI.enumFromValue(value, PRInterlaceMode.values());
  }

  // A null scan type gives null, not an exception. Any ScanType without a case here throws
  // IllegalArgumentException.
  public static PRInterlaceMode fromScanType(ScanType scanType) {
    if (scanType == null) {
      return null;
    }
    switch (scanType) {
      case PROGRESSIVE:
        return PRInterlaceMode.kPRProgressiveScan;
      case INTERLACED_TOP_FIELD_FIRST:
        return PRInterlaceMode.kPRInterlacedTopFieldFirst;
      case INTERLACED_BOTTOM_FIELD_FIRST:
        return PRInterlaceMode.kPRInterlacedBottomFieldFirst;
      default:
        throw new IllegalArgumentException("Unknown scanType: " + scanType);
    }
  }
}
