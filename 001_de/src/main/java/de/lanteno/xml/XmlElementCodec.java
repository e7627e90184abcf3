/*
 * Converts single values, dates, rationals and number arrays to JDOM elements whose text holds the
 * value, and parses such elements back. Writers for object values return null for null input, and
 * the matching readers return null for a null element, so optional values round-trip as absent
 * elements. Readers for primitives require an element, while getLongOr and getIntOr supply a
 * default when it is missing. Parse failures are wrapped in ImportException naming the element.
 */
package de.lanteno.xml;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import com.google.common.primitives.Ints;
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

import org.jdom2.Attribute;
import org.jdom2.Element;

public class XmlElementCodec {

  /**
   * Local time in the system default zone with one to three fraction digits and trailing zeros
   * dropped, so 500 ms prints as .5. The same instant reads differently on machines in other
   * zones.
   */
  private static final DateTimeFormatter TIMESTAMP_FORMAT = new DateTimeFormatterBuilder()
      .appendPattern("yyyy-MM-dd HH:mm:ss")
      .appendFraction(ChronoField.MILLI_OF_SECOND, 1, 3, true)
      .toFormatter().withZone(ZoneId.systemDefault());

  /**
   * ISO-8601 with an offset, always written in UTC; getDate prefers this attribute when it is
   * present.
   */
  private static final DateTimeFormatter ISO_FORMAT = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneOffset.UTC);

  private static final String ISO_ATTRIBUTE = "iso";


  public Element createDoubleElement(double value, String key) {
    Element element = new Element(key);
    element.setText(String.valueOf(value));
    return element;
  }

  public Element createFloatElement(float value, String key) {
    Element element = new Element(key);
    element.setText(String.valueOf(value));
    return element;
  }

  public Element createLongElement(long value, String key) {
    Element xFile = new Element(key);
    xFile.setText(String.valueOf(value));
    return xFile;
  }

  public Element createBooleanElement(boolean value, String key) {
    Element xFile = new Element(key);
    xFile.setText(String.valueOf(value));
    return xFile;
  }

  /**
   * Written as numerator/denominator, for example 3/2.
   */
  public Element createRationalElement(IntRational value, String key) {
    if (value == null) {
      return null;
    }
    Element xFile = new Element(key);
    xFile.setText(String.valueOf(value.getNumerator()) + '/' + String.valueOf(value.getDenominator()));
    return xFile;
  }

  /**
   * Stores the same instant twice: as local-zone text, and as a UTC ISO value in the iso
   * attribute.
   */
  public Element createDateElement(Date value, String key) {
    if (value == null) {
      return null;
    }
    Element xFile = new Element(key);
    Instant instant = value.toInstant();
    xFile.setText(TIMESTAMP_FORMAT.format(instant));
    xFile.setAttribute(ISO_ATTRIBUTE, ISO_FORMAT.format(instant));
    return xFile;
  }

  /**
   * Comma-separated without spaces, so {1, 2, 3} becomes 1,2,3. An empty array gives empty text,
   * which getIntArray reads back as an empty array.
   */
  public Element createIntArrayElement(int[] value, String key) {
    if (value == null) {
      return null;
    }
    Element xFile = new Element(key);
    xFile.setText(Joiner.on(",").join(Iterables.transform(Ints.asList(value), Object::toString)));
    return xFile;
  }

  /**
   * Same comma-separated form as createIntArrayElement, built with a StringBuilder that puts a
   * comma after every entry but the last.
   */
  public Element createLongArrayElement(long[] value, String key) {
    if (value == null) {
      return null;
    }
    Element xFile = new Element(key);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length; i++) {
      sb.append(value[i]);
      if (i < value.length - 1) {
        sb.append(",");
      }
    }
    xFile.setText(sb.toString());
    return xFile;
  }

  /**
   * Parses the trimmed text, so ' 42 ' gives 42. A null element throws NullPointerException, and
   * text that is not a number becomes ImportException.
   */
  public long getLong(Element element) throws ImportException {
    Preconditions.checkNotNull(element, "null element not allowed");
    try {
      return Long.valueOf(element.getTextTrim());
    } catch (NumberFormatException e) {
      throw new ImportException("Cannot parse long value from element " + element.getName(), e);
    }
  }

  /**
   * A missing element yields the default; a present element must still parse, or ImportException
   * is thrown.
   */
  public long getLongOr(Element element, long value) throws ImportException {
    return element != null ? getLong(element) : value;
  }

  public int getInt(Element element) throws ImportException {
    Preconditions.checkNotNull(element, "null element not allowed");
    try {
      return Integer.valueOf(element.getTextTrim());
    } catch (NumberFormatException e) {
      throw new ImportException("Cannot parse int value from element " + element.getName(), e);
    }
  }

  public int getIntOr(Element element, int value) throws ImportException {
    return element != null ? getInt(element) : value;
  }

  /**
   * Any text other than true, in any letter case, yields false, so this never reports bad input.
   */
  public boolean getBoolean(Element element) {
    Preconditions.checkNotNull(element, "null element not allowed");
    return Boolean.valueOf(element.getTextTrim());
  }

  public double getDouble(Element element) throws ImportException {
    Preconditions.checkNotNull(element, "null element not allowed");
    try {
      return Double.valueOf(element.getTextTrim());
    } catch (NumberFormatException e) {
      throw new ImportException("Cannot parse double value from element " + element.getName(), e);
    }
  }

  public float getFloat(Element element) throws ImportException {
    Preconditions.checkNotNull(element, "null element not allowed");
    try {
      return Float.valueOf(element.getTextTrim());
    } catch (NumberFormatException e) {
      throw new ImportException("Cannot parse float value from element " + element.getName(), e);
    }
  }

  /**
   * A null element yields null; a NumberFormatException from IntRational.parse is wrapped in
   * ImportException.
   */
  public IntRational getRational(Element element) throws ImportException {
    if (element == null) {
      return null;
    }
    try {
      return IntRational.parse(element.getTextTrim());
    } catch (NumberFormatException e) {
      throw new ImportException("Cannot parse rational value from element " + element.getName(), e);
    }
  }

  /**
   * Uses the iso attribute when it is present and non-empty; otherwise it parses the text as local
   * time in this machine's default zone.
   */
  public Date getDate(Element element) throws ImportException {
    if (element == null) {
      return null;
    }
    try {
      Attribute isoValue = element.getAttribute(ISO_ATTRIBUTE);
      if (isoValue != null && !Strings.isNullOrEmpty(isoValue.getValue())) {
        return Date.from(ZonedDateTime.parse(isoValue.getValue(), ISO_FORMAT).toInstant());
      } else {
        return Date.from(ZonedDateTime.parse(element.getTextTrim(), TIMESTAMP_FORMAT).toInstant());
      }
    } catch (DateTimeParseException e) {
      throw new ImportException("Cannot parse timestamp value from element " + element.getName(), e);
    }
  }

  /**
   * Splits the trimmed text on commas and trims each entry, so '1, 2 ,3' gives {1, 2, 3}. Empty
   * text gives an empty array. String.split drops trailing empty entries, so '1,2,' gives {1, 2},
   * while an inner empty entry, as in '1,,2', fails at index 1.
   */
  public int[] getIntArray(Element xFile) throws ImportException {
    if (xFile == null) {
      return null;
    }
    if (Strings.isNullOrEmpty(xFile.getTextTrim())) {
      return new int[0];
    }
    String[] data = xFile.getTextTrim().split(",");
    int[] items = new int[data.length];
    for (int i = 0; i < items.length; i++) {
      String entry = data[i];
      try {
        items[i] = Integer.valueOf(entry.trim());
      } catch (NumberFormatException e) {
        throw new ImportException("Cannot parse int value of array index " + i + " from element " +
            xFile.getName(), e);
      }
    }
    return items;
  }

  /**
   * Follows the same splitting and trimming rules as getIntArray, with each entry parsed as a
   * long.
   */
  public long[] getLongArray(Element xFile) throws ImportException {
    if (xFile == null) {
      return null;
    }
    String text = xFile.getTextTrim();
    if (Strings.isNullOrEmpty(text)) {
      return new long[0];
    }
    String[] data = text.split(",");
    long[] items = new long[data.length];
    for (int i = 0; i < items.length; i++) {
      String entry = data[i];
      try {
        items[i] = Long.valueOf(entry.trim());
      } catch (NumberFormatException e) {
        throw new ImportException("Cannot parse int value of array index " + i + " from element " +
            xFile.getName(), e);
      }
    }
    return items;
  }

}
