package de.lanteno.base;

import java.util.function.Function;
import java.util.function.Predicate;

import de.lanteno.base.TextUtils.AbbreviationPosition;

/**
 * Line separators and the string helpers the program uses beside them. Most helpers hand on to
 * {@link TextUtils}; the names differ because callers use them in several forms.
 */
public final class LineSeparators {

    private LineSeparators() {
    }

    /** The platform's line separator. */
    public static String lineSeparator() {
        return TextUtils.getLineSeparator();
    }

    public static String get() {
        return lineSeparator();
    }

    public static String newline() {
        return lineSeparator();
    }

    public static String platform() {
        return lineSeparator();
    }

    public static String systemLineSeparator() {
        return lineSeparator();
    }

    /** count line separators in a row. */
    public static String lineSeparator(int count) {
        return TextUtils.lineSeparators(count);
    }

    public static String getLineSeparators(int count) {
        return lineSeparator(count);
    }

    public static String newlines(int count) {
        return lineSeparator(count);
    }

    public static String repeat(int count) {
        return lineSeparator(count);
    }

    public static String repeated(int count) {
        return lineSeparator(count);
    }

    /** The text with every line break removed. */
    public static String stripLineSeparators(String text) {
        return text.replace("\r", "").replace("\n", "");
    }

    public static boolean hasText(String text) {
        return text != null && TextUtils.hasNonWhitespace(text);
    }

    public static String trimWhitespace(String text) {
        return text == null ? null : text.trim();
    }

    /** The comma separated values of a text. */
    public static String[] splitToArray(String text) {
        return TextUtils.splitCommas(text);
    }

    public static String appendIfMissing(String text, String suffix) {
        return TextUtils.appendIfMissing(text, suffix);
    }

    public static String removePrefix(String text, String prefix) {
        return TextUtils.removePrefix(text, prefix);
    }

    public static String removeStart(String text, String prefix) {
        return removePrefix(text, prefix);
    }

    public static String stripPrefix(String text, String prefix) {
        return removePrefix(text, prefix);
    }

    public static String removeSuffix(String text, String suffix) {
        return TextUtils.removeSuffix(text, suffix);
    }

    public static String removeEnd(String text, String suffix) {
        return removeSuffix(text, suffix);
    }

    public static String stripSuffix(String text, String suffix) {
        return removeSuffix(text, suffix);
    }

    /** The text with its leading part removed (a key relative to its folder, a path without its root). */
    public static String normalize(String text, String prefix) {
        return removePrefix(text, prefix);
    }

    /** The text with every occurrence of part removed. */
    public static String remove(String text, String part) {
        return text.replace(part, "");
    }

    /** The text without leading and trailing occurrences of the separator. */
    public static String strip(String text, String separator) {
        String result = text;
        while (!separator.isEmpty() && result.startsWith(separator)) {
            result = result.substring(separator.length());
        }
        while (!separator.isEmpty() && result.endsWith(separator)) {
            result = result.substring(0, result.length() - separator.length());
        }
        return result;
    }

    public static String trim(String text, String separator) {
        return strip(text, separator);
    }

    /** The path with slashes and backslashes replaced by the given separator. */
    public static String replaceSeparators(String path, String separator) {
        return path.replace("\\", separator).replace("/", separator);
    }

    public static String replace(String path, String separator) {
        return replaceSeparators(path, separator);
    }

    public static String normalizeSeparators(String path, String separator) {
        return replaceSeparators(path, separator);
    }

    public static String normalizeTo(String path, String separator) {
        return replaceSeparators(path, separator);
    }

    /** The path relative to the base path, without a leading separator; the path if it is not below base. */
    public static String relativize(String path, String base) {
        if (!path.startsWith(base)) {
            return path;
        }
        String relative = path.substring(base.length());
        if (!relative.isEmpty() && !base.endsWith("/") && !base.endsWith("\\")
                && !relative.startsWith("/") && !relative.startsWith("\\")) {
            return path;
        }
        while (relative.startsWith("/") || relative.startsWith("\\")) {
            relative = relative.substring(1);
        }
        return relative;
    }

    /** The text without the separators of an id ("-", "{", "}"). */
    public static String removeSeparators(String text) {
        return text.replace("-", "").replace("{", "").replace("}", "");
    }

    /** The text with its first letter in upper case and the rest in lower case. */
    public static String normalize(String text) {
        return TextUtils.capitalize(text.toLowerCase());
    }

    /** The hex MD5 of the text's UTF-8 bytes. */
    public static String hash(String text) {
        return toHex(TextUtils.md5(text));
    }

    public static String toHex(byte[] data) {
        return TextUtils.toHex(data);
    }

    public static byte[] fromHex(String hex) {
        return TextUtils.fromHex(hex);
    }

    /** The bytes as two-digit hex numbers separated by spaces. */
    public static String toLine(byte[] row) {
        StringBuilder sb = new StringBuilder();
        for (byte b : row) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String truncate(String text, int maxLength, AbbreviationPosition position) {
        return TextUtils.abbreviate(text, maxLength, position);
    }

    public static int compare(String a, String b, boolean nullsLast) {
        return TextUtils.compareNullable(a, b, nullsLast);
    }

    public static int compareAscending(String a, String b, boolean nullsLast) {
        return compare(a, b, nullsLast);
    }

    public static int compareNames(String a, String b, boolean nullsLast) {
        return compare(a, b, nullsLast);
    }

    public static int compareStrings(String a, String b, boolean nullsLast) {
        return compare(a, b, nullsLast);
    }

    public static int compareDescending(String a, String b, boolean nullsLast) {
        return -compare(a, b, nullsLast);
    }

    /** The name, or the name with "(2)", "(3)" … appended, whichever the predicate finds free first. */
    public static String makeUnique(String name, Predicate<String> isFree) {
        return TextUtils.makeUnique(name, isFree::test);
    }

    public static String uniqueName(String name, Predicate<String> isFree) {
        return makeUnique(name, isFree);
    }

    /**
     * The name if free, else the first free pattern result for counter 2, 3 …; the pattern gets
     * the name as {0} and the counter as {1}, e.g. "{0} {1}" gives "subclip 2".
     */
    public static String uniqueName(String name, Predicate<String> isFree, String pattern) {
        String candidate = name;
        for (int n = 2; !isFree.test(candidate); n++) {
            candidate = java.text.MessageFormat.format(pattern, name, String.valueOf(n));
        }
        return candidate;
    }

    public static String findAvailable(String name, Predicate<String> isFree) {
        return makeUnique(name, isFree);
    }

    public static String nextAvailable(String name, Predicate<String> isFree) {
        return makeUnique(name, isFree);
    }

    /**
     * The expression with its variables replaced by the values the resolver gives.
     *
     * @throws ResourceException if resolving variables failed
     */
    public static String resolveVariables(String expression, Function<String, Object> resolver, boolean ignoreMissing)
            throws ResourceException {
        return TextUtils.interpolate(expression, resolver::apply, ignoreMissing);
    }
}
