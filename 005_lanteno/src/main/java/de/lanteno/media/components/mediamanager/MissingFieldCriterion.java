/*
 * Query term for one field with a fixed range body; SearchCriteria passes it through negate(true)
 * in withoutKey and uses it directly in forFolder.
 */
package de.lanteno.media.components.mediamanager;

import com.google.common.base.Preconditions;

class MissingFieldCriterion extends Criterion {
    private final SearchField field;

    MissingFieldCriterion( SearchField field ) {
        Preconditions.checkNotNull( field );
        this.field = field;
    }

    @Override
    public String toQuery() {
        return field.getName() + ":[* TO \"\"]";
    }
}
