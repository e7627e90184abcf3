/*
 * Exact-match query "<field name>:<escaped value>" for String-valued fields. Solr special
 * characters in the value are escaped by ClientUtils.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import org.apache.solr.client.solrj.util.ClientUtils;

class StringCriterion extends Criterion {
  StringCriterion(MetadataField pField, String pValue) {
    // Rejects fields whose declared value type is not exactly String.
    Preconditions.checkArgument(String.class.equals(pField.getValueType()), pField.getFieldName() + " is not a string field");

    field = pField;
    value = pValue;
  }

  @Override
  public String toQuery() {
    return field.getFieldName() + ":" + ClientUtils.escapeQueryChars(value);
  }

  private final String value;
  private final MetadataField field;
}
