/*
 * Exact-match clause for a string field. The value is escaped, so spaces and query syntax
 * characters are taken literally.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import org.apache.solr.client.solrj.util.ClientUtils;

class StringQuery extends Criterion {
    private final String value;
    private final MetadataField field;

    StringQuery(MetadataField field, String value) {
        // The field must be declared String-typed, or an IllegalArgumentException is thrown;
        // numeric fields go through NumberQuery instead.
        Preconditions.checkArgument(String.class.equals(field.getValueType()), field.getFieldName() + " is not a string field");
        this.field = field;
        this.value = value;
    }

    @Override
    public String toQuery() {
        return field.getFieldName() + ":" + ClientUtils.escapeQueryChars(value);
    }

}
