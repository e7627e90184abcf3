/*
 * Writes text field values with String.valueOf and reads back the raw, untrimmed element text; a
 * null value leaves the element empty.
 */
package de.lanteno.media.components.metadata;

import org.jdom2.Element;

class TextSerializer extends XmlValueSerializer {

    @Override
    Object readValue(Element elm) {
        return elm.getText();
    }

    @Override
    void writeValue(Element elm, Object value) {
        if (value != null) {
            elm.setText(String.valueOf(value));
        }
    }

}
