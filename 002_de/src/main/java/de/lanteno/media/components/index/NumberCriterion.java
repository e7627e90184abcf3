/*
 * Exact-match query "<field name>:<value>" on a numeric field, with the value written by its
 * toString.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

class NumberCriterion extends Criterion {

  NumberCriterion(MetadataField pField, Number pValue) {
    // Rejects fields whose declared value type is not a Number subtype.
    Preconditions.checkArgument(Number.class.isAssignableFrom(pField.getValueType()), pField.getFieldName() + " is not a number field");

    field = pField;
    value = pValue;
  }

  @Override
  public String toQuery() {
    return field.getFieldName() + ":" + value;
  }

  private final Number value;
  private final MetadataField field;
}
