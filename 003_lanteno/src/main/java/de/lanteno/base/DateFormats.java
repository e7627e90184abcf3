/*
 * Creates a fresh SimpleDateFormat per call with an ISO-style pattern and no zone.
 */
package de.lanteno.base;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DateFormats {
    public static DateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }
}
