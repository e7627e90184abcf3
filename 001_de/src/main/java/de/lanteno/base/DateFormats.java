/*
 * Returns a new ISO-style date-time format on each call, because SimpleDateFormat instances must
 * not be shared between threads.
 */
package de.lanteno.base;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DateFormats {
  public static DateFormat createIsoFormat() {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  }
}
