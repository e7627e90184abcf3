/*
 * Converts between a four-character code and its packed 32-bit int, with the first character in
 * the highest byte.
 */
package de.lanteno.apple.frameworks.util;

public class FourCc {

    public static int fromFourCc(String fourCc) {
        // Characters are packed from high byte to low; for example, "abcd" gives 0x61626364. A
        // string shorter than four characters throws StringIndexOutOfBoundsException.
        return ((fourCc.charAt(0) & 0xFF) << 24)
                            + ((fourCc.charAt(1) & 0xFF) << 16)
                            + ((fourCc.charAt(2) & 0xFF) << 8)
                            + (fourCc.charAt(3));
    }
    
    /**
     * Unpacks from the high byte down; for example, 0x61626364 yields "abcd".
     */
    public static String toFourCc(int code) {
        StringBuilder fourcc = new StringBuilder();
        fourcc.append((char) ((code >> 24) & 0xff));
        fourcc.append((char) ((code >> 16) & 0xff));
        fourcc.append((char) ((code >> 8) & 0xff));
        fourcc.append((char) ((code >> 0) & 0xff));
        return fourcc.toString();
    }
    
}
