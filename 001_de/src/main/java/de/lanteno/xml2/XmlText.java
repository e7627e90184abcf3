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
}
