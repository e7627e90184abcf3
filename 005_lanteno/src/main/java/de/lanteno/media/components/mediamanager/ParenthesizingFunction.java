package de.lanteno.media.components.mediamanager;

import com.google.common.base.Function;

/** decorates compound criteria with parentheses,
 * all other objects are returned unchanged
 */
class ParenthesizingFunction implements Function<Object, Object> {
    /**
     * The parent criterion is not stored; the output depends only on the input.
     */
    ParenthesizingFunction( CompoundCriterion parentCriterion ) {
    }

    @Override
    public Object apply( Object input ) {
        if ( input instanceof CompoundCriterion ) {
            // The parentheses keep a nested operator grouped inside its parent, e.g. a AND (b OR
            // c).
            return "(" + input.toString() + ")";
        }
        else {
            return input;
        }
    }
}
