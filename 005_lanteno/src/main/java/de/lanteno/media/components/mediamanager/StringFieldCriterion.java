/*
 * Exact-match query term for a string field, with the value escaped so characters such as spaces
 * or colons are matched literally.
 */
package de.lanteno.media.components.mediamanager;

import com.google.common.base.Preconditions;

import org.apache.solr.client.solrj.util.ClientUtils;

class StringFieldCriterion extends Criterion {
    private final String value;
    private final SearchField field;

    StringFieldCriterion( SearchField field, String value ) {
        // Only fields declared as String are accepted, so numeric fields need
        // NumberFieldCriterion.
        Preconditions.checkArgument( String.class.equals( field.getType() ), field.getName() + " is not a string field" );
        this.field = field;
        this.value = value;
    }

    @Override
    public String toQuery() {
        return field.getName() + ":" + ClientUtils.escapeQueryChars( value );
    }
}
