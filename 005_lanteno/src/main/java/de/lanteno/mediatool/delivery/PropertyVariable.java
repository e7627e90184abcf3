/*
 * A folder-name part that reads its string property on every evaluation, so later edits show up in
 * the name.
 */
package de.lanteno.mediatool.delivery;

import javafx.beans.property.StringProperty;

class PropertyVariable extends Variable<StringProperty> {

    PropertyVariable(DeliveryDialogModel model, String label, StringProperty value) {
        super(label, value);
    }

    @Override
    public String format(StringProperty value) {
        return value.get();
    }
}
