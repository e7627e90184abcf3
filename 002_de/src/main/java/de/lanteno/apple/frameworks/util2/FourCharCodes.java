/*
 * Converts between four-character codes and their packed 32-bit integer form, one character per
 * byte, with the first character in the highest byte.
 */
package de.lanteno.apple.frameworks.util2;

/**
 * FourCharCode-related utility methods.
 */
public class FourCharCodes {

    public static int fourCharToInt(String code) {
        // For example, "ABCD" packs to 0x41424344. A string shorter than four characters throws
        // StringIndexOutOfBoundsException, and characters after the fourth are ignored.
        return (((int) code.charAt(0) & 0xFF) << 24)
                + (((int) code.charAt(1) & 0xFF) << 16)
                + (((int) code.charAt(2) & 0xFF) << 8)
                + ((int) code.charAt(3));
    }


    public static String intToFourChar(int value) {
        StringBuilder s = new StringBuilder();
        s.append(new Character((char) ((value >> 24) & 0xff)));
        s.append(new Character((char) ((value >> 16) & 0xff)));
        s.append(new Character((char) ((value >> 8) & 0xff)));
        s.append(new Character((char) ((value >> 0) & 0xff)));

        return s.toString();
    }
}
