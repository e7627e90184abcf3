/*
 * Builds an inclusive range query on one date field, with an open end written as "*". Dates are
 * rendered in UTC with millisecond precision.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class DateRangeCriterion extends Criterion {
  private final MetadataField field;
  private final Date from, to;

  DateRangeCriterion(MetadataField pField, Date pFrom, Date pTo) {
    Preconditions.checkNotNull(pField);
    // One end may be null and is then written as "*", so a null from gives field:[* TO <to>]. Both
    // ends null are rejected.
    Preconditions.checkArgument(pFrom != null || pTo != null, "from and to cannot both be null");

    field = pField;
    from = pFrom;
    to = pTo;
  }

  @Override
  public String toQuery() {
    return field.getFieldName() + ":[" + formatDate(from) + " TO " + formatDate(to) + "]";
  }

  /**
   * Synchronized because the one shared SimpleDateFormat is not thread-safe.
   */
  private synchronized static String formatDate(Date pDate) {
    return pDate != null ? dateFormat.format(pDate) : "*";

  }

  private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

  static {
    // The trailing Z in the pattern is literal text, so the formatter's zone must be UTC for the
    // output to be correct.
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }
}
