/*
 * Turns an edit option into its display label through a resource key built from the option's name;
 * for example, KEEP looks up EditMultipleDialog.EditOption.KEEP.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Function;

import de.lanteno.mediatool.Resources;

class EditOptionLabeler implements Function<Object, Object> {
    final MultiEditField field;

    EditOptionLabeler(final MultiEditField field) {
        this.field = field;
    }

    @Override
    public Object apply(Object input) {
        return Resources.getString("EditMultipleDialog.EditOption." + input);
    }
}
