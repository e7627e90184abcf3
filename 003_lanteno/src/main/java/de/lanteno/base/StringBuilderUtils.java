/*
 * Appends a suffix to a builder unless the builder already ends with it.
 */
package de.lanteno.base;

import com.google.common.base.Preconditions;

public class StringBuilderUtils {

    public static StringBuilder appendIfNotEndsWith(StringBuilder stringBuilder, String suffix) {
        Preconditions.checkNotNull(suffix);

        // For example "a/" with suffix "/" stays as it is, while "a" becomes "a/".
        if (stringBuilder.length() < suffix.length()
                || stringBuilder.lastIndexOf(suffix) != stringBuilder.length() - suffix.length()) {
            stringBuilder.append(suffix);
        }
        return stringBuilder;
    }
}
