/*
 * Converts a video format code into an enum constant: codes 0 to 5 map one to one, and 6 and 7
 * both give RESERVED.
 */
package de.lanteno.media.av.mpeg4;

public enum VideoFormat {
    COMPONENT, PAL, NTSC, SECAM, MAC, UNSPECIFIED, RESERVED;

    public static VideoFormat fromCode(final int code) {
        switch (code) {
        case 0:
            return COMPONENT;
        case 1:
            return PAL;
        case 2:
            return NTSC;
        case 3:
            return SECAM;
        case 4:
            return MAC;
        case 5:
            return UNSPECIFIED;
        case 6:
        case 7:
            return RESERVED;
        // Any code below 0 or above 7 throws IllegalArgumentException.
        default:
            throw new IllegalArgumentException("undefined video format, has to be in range [0,8], was " + code);
        }
    }
}
