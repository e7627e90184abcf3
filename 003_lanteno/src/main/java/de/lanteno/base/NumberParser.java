/*
 * Converts text to a requested boxed numeric type after passing it through
 * TextUtils.removeWhitespace, choosing the parser by exact class match. Integral types take the
 * JDK decode path only when the text has a hex prefix, and plain decimal valueOf otherwise. Float,
 * Double and BigDecimal always parse as decimal, and Number itself yields a BigDecimal.
 */
package de.lanteno.base;

import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.math.BigInteger;

public class NumberParser {
    public static <T extends Number> T parseNumber(String text, Class<T> targetClass) {
        Preconditions.checkNotNull(text, "Text must not be null");
        Preconditions.checkNotNull(targetClass, "Target class must not be null");

        String trimmed = TextUtils.removeWhitespace(text);
        // Matching is by exact class, so subclasses or primitive class objects such as int.class
        // fall through to the exception. Example: "-0x1F" with Integer.class takes decode and
        // gives -31, while "010" has no hex prefix and gives 10, not octal 8.
        if (Byte.class == targetClass) {
            return hasHexPrefix(trimmed) ? (T)Byte.decode(trimmed) : (T)Byte.valueOf(trimmed);
        } else if (Short.class == targetClass) {
            return hasHexPrefix(trimmed) ? (T)Short.decode(trimmed) : (T)Short.valueOf(trimmed);
        } else if (Integer.class == targetClass) {
            return hasHexPrefix(trimmed) ? (T)Integer.decode(trimmed) : (T)Integer.valueOf(trimmed);
        } else if (Long.class == targetClass) {
            return hasHexPrefix(trimmed) ? (T)Long.decode(trimmed) : (T)Long.valueOf(trimmed);
        } else if (BigInteger.class == targetClass) {
            return hasHexPrefix(trimmed) ? (T)decodeBigInteger(trimmed) : (T)new BigInteger(trimmed);
        } else if (Float.class == targetClass) {
            return (T)Float.valueOf(trimmed);
        } else if (Double.class == targetClass) {
            return (T)Double.valueOf(trimmed);
        } else if (BigDecimal.class == targetClass || Number.class == targetClass) {
            return (T)new BigDecimal(trimmed);
        } else {
            throw new IllegalArgumentException("Cannot convert String [" + text + "] to target class [" + targetClass.getName() + "]");
        }
    }

    /**
     * A single leading minus is skipped before looking for 0x, 0X or #, but a leading plus is not.
     */
    private static boolean hasHexPrefix(String value) {
        int index = 0;
        if (value.startsWith("-")) {
            ++index;
        }

        return value.startsWith("0x", index) || value.startsWith("0X", index) || value.startsWith("#", index);
    }

    /**
     * Does for BigInteger what decode does for the smaller types. Example: "#ff" sets radix 16 and
     * parses "ff" as 255, and "-#ff" gives -255 because the minus is applied after parsing.
     */
    private static BigInteger decodeBigInteger(String value) {
        int radix = 10;
        int index = 0;
        boolean negative = false;
        if (value.startsWith("-")) {
            negative = true;
            ++index;
        }

        if (!value.startsWith("0x", index) && !value.startsWith("0X", index)) {
            if (value.startsWith("#", index)) {
                ++index;
                radix = 16;
            } else if (value.startsWith("0", index) && value.length() > 1 + index) {
                ++index;
                radix = 8;
            }
        } else {
            index += 2;
            radix = 16;
        }

        BigInteger result = new BigInteger(value.substring(index), radix);
        return negative ? result.negate() : result;
    }
}
