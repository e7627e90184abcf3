/*
 * Base for filters that compare one numeric value, taken from an item by the subclass's
 * extractValue, against a fixed threshold under the chosen mode; apply casts to MediaItem and
 * delegates to matches.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;

import java.util.Arrays;
import java.util.List;

abstract class NumericFilter extends AbstractMediaFilter {

    private final NumericMatchMode matchMode;
    private final double value;
    private List<MetadataType> mediaTypes;

    protected NumericFilter(NumericMatchMode matchMode, double value, MetadataType... itemDataTypes) {
        super(itemDataTypes);
        this.matchMode = matchMode;
        this.value = value;
        mediaTypes = Arrays.asList(itemDataTypes);
    }

    public boolean matches(MediaItem item) {
        Double value = extractValue(item);
        // A null value means the item never matches, even in IS_NOT mode.
        if (value != null) {
            switch (matchMode) {
                // AT_BEST means at most, inclusive: a threshold of 5 accepts both 5 and 4.9.
                case AT_BEST:
                    return value <= this.value;
                case AT_LEAST:
                    return value >= this.value;
                case IS:
                    // IS and IS_NOT compare doubles exactly, so 0.1 + 0.2 is not equal to 0.3.
                    return value == this.value;
                case IS_NOT:
                    return value != this.value;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns null when the item has no usable value, which rejects it.
     */
    protected abstract Double extractValue(MediaItem item);

    @Override
    public boolean apply(Object t) {
        return matches((MediaItem) t);
    }

}
