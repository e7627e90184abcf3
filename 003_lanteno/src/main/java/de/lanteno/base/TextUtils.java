package de.lanteno.base;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextUtils {

	private static Logger logger = LoggerFactory.getLogger(TextUtils.class);

	/**
	 * Platform-dependent line separator.
	 *
	 * <p>
	 * Frequently used line separators are "\r\n" (Windows), "\r" (Mac-Classic)
	 * and "\n" (*nix). Not all platforms use the default separator, but most do,
	 * so consider using this only when you know what you're doing.
	 */
	private static final String lineSeparator = System.getProperty("line.separator");

	private TextUtils() {}

	/**
	 * @return The default/platform-dependent line separator.
	 */
	public static String getLineSeparator() {
		return lineSeparator;
	}

	/**
	 * @param count The number of line separators.
	 * @return A String with as many line separators as specified.
	 */
	public static String lineSeparators(int count) {
		StringBuilder sb = new StringBuilder();
		// A zero or negative count yields "".
		for (int i = 0; i < count; i++) {
			sb.append(lineSeparator);
		}

		return sb.toString();
	}

	/**
	 * Removes a prefix from a String and returns the shortened String.
	 *
	 * @param value  The value from which to remove the prefix.
	 * @param prefix The prefix to remove.
	 * @return The value, without prefix. Returns the original value if the prefix
	 * could not be found.
	 * @throws NullPointerException If prefix is null.
	 */
	public static String removePrefix(String value, String prefix) {
		// A null value returns null before the prefix check, so a null prefix only throws when
		// value is non-null.
		if (value == null)
			return null;

		Preconditions.checkNotNull(prefix, "null prefix not allowed");

		if (value.startsWith(prefix))
			return value.substring(prefix.length());

		return value;
	}

	/**
	 * Removes a suffix from a String and returns the shortened String.
	 *
	 * @param value  The value from which to remove the suffix.
	 * @param suffix The suffix to remove.
	 * @return The value, without suffix. Returns the original value if the suffix
	 * could not be found.
	 * @throws NullPointerException If suffix is null.
	 */
	public static String removeSuffix(String value, String suffix) {
		// A null value returns null before the suffix check, so a null suffix only throws when
		// value is non-null.
		if (value == null)
			return null;

		Preconditions.checkNotNull(suffix, "null suffix not allowed");

		if (value.endsWith(suffix))
			return value.substring(0, value.length() - suffix.length());

		return value;
	}

	/**
	 * Simple, "template-like" interpolation of field references and "default
	 * values" provided as a Java Map.
	 *
	 * Template fields are specified as <code>${fieldName}</code>, defaults are
	 * specified as <code>${fieldName:defaultValue}</code> (using the literal
	 * defaultValue in case fieldName is not defined). The field named "fieldName"
	 * will be passed as key into <code>map.get(Object key)</code> and can be any object.
	 *
	 * Datatypes are converted to Strings using String.valueOf().
	 *
	 * If a field or default does not exist, an IllegalArgumentException will be
	 * thrown, unless <code>ignoreMissingFields</code> is set to true, in which
	 * case unknown fields will be replaced with empty String "".
	 *
	 * In order to "conditionally" ignore missing values, wrap a field into a
	 * {@link Flagged} object with a flag value of <code>true</code>.
	 *
	 * @param expression The expression to interpolate, must not be null.
	 * @param map The map containing the actual values, must not be null.
	 * @param ignoreMissingFields <code>true</code> to ignore (and remove) fields
	 *          for which no value could be found.
	 * @return The interpolated expression.
	 */
	public static String interpolate(String expression, Map<String, Object> map, boolean ignoreMissingFields) {
		Objects.requireNonNull(map);
		// A missing key and a key mapped to null both count as missing.
		return interpolate(expression, key -> map.get(key), ignoreMissingFields);
	}

	public static class Flagged<T> {
		private final T value;
		private final boolean omitIfEmpty;

		public Flagged(T value, boolean omitIfEmpty) {
			this.value = value;
			this.omitIfEmpty = omitIfEmpty;
		}

		public Flagged(T value) {
			this(value, true);
		}

		@Override
		public String toString() {
			// A wrapped null renders as the text "null".
			return String.valueOf(value);
		}
	}

	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([a-zA-Z0-9\\.\\-\\_\\:]*)\\}");

	/**
	 * Simple, "template-like" interpolation of field references and "default
	 * values" provided by a function.
	 *
	 * Template fields are specified as <code>${fieldName}</code>, defaults are
	 * specified as <code>${fieldName:defaultValue}</code> (using the literal
	 * defaultValue in case fieldName is not defined). The field named "fieldName"
	 * will be passed as argument into the context function.
	 *
	 * Datatypes are converted to Strings using String.valueOf().
	 *
	 * If a field or default does not exist, an IllegalArgumentException will be
	 * thrown, unless <code>ignoreMissingFields</code> is set to true, in which
	 * case unknown fields will be replaced with empty String "".
	 *
	 * In order to "conditionally" ignore missing values, wrap a field into a
	 * {@link Flagged} object with a flag value of <code>true</code>.
	 *
	 * @param expression The expression to interpolate, must not be null.
	 * @param context The function returning values for the placeholders, must not be null.
	 * @param ignoreMissingFields <code>true</code> to ignore (and remove) fields
	 *          for which no value could be found.
	 * @return The interpolated expression.
	 */
	@SneakyThrows
	public static String interpolate(String expression, Function<String, Object> context, boolean ignoreMissingFields) {
		Preconditions.checkNotNull(expression, "null expression not allowed");
		Preconditions.checkNotNull(context, "null context not allowed");

		Matcher matcher = PLACEHOLDER_PATTERN.matcher(expression);
		StringBuilder result = null;

		logger.debug("Evaluating {}", expression);

		int markStart = -1;
		int matcherEnd = 0;
		Map<String, Throwable> errors = null;
		while (matcher.find()) {
			if (result == null)
				result = new StringBuilder();

			logger.trace("Found match {}-{}: {}", matcher.start(), matcher.end(), matcher.group());

			// This is also true for a match at index 0, so no empty leading literal is copied.
			boolean adjacentMatch = matcherEnd == matcher.start();

			// Extract field name
			String variable = matcher.group(1);
			// Splits at the first colon only, so "${a:b:c}" looks up "a" with default "b:c". The
			// pattern allows only letters, digits, '.', '-', '_' and ':' inside the braces, and
			// other placeholders are copied through unreplaced.
			int defaultPos = variable.indexOf(':');

			// Try to resolve default value, in case no value has been assigned to
			// variable
			String defaultValueVariable = null;
			if (defaultPos != -1) {
				defaultValueVariable = variable.substring(defaultPos + 1, variable.length());
				variable = variable.substring(0, defaultPos);
			}

			Object value = null;
			// A failing lookup is recorded and then treated as a missing value, so the default or
			// the missing-field rule still applies. The collected errors are thrown together only
			// after the whole result has been built.
			try {
				value = context.apply(variable);
			} catch (Exception e) {
				if (errors == null)
					errors = new HashMap<String, Throwable>();
				errors.put(variable, e);
			}
			if (value == null && defaultValueVariable != null)
				value = defaultValueVariable;

			if (value == null) {
				// Throws at the first unresolved field, before any recorded lookup errors are
				// reported.
				if (ignoreMissingFields == false)
					throw new IllegalArgumentException("unresolved variable: " + variable + ", context was " + context);
				value = "";
			}

			// Convert to String
			String valueString = String.valueOf(value);

			// Is there some text between the last match and this one?
			if (adjacentMatch == false) {
				// Literal text after a pending flagged run ends the run with no value to prefix,
				// so the flagged text is removed before the literal is copied.
				if (markStart >= 0) {
					result.delete(markStart, result.length());
					markStart = -1;
				}
				result.append(expression.substring(matcherEnd, matcher.start()));
			}

			// Flagged values with omitIfEmpty act as a prefix for the next placeholder. markStart
			// records where a run of flagged values begins, and that run stays only if an
			// adjacent, non-flagged placeholder with a non-empty value follows. With sep flagged
			// as "-", "${a}${sep}${b}" gives "x-y" for a=x and b=y, but only "x" for b="".
			if (value instanceof Flagged && ((Flagged) value).omitIfEmpty) {
				if (markStart < 0) {
					markStart = result.length();
				}
			} else if (markStart >= 0) {
				if (Strings.isNullOrEmpty(valueString)) {
					result.delete(markStart, result.length());
				}
				markStart = -1;
			}

			result.append(valueString);

			matcherEnd = matcher.end();
		}

		// Without any placeholder, the input instance itself is returned.
		if (result == null) {
			return expression;
		} else {
			// A flagged run at the very end has no value to prefix and is dropped.
			if (markStart >= 0) {
				result.delete(markStart, result.length());
			}
			if (matcherEnd < expression.length())
				result.append(expression.substring(matcherEnd, expression.length()));
			// The exception carries the expression, the partial result and one error per variable
			// name. A variable that fails twice keeps only its last error.
			if (errors != null && errors.size() > 0)
				throw new ResourceException("Evaluating expression failed", expression, result.toString(), errors);
			return result.toString();
		}
	}

	public static String interpolate(String expr, Map<String, Object> map) {
		return interpolate(expr, map, false);
	}

	/**
	 * Returns a unique name by appending numerical suffixes to the original name.
	 *
	 * If multiple instances of <code>name</code> will already be in the target of
	 * a <code>Predicate</code>, those instances will be appended by
	 * <code>(2)</code>, <code>(3)</code> and so on, until a unique one will be
	 * found.
	 *
	 * @param predicate The predicate to test against.
	 * @param name The requested unique name.
	 * @return The original name with suffix appended, if a unique one could not
	 *         be guaranteed without suffix.
	 */
	public static String makeUnique(String name, Predicate<String> predicate) {
		return makeUnique(name, predicate, "{0}({1})");
	}

	/**
	 * Returns a unique name by appending a numerical suffix to the original name.
	 *
	 * If multiple instances of <code>name</code> will already be in the target of
	 * a <code>Predicate</code>, those instances will be appended by
	 * a formatted index, starting with 2, until a unique one will be
	 * found.
	 *
	 * @param predicate The predicate to test against.
	 * @param name The requested unique name.
	 * @param format The format to use, with <code>{0}</code> being the name and
	 *        <code>{1}</code> being the current index.
	 * @return The original name with suffix appended, if a unique one could not
	 *         be guaranteed without suffix.
	 */
	public static String makeUnique(String name, Predicate<String> predicate, String format) {
		return makeUnique(name, predicate, 2, format);
	}

	/**
	 * Returns a unique name by appending a numerical suffix to the original name.
	 *
	 * If multiple instances of <code>name</code> will already be in the target of
	 * a <code>Predicate</code>, those instances will be appended by
	 * a formatted index, starting with <code>startIndex</code>, until a unique
	 * one will be found.
	 *
	 * @param predicate The predicate to test against.
	 * @param name The requested unique name.
	 * @param format The format to use, with <code>{0}</code> being the name and
	 *        <code>{1}</code> being the current index.
	 * @param startIndex The index (3rd parameter) to start with (default is 2).
	 * @return The original name with suffix appended, if a unique one could not
	 *         be guaranteed without suffix.
	 */
	public static String makeUnique(String name, Predicate<String> predicate, int startIndex, String format) {
		String theName = name;

		// The predicate answers whether a name is free, and the loop ends only when it returns
		// true. With "Report" and "Report(2)" taken, the default format yields "Report(3)".
		// MessageFormat renders the index with locale grouping, so 1000 may appear as "1,000".
		for (int i = startIndex; predicate.apply(theName) == false; theName = MessageFormat.format(format, name, i++))
			;

		return theName;
	}

	public enum AbbreviationPosition {
		MIDDLE,
		END
	}

	private static String ELLIPSIS = "...";

	/**
	 * Abbreviates a string by truncating it to a defined length.
	 *
	 * If <code>position</code> is <code>END</code>, then the resulting
	 * string has <code>maxLength</code> characters, of which the last three will
	 * be an ellipsis string (<code>"..."</code>).
	 *
	 * If <code>position</code> is <code>MIDDLE</code>, then the
	 * resulting string has <code>maxLength</code> characters, and the
	 * middle three characters will be an ellipsis string (<code>"..."</code>).
	 * If the number of kept characters is odd, the leading part gets the extra one.
	 *
	 * If <code>maxLength</code> is four or less, the result is the empty string.
	 * Strings not longer than <code>maxLength</code> are returned unchanged.
	 *
	 * @param str The string to abbreviate, must not be <code>null</code>.
	 * @param maxLength The maximum length of the resulting string.
	 * @param position The abbreviation position.
	 * @return The resulting string.
	 * @throws NullPointerException If str is null.
	 */
	public static String abbreviate(String str, int maxLength, AbbreviationPosition position) {
		if (str == null) {
			throw new NullPointerException("cannot abbreviate null");
		}

		// This check comes before the length test, so any maxLength of four or less yields "" even
		// for a string that would fit.
		if (maxLength <= 4) {
			return "";
		}
		if (str.length() <= maxLength) {
			return str;
		}
		if (maxLength <= ELLIPSIS.length()) {
			return str.substring(0, maxLength);
		}

		int useLength = maxLength - ELLIPSIS.length();

		// Any position other than END, including null, takes the middle branch.
		if (position == AbbreviationPosition.END) {
			return str.substring(0, useLength).concat(ELLIPSIS);
		} else {
			// The kept characters are split with the extra one at the front. For 20 chars and
			// maxLength 10: useLength 7, head 4, tail 3, for a total of 10.
			boolean isUseLengthEven = (useLength % 2) == 0;

			int useHalf = (isUseLengthEven == true) ? useLength / 2 : (useLength / 2) + 1;

			return str.substring(0, useHalf).concat(ELLIPSIS).concat(str.substring(str.length() - useLength / 2));
		}
	}

	/**
	 * Compares two nullable string values, ascending, using the natural
	 * order.
	 *
	 * @param s1 The first string to compare.
	 * @param s2 The second string to compare.
	 * @param nullsLast <code>true</code> if <code>null</code> values
	 *        should be sorted last, <code>false</code> if they should be sorted
	 *        first. If both <code>s1</code> and <code>s2</code> are
	 *        <code>null</code>, assumes equality.
	 * @return a negative value, 0 or a positive value if s1 is before/equals/after s2
	 */
	public static int compareNullable(String s1, String s2, boolean nullsLast) {
		// The identity check also covers both arguments being null.
		if (s1 == s2)
			return 0;

		if (s1 == null) {
			return (nullsLast ? 1 : -1);
		} else if (s2 == null) {
			return (nullsLast ? -1 : 1);
		}

		return s1.compareTo(s2);
	}

	/**
	 * Compares two nullable string values ignoring case considerations, ascending.
	 *
	 * @param s1 The first string to compare.
	 * @param s2 The second string to compare.
	 * @param nullsLast <code>true</code> if <code>null</code> values
	 *        should be sorted last, <code>false</code> if they should be sorted
	 *        first. If both <code>s1</code> and <code>s2</code> are
	 *        <code>null</code>, assumes equality.
	 * @return a negative value, 0 or a positive value if s1 is before/equals/after s2
	 */
	public static int compareNullableIgnoreCase(String s1, String s2, boolean nullsLast) {
		if (s1 == s2) {return 0;}

		if (s1 == null) {
			return (nullsLast ? 1 : -1);
		} else if (s2 == null) {
			return (nullsLast ? -1 : 1);
		}

		return s1.compareToIgnoreCase(s2);
	}

	/**
	 * Calculates the MD5 hash of the specified string.
	 *
	 * @param str The string to hash, cannot be null.
	 * @return The (binary) MD5 of the string.
	 * @throws RuntimeException If MD5 is not available.
	 */
	public static byte[] md5(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Hashes the UTF-8 bytes. A null str throws NullPointerException.
			return digest.digest(str.getBytes("utf-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the specified binary data in hexadecimal notation (as String).
	 *
	 * @param data The binary data.
	 * @return The hex notation.
	 * @throws NullPointerException If data is null.
	 */
	public static String toHex(byte[] data) {
		StringBuilder hexString = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// Masking keeps a negative byte from sign-extending, so (byte) -1 gives "ff". The
			// digits are lower case, two per byte.
			hexString.append(Character.forDigit((data[i] & 0xf0) >> 4, 16));
			hexString.append(Character.forDigit((data[i] & 0x0f), 16));
		}
		return hexString.toString();
	}

	/**
	 * Creates binary data from a string of hexadecimal digits.
	 *
	 * @param str The string of hex data. The String length must be a multiple
	 *        of 2, i.e. consist of an even number of digits (0-F).
	 * @return The binary data the hex string represents.
	 * @throws NullPointerException If str is null.
	 * @throws IllegalArgumentException If the length of str is odd.
	 */
	public static byte[] fromHex(String str) {
		int len = str.length();
		Preconditions.checkArgument(len % 2 == 0, "invalid hex string: string length not a multiple of 2");

		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// Character.digit accepts both cases, so "FF" and "ff" both give (byte) -1.
			data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Changes the first letter of a String to upper case.
	 *
	 * @param s The String to capitalize, if necessary.
	 * @return The capitalized String.
	 */
	public static String capitalize(final String s) {
		if (s == null)
			return null;
		if (s.isEmpty())
			return s;

		StringBuilder sb = new StringBuilder();
		// Upper-cases using the default locale.
		sb.append(s.substring(0, 1).toUpperCase());

		if (s.length() <= 1)
			return sb.toString();

		return sb.append(s.substring(1)).toString();
	}

	/**
	 * Comparator that ignores casing and uses the specified locale.
	 *
	 * @param locale The locale to consider, cannot be null.
	 * @return The case-insensitive comparator.
	 */
	public static Comparator<String> caseInsensitiveComparator(final Locale locale) {
		return new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				return compareLowercase(o1, o2);
			}

			public int compareLowercase(String o1, String o2) {
				// Lowercases with the given locale, then compares by UTF-16 code units. Null
				// strings throw NullPointerException.
				return o1.toLowerCase(locale).compareTo(o2.toLowerCase(locale));
			}
		};
	}

	/**
	 * Returns a locale, case-insensitive string comparator.
	 *
	 * @return The comparator.
	 */
	public static Comparator<String> localeComparator() {
		return caseInsensitiveComparator(Locale.getDefault());
	}

	/**
	 * Appends a string to a String, but only if the String does not yet end with
	 * that string.
	 *
	 * @param source The string to which the append should occur, must not be null.
	 * @param append The string to append, must not be null.
	 * @return The resulting String. It may be <code>source</code> itself if
	 *         <code>source</code> already ended with <code>append</code>
	 * @throws NullPointerException if <code>source</code> or <code>append</code> is null.
	 */
	public static String appendIfMissing(String source, String append) {
		// An empty append always returns source unchanged.
		return source.endsWith(append) ? source : source + append;
	}

	/**
	 * Compares two string- (to-be) versions such as "1.5.2" or "1.17.1.0"
	 * or "1", similar to {@link java.lang.String#compareTo(String)}, with the
	 * exception that versioning schemes with different number of elements
	 * are still treated as equal if the additional digits are zero.
	 *
	 * Case-sensitive.
	 *
	 * @param v1 The first version string to compare.
	 * @param v2 The second version string to compare.
	 * @return 0 if "v1" and "v2" are equal, a negative value if v1 has a smaller version on the first difference
	 * than v2, a positive value otherwise.
	 */
	public static int compareVersions(String v1, String v2) {
		// A null version sorts before any other.
		if (v1 == null && v2 == null)
			return 0;
		else if (v1 == null)
			return -1;
		else if (v2 == null)
			return 1;

		// Parse elements
		String[] parts1 = v1.split("[\\.\\_\\-]");
		String[] parts2 = v2.split("[\\.\\_\\-]");

		int i;

		// Compare elements, performing number-based comparison if possible
		// (in order to compare "2" with "10" correctly).
		for (i = 0; i < parts1.length && i < parts2.length; i++) {
			String element1 = parts1[i];
			String element2 = parts2[i];

			int result;

			// Comparison is numeric only when both elements are digit runs, so "2" < "10" and "01"
			// equals "1". A run too large for int throws NumberFormatException. Mixed elements
			// compare as strings, so "10" < "9a".
			if (element1.matches("\\d+") && element2.matches("\\d+")) {
				Integer num1 = Integer.valueOf(element1);
				Integer num2 = Integer.valueOf(element2);
				result = num1.compareTo(num2);
			} else {
				result = element1.compareTo(element2);
			}

			if (result == 0)
				continue;

			return result;
		}

		// Either all elements equal or at least one lacking some.
		// If lacking, then they are still equal
		// if the missing elements are all '0' or don't exist.

		if (parts1.length == parts2.length)
			return 0;

		// Trailing zero elements are skipped, so "1.0.0" equals "1". At the first other element,
		// the sign comes from a string comparison with "0", so "1.0.5" is greater than "1".
		if (parts1.length > parts2.length) {
			// Is v1 is greater than v2 but has zeroes at the end
			// of its version string?
			for (; i < parts1.length && parts1[i].matches("\\d+") && Integer.valueOf(parts1[i]) == 0; i++)
				;

			return parts1.length == i ? 0 : (parts1[i]).compareTo("0");
		} else {
			// Is v2 is greater than v1 but has zeroes at the end
			// of its version string?
			for (; i < parts2.length && parts2[i].matches("\\d+") && Integer.valueOf(parts2[i]) == 0; i++)
				;

			return parts2.length == i ? 0 : ("0").compareTo(parts2[i]);
		}
	}

	/**
	 * Splits a comma-separated (",") String into a String array
	 * of components.
	 *
	 * @param s The String to split.
	 * @return The String array of components.
	 */
	public static String[] splitCommas(String s) {
		return split(s, ",");
	}

	/**
	 * Splits a String into a String array of components based on the
	 * delimiting String pattern.
	 *
	 * Differs from <code>java.lang.String.split</code> in that a
	 * <code>null</code> input yields an empty array as result, and
	 * a <code>null</code> pattern yields an array with 1 element,
	 * the original string. An empty string ("") as pattern will
	 * yield an array with the original string split into one character
	 * per item.
	 *
	 * Also no RegExp is used.
	 *
	 * @param str The String to split.
	 * @param pattern The String to use as delimiter.
	 * @return An array of Strings.
	 */
	public static String[] split(String str, String pattern) {
		if (str == null)
			return new String[0];

		if (pattern == null)
			return new String[]{str};

		List<String> items = new ArrayList<>();

		if ("".equals(pattern)) {
			// Split into single chars
			for (int i = 0; i < str.length(); i++) {
				items.add(str.substring(i, i + 1));
			}
		} else {
			// Split by "pattern"
			int pos = 0;
			int match;
			while ((match = str.indexOf(pattern, pos)) != -1) {
				items.add(str.substring(pos, match));
				pos = match + pattern.length();
			}

			// pos never exceeds the length here, so this only excludes empty input. "" yields an
			// empty array, and a trailing delimiter keeps a trailing empty item: "a,b," gives
			// ["a", "b", ""].
			if (str.length() > 0 && pos <= str.length())
				items.add(str.substring(pos));
		}

		return items.toArray(new String[0]);
	}

	/**
	 * Removes all whitespace from the specified string.
	 *
	 * @param value The original value. <code>null</code> or the empty
	 *        String yield the same value.
	 * @return The string without whitespace.
	 */
	public static String removeWhitespace(String value) {
		if (Strings.isNullOrEmpty(value))
			return value;

		int len = value.length();
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < len; i++) {
			char c = value.charAt(i);
			// Character.isWhitespace excludes non-breaking spaces, so those are kept.
			if (Character.isWhitespace(c) == false)
				sb.append(c);
		}

		return sb.toString();
	}

	/**
	 * Checks if the provided String is not null, not empty and contains at
	 * least one character that is NOT a whitespace character.
	 *
	 * @param s A String.
	 * @return true if there is at least one non-whitespace character in the string.
	 * @see {@link #containsNonWhitespace(CharSequence)}
	 */
	public static boolean hasNonWhitespace(String s) {
		return Strings.isNullOrEmpty(s) == false && containsNonWhitespace(s);
	}

	/**
	 * Checks if the provided String contains at least one character that is NOT a whitespace character.
	 *
	 * @param chars A CharSEquence.
	 * @return true if there is at least one non-whitespace character in the string.
	 * @see Character#isWhitespace(char)
	 */
	private static boolean containsNonWhitespace(CharSequence chars) {
		final int len = chars.length();
		for (int i = 0; i < len; ++i) {
			char c = chars.charAt(i);
			if (Character.isWhitespace(c) == false)
				return true;
		}

		return false;
	}
}
