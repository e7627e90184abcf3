/*
 * Lists the color space identifiers a video stream may carry, with orDefault substituting BT_709
 * when none is given.
 */
package de.lanteno.media.av;

public enum ColorSpace {
    BT_709,
    BT470M,
    BT470BG,
    SMPTE170M,
    SMPTE240M,
    LINEAR,
    IEC61966_2_4,
    BT2020_10,
    BT2020_12,

    // HDR10
    SMPTE2084,

    // HLG
    BT2100_HLG;

    public static ColorSpace orDefault(ColorSpace colorSpace) {
        if (colorSpace != null) {
            return colorSpace;
        }
        return BT_709;
    }
}
