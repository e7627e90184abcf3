package de.lanteno.xml;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import de.lanteno.collect.ArrayUtils;
import de.lanteno.math.IntRational;

import java.sql.Timestamp;
import java.util.Date;

import org.jdom2.Element;

/**
 * Writes simple values as element text and reads them back; writers return null for a null value
 * and the nullable readers return null for a null element, so a missing element stands for null.
 */
public class XmlValueCodec {

	/**
	 * Save the double-value into an element with given name and return it.
	 * @param value The value to be written to the element.
	 * @param name The name of the element.
	 * @return An Element with the value as content of the double. 
	 */
	public Element writeDouble(double value, String name) {
		Element element = new Element(name);
		// String.valueOf yields forms like "1.0E10", "NaN" or "Infinity", all of which
		// Double.valueOf reads back exactly.
		element.setText(String.valueOf(value));
		return element;
	}

	/**
	 * Save the float-value into an element with given name and return it.
	 * @param value The value to be written to the element.
	 * @param name The name of the element.
	 * @return An Element with the precise value as content of the float. 
	 */
	public Element writeFloat(float value, String name) {
		Element element = new Element(name);
		// Read this back with readFloat: "0.1" parsed as a double is not the widened value of
		// 0.1f.
		element.setText(String.valueOf(value));
		return element;
	}

	/**
	 * Save the long-value into an element with given name and return it.
	 * @param value The value to be written to the element.
	 * @param name The name of the element.
	 * @return An Element with value as content of the long. 
	 */
	public Element writeLong(long value, String name) {
		Element element = new Element(name);
		element.setText(String.valueOf(value));
		return element;
	}

	/**
	 * Save the boolean-value into an element with given name and return it.
	 * @param value The value to be written to the element.
	 * @param name The name of the element.
	 * @return An Element with value as content of the boolean. 
	 */
	public Element writeBoolean(boolean value, String name) {
		Element element = new Element(name);
		element.setText(String.valueOf(value));
		return element;
	}

	/**
	 * Save the IntRational-value into an element with given name and return it.
	 * @param rational The value to be written to the element.
	 * @param name The name of the element.
	 * @return An Element with value as content of the IntRational, or null if the value is null. 
	 */
	public Element writeRational(IntRational rational, String name) {
		if (rational == null) {
			return null;
		}
		Element element = new Element(name);
		// Written as numerator/denominator, for example 3/4; readRational hands this text to
		// IntRational.parse.
		element.setText(String.valueOf(rational.getNumerator()) + "/" + String.valueOf(rational.getDenominator()));
		return element;
	}

	/**
	 * Save the Date-value into an element with given name and return it.
	 * @param timestamp The value to be written to the element.
	 * @param name The name of the element.
	 * @return An Element with value as content of the Date, or null if the value is null. 
	 */
	public Element writeDate(Date timestamp, String name) {
		if (timestamp == null) {
			return null;
		}
		Element element = new Element(name);
		// Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f... in the default time zone, and
		// Timestamp.valueOf reads it in the reader's zone, so different zones shift the value.
		element.setText(new Timestamp(timestamp.getTime()).toString());
		return element;
	}

	/**
	 * Write the value to an element. The Integer-values are joined with a "," and will be separated again when reading the value.
	 * @param values IntArray containing the values to be written.
	 * @param name The name of the element the value will be written to.
	 * @return The newly created element with written content.
	 */
	public Element writeIntArray(int[] values, String name) {
		if (values == null) {
			return null;
		}
		Element element = new Element(name);
		// An array of 1, 2 and 3 becomes "1,2,3"; an empty array becomes "", which readIntArray
		// returns as an empty array.
		element.setText(Joiner.on(",").join(Iterables.transform(
						ArrayUtils.toList(values), new IntToString(this))));
		return element;
	}

	/**
	 * Write the value to an element. The Long-values are joined with a "," and will be separated again when reading the value.
	 * @param values LongArray containing the values to be written.
	 * @param name The name of the element the value will be written to.
	 * @return The newly created element with written content.
	 */
	public Element writeLongArray(long[] values, String name) {
		if (values == null) {
			return null;
		}
		Element element = new Element(name);
		StringBuilder text = new StringBuilder();
		// Commas go only between values: {5} gives "5", {5, 6} gives "5,6".
		for (int i = 0; i < values.length; i++) {
			text.append(values[i]);
			if (i < values.length - 1) {
				text.append(",");
			}
		}
		element.setText(text.toString());
		return element;
	}

	/**
	 * Convert the value contained in the element to a long.
	 * @param longElement The element to be read from.
	 * @return The long value written into the element.
	 * @throws XmlIoException If the long value could not be parsed.
	 */
	public long readLong(Element longElement) throws XmlIoException {
		// A null element throws NullPointerException, unlike readRational and readDate, which
		// return null.
		Preconditions.checkNotNull(longElement, "null element not allowed");
		try {
			// Surrounding whitespace is trimmed, so " 42 " parses; text beyond the long range
			// throws NumberFormatException and becomes XmlIoException.
			return Long.valueOf(longElement.getTextTrim());
		} catch (NumberFormatException nfE) {
			throw new XmlIoException("Cannot parse long value from element "
					+ longElement.getName(), nfE);
		}
	}

	/**
	 * Convert the value contained in the element to a int.
	 * @param intElement The element to be read from.
	 * @return The int value written into the element.
	 * @throws XmlIoException If the int value could not be parsed.
	 */
	public int readInt(Element intElement) throws XmlIoException {
		Preconditions.checkNotNull(intElement, "null element not allowed");
		try {
			// Values outside the int range, such as 2147483648, are rejected.
			return Integer.valueOf(intElement.getTextTrim());
		} catch (NumberFormatException nfE) {
			throw new XmlIoException("Cannot parse int value from element "
					+ intElement.getName(), nfE);
		}
	}

	/**
	 * Convert the value contained in the element to a boolean.
	 * @param booleanElement The element to be read from.
	 * @return The boolean value written into the element.
	 */
	public boolean readBoolean(Element booleanElement) {
		Preconditions.checkNotNull(booleanElement, "null element not allowed");
		// Any text other than "true", ignoring case, yields false, including empty or malformed
		// text; no exception is thrown.
		return Boolean.valueOf(booleanElement.getTextTrim());
	}

	/**
	 * Convert the value contained in the element to a double.
	 * @param doubleElement The element to be read from.
	 * @return The double value written into the element.
	 * @throws XmlIoException If the double value could not be parsed.
	 */
	public double readDouble(Element doubleElement) throws XmlIoException {
		Preconditions.checkNotNull(doubleElement, "null element not allowed");
		try {
			// Double.valueOf also accepts "NaN", "Infinity" and a trailing type suffix such as
			// "1.5d".
			return Double.valueOf(doubleElement.getTextTrim());
		} catch (NumberFormatException nfE) {
			throw new XmlIoException("Cannot parse double value from element "
					+ doubleElement.getName(), nfE);
		}
	}

	/**
	 * Convert the value contained in the element to a float.
	 * @param floatElement The element to be read from.
	 * @return The float value written into the element.
	 * @throws XmlIoException If the float value could not be parsed.
	 */
	public float readFloat(Element floatElement) throws XmlIoException {
		Preconditions.checkNotNull(floatElement, "null element not allowed");
		try {
			return Float.valueOf(floatElement.getTextTrim());
		} catch (NumberFormatException nfE) {
			throw new XmlIoException("Cannot parse float value from element "
					+ floatElement.getName(), nfE);
		}
	}

	/**
	 * Convert the value contained in the element to a IntRational.
	 * @param rationalElement The element to be read from, may be null.
	 * @return The IntRational value, or null if the element is null.
	 * @throws XmlIoException If the rational value could not be parsed.
	 */
	public IntRational readRational(Element rationalElement) throws XmlIoException {
		if (rationalElement == null) {
			return null;
		}
		try {
			// Only NumberFormatException is converted; anything else from IntRational.parse passes
			// through unchanged.
			return IntRational.parse(rationalElement.getTextTrim());
		} catch (NumberFormatException nfE) {
			throw new XmlIoException(
					"Cannot parse rational value from element "
							+ rationalElement.getName(), nfE);
		}
	}

	/**
	 * Convert the value contained in the element to a Date.
	 * @param dateElement The element to be read from, may be null.
	 * @return The Date value, or null if the element is null.
	 * @throws XmlIoException If the timestamp could not be parsed.
	 */
	public Date readDate(Element dateElement) throws XmlIoException {
		if (dateElement == null) {
			return null;
		}
		try {
			// Empty or malformed text raises IllegalArgumentException, reported as XmlIoException;
			// the returned Date is a Timestamp.
			return Timestamp.valueOf(dateElement.getTextTrim());
		} catch (IllegalArgumentException nfE) {
			throw new XmlIoException(
					"Cannot parse timestamp value from element "
							+ dateElement.getName(), nfE);
		}
	}

	/**
	 * Convert the Array written into the element to an int-array.
	 * @param valueElement The element to be read from, may be null.
	 * @return The int values, or null if the element is null.
	 * @throws XmlIoException If one of the values could not be parsed.
	 */
	public int[] readIntArray(Element valueElement) throws XmlIoException {
		if (valueElement == null) {
			return null;
		}
		String elementText = valueElement.getTextTrim();
		// Empty or whitespace-only text means an empty array, matching what writeIntArray writes
		// for no values.
		if (Strings.isNullOrEmpty(elementText)) {
			return new int[0];
		}
		// split drops trailing empty parts, so "1,2," gives two values, while "1,,2" fails on the
		// empty middle part.
		String[] values = elementText.split(",");
		int[] intValues = new int[values.length];
		for (int i = 0; i < intValues.length; i++) {
			String intText = values[i];
			try {
				// Each part is trimmed, so "1, 2" parses; "1,x" fails and names index 1.
				intValues[i] = Integer.valueOf(intText.trim());
			} catch (NumberFormatException e) {
				throw new XmlIoException("Cannot parse int value of array index " + i
						+ " from element " + valueElement.getName(), e);
			}
		}
		return intValues;
	}

	/**
	 * Convert the Array written into the element to a long-array.
	 * @param valueElement The element to be read from, may be null.
	 * @return The long values, or null if the element is null.
	 * @throws XmlIoException If one of the values could not be parsed.
	 */
	public long[] readLongArray(Element valueElement) throws XmlIoException {
		if (valueElement == null) {
			return null;
		}
		String elementText = valueElement.getTextTrim();
		if (Strings.isNullOrEmpty(elementText)) {
			return new long[0];
		}
		// Same splitting rules as readIntArray: trailing commas are dropped, empty middle parts
		// fail.
		String[] values = elementText.split(",");
		long[] intValues = new long[values.length];
		for (int i = 0; i < intValues.length; i++) {
			String intText = values[i];
			try {
				intValues[i] = Long.valueOf(intText.trim());
			} catch (NumberFormatException e) {
				throw new XmlIoException("Cannot parse int value of array index " + i
						+ " from element " + valueElement.getName(), e);
			}
		}
		return intValues;
	}

}
