package de.lanteno.xml2;

import de.lanteno.content.IoSource;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Looks at an XML file's root element without reading the whole document.
 */
public final class XmlText {

	private XmlText() {
	}

	/**
	 * True when the source's first element has the given local name. External entities and DTDs
	 * are not loaded.
	 */
	public static boolean isRootElementNamed(IoSource source, String name) throws IOException {
		XMLInputFactory factory = XMLInputFactory.newFactory();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try (InputStream in = source.openInputStream()) {
			XMLStreamReader reader = factory.createXMLStreamReader(in);
			try {
				while (reader.hasNext()) {
					if (reader.next() == XMLStreamReader.START_ELEMENT) {
						return name.equals(reader.getLocalName());
					}
				}
				return false;
			} finally {
				reader.close();
			}
		} catch (XMLStreamException e) {
			throw new IOException("Cannot read XML root element", e);
		}
	}

	/**
	 * The text with its XML references (&amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos;, &amp;#N; and &amp;#xN;)
	 * replaced by the characters they stand for; anything else stays as it is.
	 */
	public static String unescape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			int end = text.charAt(i) == '&' ? text.indexOf(';', i) : -1;
			String value = end > i ? resolve(text.substring(i + 1, end)) : null;
			if (value == null) {
				sb.append(text.charAt(i++));
			} else {
				sb.append(value);
				i = end + 1;
			}
		}
		return sb.toString();
	}

	private static String resolve(String reference) {
		switch (reference) {
			case "lt": return "<";
			case "gt": return ">";
			case "amp": return "&";
			case "quot": return "\"";
			case "apos": return "'";
			default:
		}
		try {
			if (reference.startsWith("#x") || reference.startsWith("#X")) {
				return new String(Character.toChars(Integer.parseInt(reference.substring(2), 16)));
			}
			if (reference.startsWith("#")) {
				return new String(Character.toChars(Integer.parseInt(reference.substring(1))));
			}
		} catch (IllegalArgumentException e) {
			// not a character reference: the text stays as it is
		}
		return null;
	}
}
