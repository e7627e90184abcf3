/*
 * Base for filters that compare one numeric value of a view item with a fixed threshold under a
 * NumericMatchMode. Subclasses supply the value through extractValue.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.index.MetadataType;

import java.util.Arrays;
import java.util.List;

abstract class NumericPredicate extends AbstractFilter {

    private final NumericMatchMode mode;
    private final double threshold;
    private List<MetadataType> metaDataTypes;

    protected NumericPredicate(NumericMatchMode mode, double threshold, MetadataType... metadataTypes) {
        super(metadataTypes);
        this.mode = mode;
        this.threshold = threshold;
        this.metaDataTypes = Arrays.asList(metadataTypes);
    }

    public boolean matches(ViewItem item) {

        Double value = extractValue(item);
        // An item without a value never matches, in any mode.
        if (value != null) {
            switch (mode) {
            case LESS:
                // Both LESS and GREATER include the threshold: with threshold 10, a value of 10
                // matches LESS, GREATER and EQUALS.
                return value <= threshold;
            case GREATER:
                return value >= threshold;
            case EQUALS:
                // Compares the unboxed double exactly, with no tolerance.
                return value == threshold;
            default:
                break;
            }
        }
        return false;
    }

    protected abstract Double extractValue(ViewItem item);

    @Override
    public boolean apply(Object input) {
        return matches((ViewItem)input);
    }
}
