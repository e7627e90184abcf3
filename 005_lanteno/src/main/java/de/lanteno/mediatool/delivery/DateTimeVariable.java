/*
 * Renders a fixed date as a yyyy-MM-dd-HHmmss folder-name part, building a new formatter on each
 * call.
 */
package de.lanteno.mediatool.delivery;

import java.text.SimpleDateFormat;
import java.util.Date;

class DateTimeVariable extends Variable<Date> {

    DateTimeVariable(DeliveryDialogModel model, String label, Date value) {
        super(label, value);
    }

    @Override
    public String format(Date value) {
        return new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(value);
    }
}
