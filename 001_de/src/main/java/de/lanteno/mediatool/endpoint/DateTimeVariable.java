/*
 * Formats a fixed Date as yyyy-MM-dd-HHmmss for delivery folder names, which gives a sortable
 * timestamp with no spaces or colons.
 */
package de.lanteno.mediatool.endpoint;

import java.text.SimpleDateFormat;
import java.util.Date;

class DateTimeVariable extends DeliveryFolderVariable<Date> {

    final DeliverToEndpointDialogModel dialog;

    DateTimeVariable(DeliverToEndpointDialogModel dialog, String name, Date value) {
        super(name, value);
        this.dialog = dialog;
    }

    @Override
    public String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(date);
    }

}
