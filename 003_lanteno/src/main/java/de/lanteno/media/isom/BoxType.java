/*
 * Wraps a four-character box type code as an int. Equality and hashing use only that int, so
 * instances from fromString and fromCode with the same code are interchangeable as map keys.
 */
package de.lanteno.media.isom;

import com.google.common.primitives.Ints;

public class BoxType {
    private final int code;
    private final String text;

    public static BoxType fromString(String name) {
        return new BoxType(BoxUtils.fourCcToInt(name));
    }

    public static BoxType fromCode(int code) {
        return new BoxType(code);
    }

    private BoxType(int code) {
        this.code = code;
        // The text is the code's four big-endian bytes, decoded with the platform default charset.
        text = new String(Ints.toByteArray(code));
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BoxType) {
            return code == ((BoxType) obj).code;
        }
        return false;
    }
}
