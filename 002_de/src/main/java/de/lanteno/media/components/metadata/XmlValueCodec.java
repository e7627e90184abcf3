/*
 * Converts a field value to and from a given XML element.
 */
package de.lanteno.media.components.metadata;

import org.jdom2.Element;

abstract class XmlValueCodec {
    abstract Object read(Element area);
    abstract void write(Element area, Object value);
}
