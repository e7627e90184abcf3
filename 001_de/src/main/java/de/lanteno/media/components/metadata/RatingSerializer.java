/*
 * Serializes a Rating custom field value as its star count in element text and reads it back
 * through Rating.fromValue.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;

import org.jdom2.Element;

class RatingSerializer extends XmlValueSerializer {

    @Override
    Object readValue(Element elm) {
        // Text that is not an integer throws NumberFormatException.
        return Rating.fromValue(Integer.valueOf(elm.getText()));
    }

    @Override
    void writeValue(Element elm, Object value) {
        // Any value other than a Rating throws IllegalArgumentException.
        Preconditions.checkArgument(value instanceof Rating, "expected type rating but got %s", value);

        if (value != null) {
            elm.setText(String.valueOf(((Rating) value).getStars()));
        }
    }

}
