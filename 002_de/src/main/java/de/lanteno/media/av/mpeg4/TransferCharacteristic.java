/*
 * Converts a numeric transfer characteristic code into an enum constant, with code 3 and codes 11
 * to 255 all folded into RESERVED.
 */
package de.lanteno.media.av.mpeg4;

public enum TransferCharacteristic {
    FORBIDDEN, BT_709, UNSPECIFIED, RESERVED, BT_470_2_M, BT_470_2_BG, SMPTE_170_M, SMPTE_240_M, LINEAR, LOGARITHMIC_100, LOGARITHMIC_316;

    public static TransferCharacteristic fromCode(final int code) {
        // The range test runs before the switch, so 200 gives RESERVED, while negative codes and
        // 256 or more reach the default branch and throw IllegalArgumentException.
        if (code >= 11 && code <= 255) {
            return RESERVED;
        }
        switch (code) {
        case 0:
            return FORBIDDEN;
        case 1:
            return BT_709;
        case 2:
            return UNSPECIFIED;
        case 3:
            return RESERVED;
        case 4:
            return BT_470_2_M;
        case 5:
            return BT_470_2_BG;
        case 6:
            return SMPTE_170_M;
        case 7:
            return SMPTE_240_M;
        case 8:
            return LINEAR;
        case 9:
            return LOGARITHMIC_100;
        case 10:
            return LOGARITHMIC_316;
        default:
            throw new IllegalArgumentException("unknown trnasfer characteristic value " + code);
        }
    }
}
