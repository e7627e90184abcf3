package de.lanteno.util;

import java.util.Arrays;

/**
 * Text of an object for log messages and toString: "null" for null, the elements for arrays, the
 * object's own toString otherwise.
 */
public final class Describer {

    private Describer() {
    }

    public static String describe(Object object) {
        if (object == null) {
            return "null";
        }
        if (object instanceof Object[]) {
            return Arrays.deepToString((Object[]) object);
        }
        return object.toString();
    }
}
