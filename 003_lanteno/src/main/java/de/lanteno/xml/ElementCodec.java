/*
 * Converts primitives, rationals, dates and int or long arrays to and from JDOM elements whose
 * text holds the value. The store methods create a new element with the given name; the restore
 * methods read its trimmed text. Null handling differs. The object stores, parseRational,
 * parseDate and the array parsers pass null through. parseBoolean maps null to false, getInt and
 * getLong fall back to a default, and the other numeric parsers throw NullPointerException. Parse
 * failures become ValueParseException, thrown through @SneakyThrows where the method declares no
 * throws clause.
 */
package de.lanteno.xml;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import de.lanteno.collect.ArrayUtils;
import de.lanteno.math.IntRational;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Date;

import lombok.SneakyThrows;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class ElementCodec {

	/**
	 * Text form of dates: wall-clock time in the JVM default zone with one to three fraction
	 * digits, e.g. half a second past is written ":02.5". The same instant gives different text
	 * under different default zones.
	 */
	private static final DateTimeFormatter LOCAL_DATE_TIME = new DateTimeFormatterBuilder()
		.appendPattern("yyyy-MM-dd HH:mm:ss")
		.appendFraction(ChronoField.MILLI_OF_SECOND, 1, 3, true)
		.toFormatter()
		.withZone(ZoneId.systemDefault());

	/**
	 * Form stored in the iso attribute: ISO offset date-time rendered in UTC, so its offset is
	 * always written as Z.
	 */
	private static final DateTimeFormatter ISO_OFFSET_FORMAT =
		DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneOffset.UTC);

	private static final String ISO_ATTRIBUTE = "iso";

	// storing

	public Element doubleElement(double value, String elementName) {
		Element element = new Element(elementName);
		// String.valueOf writes text that Double.valueOf reads back, e.g. 1e10 becomes "1.0E10"
		// and NaN becomes "NaN".
		element.setText(String.valueOf(value));
		return element;
	}

	public Element floatElement(float value, String elementName) {
		Element element = new Element(elementName);
		element.setText(String.valueOf(value));
		return element;
	}

	public Element intElement(int value, String elementName) {
		Element element = new Element(elementName);
		element.setText(String.valueOf(value));
		return element;
	}

	public Element longElement(long value, String elementName) {
		Element element = new Element(elementName);
		element.setText(String.valueOf(value));
		return element;
	}

	public Element booleanElement(boolean value, String elementName) {
		Element element = new Element(elementName);
		element.setText(String.valueOf(value));
		return element;
	}

	public Element rationalElement(IntRational rational, String elementName) {
		if (rational == null) {
			return null;
		}
		Element element = new Element(elementName);
		// Writes numerator and denominator separated by a slash, e.g. "3/4"; parseRational hands
		// this text to IntRational.parse.
		element.setText(String.valueOf(rational.getNumerator()) + "/" + String.valueOf(rational.getDenominator()));
		return element;
	}

	public Element dateElement(Date date, String elementName) {
		if (date == null) {
			return null;
		}
		Element element = new Element(elementName);
		Instant instant = date.toInstant();
		// The text keeps a readable local time, while the iso attribute holds the same instant in
		// UTC. parseDate prefers the attribute, so a reader in another zone still gets the same
		// instant.
		element.setText(LOCAL_DATE_TIME.format(instant));
		element.setAttribute(ISO_ATTRIBUTE, ISO_OFFSET_FORMAT.format(instant));
		return element;
	}

	public Element intArrayElement(int[] array, String elementName) {
		if (array == null) {
			return null;
		}
		Element element = new Element(elementName);
		// Joins with commas and no spaces, e.g. {1, -2, 3} becomes "1,-2,3"; an empty array gives
		// an element with empty text.
		element.setText(
			Joiner.on(",").join(Iterables.transform(ArrayUtils.toList(array),
			new Function<Integer, String>() {
				@Override
				public String apply(Integer from) {
					return String.valueOf(from);
				}
			})));
		return element;
	}

	public Element longArrayElement(long[] array, String elementName) {
		if (array == null) {
			return null;
		}
		Element element = new Element(elementName);
		StringBuilder sb = new StringBuilder();
		// Same comma format as intArrayElement, built by hand; no comma is added after the last
		// entry.
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]);
			if (i < array.length - 1) {
				sb.append(",");
			}
		}
		element.setText(sb.toString());
		return element;
	}

	// restoring

	@SneakyThrows
	public long parseLong(Element element) {
		Preconditions.checkNotNull(element, "null element not allowed");
		try {
			// Long.valueOf accepts an optional sign but no decimal point, so "12.0" fails here and
			// becomes a ValueParseException.
			return Long.valueOf(element.getTextTrim());
		} catch (final NumberFormatException ex) {
			// @SneakyThrows lets this checked IOException leave a method that declares no throws
			// clause.
			throw new ValueParseException("Cannot parse long value from element " + element.getName(), ex);
		}
	}

	public long getLong(Element element, long defaultValue) {
		// The default applies only to a missing element; a present element with bad text still
		// throws.
		return element != null ? parseLong(element) : defaultValue;
	}

	@SneakyThrows
	public int parseInt(Element element) {
		Preconditions.checkNotNull(element, "null element not allowed");
		try {
			return Integer.valueOf(element.getTextTrim());
		} catch (final NumberFormatException ex) {
			throw new ValueParseException("Cannot parse int value from element " + element.getName(), ex);
		}
	}

	public int getInt(Element element, int defaultValue) {
		return element != null ? parseInt(element) : defaultValue;
	}

	public boolean parseBoolean(Element element) {
		// Boolean.valueOf returns true only for "true" in any letter case; "1", "yes" and a null
		// element all give false.
		return element != null ? Boolean.valueOf(element.getTextTrim()) : false;
	}

	@SneakyThrows
	public double parseDouble(Element element) {
		Preconditions.checkNotNull(element, "null element not allowed");
		try {
			return Double.valueOf(element.getTextTrim());
		} catch (final NumberFormatException ex) {
			throw new ValueParseException("Cannot parse double value from element " + element.getName(), ex);
		}
	}

	@SneakyThrows
	public float parseFloat(Element element) {
		Preconditions.checkNotNull(element, "null element not allowed");
		try {
			return Float.valueOf(element.getTextTrim());
		} catch (final NumberFormatException ex) {
			throw new ValueParseException("Cannot parse float value from element " + element.getName(), ex);
		}
	}

	public IntRational parseRational(Element element) throws ValueParseException {
		if (element == null) {
			return null;
		}
		try {
			return IntRational.parse(element.getTextTrim());
		} catch (final NumberFormatException ex) {
			throw new ValueParseException("Cannot parse rational value from element " + element.getName(), ex);
		}
	}

	@SneakyThrows
	public Date parseDate(Element element) {
		if (element == null) {
			return null;
		}
		try {
			final Attribute isoAttr = element.getAttribute(ISO_ATTRIBUTE);
			// An absent or empty iso attribute falls back to the element text, read as local time
			// in the JVM default zone.
			if (isoAttr != null && !Strings.isNullOrEmpty(isoAttr.getValue())) {
				return Date.from(ZonedDateTime.parse(isoAttr.getValue(), ISO_OFFSET_FORMAT).toInstant());
			}
			return Date.from(ZonedDateTime.parse(element.getTextTrim(), LOCAL_DATE_TIME).toInstant());
		} catch (final DateTimeParseException ex) {
			throw new ValueParseException("Cannot parse timestamp value from element " + element.getName(), ex);
		}
	}

	@SneakyThrows
	public int[] parseIntArray(Element element) {
		if (null == element) {
			return null;
		}
		String str = element.getTextTrim();
		// Blank text gives an empty array rather than one element, which matches what
		// intArrayElement writes for an empty array.
		if (Strings.isNullOrEmpty(str)) {
			return new int[0];
		}
		// Each part is trimmed, so "1, 2" reads as {1, 2}. split drops a trailing comma, but
		// "1,,2" yields an empty part that fails at index 1.
		final String[] parts = str.split(",");
		int[] ints = new int[parts.length];
		for (int i = 0; i < ints.length; i++) {
			String part = parts[i];
			try {
				ints[i] = Integer.valueOf(part.trim());
			} catch (final NumberFormatException ex) {
				throw new ValueParseException("Cannot parse int value of array index " + i + " from element " + element.getName(), ex);
			}
		}
		return ints;
	}

	@SneakyThrows
	public long[] parseLongArray(Element element) {
		if (null == element) {
			return null;
		}
		String str = element.getTextTrim();
		if (Strings.isNullOrEmpty(str)) {
			return new long[0];
		}
		// Same splitting and trimming rules as parseIntArray, with Long.valueOf applied to each
		// part.
		final String[] parts = str.split(",");
		long[] longs = new long[parts.length];
		for (int i = 0; i < longs.length; i++) {
			String part = parts[i];
			try {
				longs[i] = Long.valueOf(part.trim());
			} catch (final NumberFormatException ex) {
				throw new ValueParseException("Cannot parse int value of array index " + i + " from element " + element.getName(), ex);
			}
		}
		return longs;
	}

}
