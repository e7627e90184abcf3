package de.lanteno.media.av.filter;

import de.lanteno.attribute.AbstractAttributeContext;

/**
 * Gives every filter empty reset and dispose, and logs it by its simple class name.
 */
public abstract class BaseFilter extends AbstractAttributeContext implements FrameFilter {
    
    @Override
    public void reset() {
    }
    
    @Override
    public void dispose() {
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
