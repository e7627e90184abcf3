package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;

import java.util.Arrays;
import java.util.List;

abstract class NumericFilter extends AbstractFilter {
    
    private final NumericMatchMode matchMode;
    
    private final double value;
    
    private List<MetadataType> types;

    protected NumericFilter(NumericMatchMode matchMode, double value, MetadataType... types) {
      super(types);
        this.matchMode = matchMode;
        this.value = value;
        this.types = Arrays.asList(types);
    }
    
    public boolean matches(ViewItem item) {
        
        final Double exposureValue = extractValue(item);
        
        // A null value fails in every mode, IS_NOT included.
        if (exposureValue != null) {
            
            switch (matchMode) {
                case AT_BEST:
                    // At best means that the maximum allowed value of the item values is the
                    // configured specified.value.
                    return exposureValue <= value;
                
                case AT_LEAST:
                    // At least means that the minimum allowed value of the item values is this
                    // specified.value.
                    return exposureValue >= value;
                    
                // IS and IS_NOT compare doubles exactly: 0.1 + 0.2 is not IS 0.3, and NaN never
                // matches IS but always matches IS_NOT.
                case IS:
                    return exposureValue == value;
                    
                case IS_NOT:
                    return exposureValue != value;
            }
        }
        
        return false;
    }

    /**
     * Returns null when the item has no value.
     */
    protected abstract Double extractValue(ViewItem item);

    @Override
    public boolean apply(ViewItem input) {
        return matches(input);
    }
}
