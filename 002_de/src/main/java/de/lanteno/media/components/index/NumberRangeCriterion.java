/*
 * Inclusive range query on a numeric field, where a null bound is written as "*". For example,
 * from 5 and to null give <field name>:[5 TO *].
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

class NumberRangeCriterion extends Criterion {
  private final MetadataField field;
  private final Number from, to;

  NumberRangeCriterion(MetadataField pField, Number pFrom, Number pTo) {
    Preconditions.checkNotNull(pField);
    // At least one bound must be given. Either bound alone leaves the other end open.
    Preconditions.checkArgument(pFrom != null || pTo != null, "from and to cannot both be null");

    field = pField;
    from = pFrom;
    to = pTo;
  }

  @Override
  public String toQuery() {
    return field.getFieldName() + ":[" + formatNumber(from) + " TO " + formatNumber(to) + "]";
  }

  private String formatNumber(Number pNumber) {
    return pNumber != null ? pNumber.toString() : "*";
  }
}
