package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

/**
 * Open range from "*" to "*" on the field. Queries.missingMediaType negates it.
 */
class FieldExistsQuery extends Criterion {
    private final MetadataField field;

    FieldExistsQuery(MetadataField field) {
        Preconditions.checkNotNull(field);
        this.field = field;
    }

    @Override
    public String toQuery() {
        return field.getFieldName() + ":[* TO *]";
    }

}
