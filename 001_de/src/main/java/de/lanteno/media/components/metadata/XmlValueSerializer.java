/*
 * Contract for turning one custom field value into a value element's content and back.
 */
package de.lanteno.media.components.metadata;

import org.jdom2.Element;

abstract class XmlValueSerializer {

    abstract Object readValue(Element elm);

    abstract void writeValue(Element elm, Object value);
}
