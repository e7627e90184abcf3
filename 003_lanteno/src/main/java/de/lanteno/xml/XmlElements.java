/*
 * Formats a single JDOM element to text, parses text into an element, and picks child elements by
 * name.
 */
package de.lanteno.xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XmlElements {

	/**
	 * Returns element as pretty string incl. line separators etc.
	 * Whitespace inside elements may be changed. See JDOM's Format.
	 */
	public static String toPrettyString(Element element) {
		return formatElement(element, Format.getPrettyFormat());
	}

	public static String formatElement(Element element, Format format) {
		StringWriter writer = new StringWriter();
		final XMLOutputter xmlOutputter = new XMLOutputter(format);
		try {
			xmlOutputter.output(element, writer);
		} catch (final IOException ex) {
			throw new IllegalStateException("Output to String should not throw an IOException", ex);
		}
		return writer.toString();
	}

	public static Element parseElement(String str) {
		// Parsing goes through XmlDocuments.parseString, so external entities stay disabled; the
		// root that is returned is still attached to its Document.
		final Document doc = XmlDocuments.parseString(str);
		return doc.getRootElement();
	}

	public static List<Element> childrenNamed(Element element, String name) {
		List<Element> children = element.getChildren();
		List<Element> childrenNamed = new ArrayList<Element>();
		for (Element child : children) {
			// Compares local names only, so matching children in any namespace are returned, in
			// document order.
			if (child.getName().equals(name)) {
				childrenNamed.add(child);
			}
		}
		return childrenNamed;
	}

}
