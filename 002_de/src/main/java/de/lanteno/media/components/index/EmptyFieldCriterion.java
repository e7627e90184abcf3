/*
 * Matches entries whose field lies in the range from the lowest value up to the empty string,
 * written as field:[* TO ""].
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

class EmptyFieldCriterion extends Criterion {
  private final MetadataField field;

  EmptyFieldCriterion(MetadataField pField) {
    Preconditions.checkNotNull(pField);
    field = pField;
  }

  @Override
  public String toQuery() {
    return field.getFieldName() + ":[* TO \"\"]";
  }
}
