/*
 * Stores a Rating as its star count in element text. Reading parses the text as an integer, which
 * throws NumberFormatException when the text is not numeric.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;

import org.jdom2.Element;

class RatingCodec extends XmlValueCodec {

    @Override
    Object read(Element area) {
        return Rating.fromValue(Integer.valueOf(area.getText()));
    }

    @Override
    void write(Element area, Object value) {
        Preconditions.checkArgument(value instanceof Rating,"expected type rating but got %s",value);
        if (value != null) {
            area.setText(String.valueOf(((Rating)value).getStars()));
        }
    }

}
