/*
 * Stores a value as its string form in element text; a null value leaves the element unchanged.
 */
package de.lanteno.media.components.metadata;

import org.jdom2.Element;

class StringCodec extends XmlValueCodec {

    @Override
    Object read(Element area) {
        return area.getText();
    }

    @Override
    void write(Element area, Object value) {
        if (value != null) {
            area.setText(String.valueOf(value));
        }
    }

}
