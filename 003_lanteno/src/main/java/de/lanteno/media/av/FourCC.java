/*
 * Wraps a four-character code packed into one int, first character in the highest byte. Strings
 * are packed by parseCode and unpacked by toString, so characters 0 to 255 round-trip. Equality
 * and hashing use only the int.
 */
package de.lanteno.media.av;

import com.google.common.base.Preconditions;

import java.util.Objects;

public class FourCC {

    private final int code;

    private FourCC(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Reverses byte order, so the code for "abcd" prints as "dcba".
     */
    public FourCC byteSwapped() {
        return new FourCC(Integer.reverseBytes(code));
    }

    @Override
    public String toString() {
        // Unpacks from the most significant byte down, one char per byte, undoing the packing in
        // parseCode.
        StringBuilder builder = new StringBuilder();
        builder.append((char) ((code >> 24) & 0xff));
        builder.append((char) ((code >> 16) & 0xff));
        builder.append((char) ((code >> 8) & 0xff));
        builder.append((char) ((code >> 0) & 0xff));
        return builder.toString();
    }

    public static FourCC fromString(String s) {
        // Null yields null instead of throwing, so codeOf(null) fails with a NullPointerException
        // when reading .code.
        if (s == null) {
            return null;
        }
        return new FourCC(parseCode(s));
    }

    public static FourCC of(String s) {
        return fromString(s);
    }

    public static FourCC of(int code) {
        return fromInt(code);
    }

    public static FourCC fromInt(int code) {
        return new FourCC(code);
    }

    public static int codeOf(String s) {
        return fromString(s).code;
    }

    public static String toFourCcString(int code) {
        return fromInt(code).toString();
    }

    // Packs the four characters big-endian into one int.
    private static int parseCode(String s) {
        Preconditions.checkNotNull(s, "null fourCC string");
        Preconditions.checkArgument(s.length() == 4, "can only parse fourCC strings of length 4, string was '%s'", s);
        // "abcd" packs as 0x61 << 24 + 0x62 << 16 + 0x63 << 8 + 0x64 = 0x61626364.
        return ((s.charAt(0) & 0xFF) << 24) + ((s.charAt(1) & 0xFF) << 16) + ((s.charAt(2) & 0xFF) << 8)
                + s.charAt(3);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FourCC) {
            return ((FourCC) o).code == this.code;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(code);
    }

}
