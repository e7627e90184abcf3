/*
 * Maps a two-bit coding type code, 0 to 3, to I, P, B or S; any other value throws
 * IllegalArgumentException.
 */
package de.lanteno.media.av.mpeg4;

public enum VopCodingType {
    I, P, B, S;

    public static VopCodingType fromCode(int code) {
        switch (code) {
            case 0:
                return I;
            case 1:
                return P;
            case 2:
                return B;
            case 3:
                return S;
            default:
                throw new IllegalArgumentException("unknown vop coding type " + code);
        }
    }
}
