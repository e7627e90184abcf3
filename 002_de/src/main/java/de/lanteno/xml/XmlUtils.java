package de.lanteno.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * {@link XmlUtils} contains useful helper methods for XML documents. 
 */
public class XmlUtils {

	/**
	 * Receive the content of the element as formatted text.
	 * @param element The element to get the contents from.
	 * @return The String contents of the documes.
	 */
	public static String toXmlString(Element element) {
		StringWriter writer = new StringWriter();
		// Pretty format adds indentation and line breaks, so the text differs from the original
		// layout.
		XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
		try {
			xmlOutputter.output(element, writer);
		} catch (IOException e) { 
			throw new IllegalStateException("Output to String should not throw an IOException", e);
		}
		return writer.toString();
	}
	
	/**
	 * Parse the string into an XML-Element.
	 * @param xml The String containing the xml.
	 * @return The parsed XML-String.
	 */
	public static Element parseElement(String xml) throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder();
		// no external DTDs or entities are resolved
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The string must hold one well-formed document; the returned root element stays attached
		// to its Document.
		Document document = builder.build(new StringReader(xml));
		return document.getRootElement();
	}
	
	/**
	 * Get all sub elements of the given element with the given name.
	 * @param element The element to retrieve the elements from.
	 * @param name The name of the elements to be retrieved.
	 * @return A list of all given elements with the given names.
	 */
	public static List<Element> getChildrenNamed(Element element, String name) {
		List<Element> result = new ArrayList<Element>();
		
		// Only direct children are checked; getName is the local name, so a prefixed element
		// matches regardless of namespace.
		List<Element> children = element.getChildren();
		for (Element element2 : children) {
			if (element2.getName().equals(name)) {
				result.add(element2);
			}
		}
		return result;
	}
	
}
