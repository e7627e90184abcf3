package de.lanteno.mediatool.navigator;

import de.lanteno.mediatool.components.FlexibleComponent;

/**
 * Panel type that FlexLayout checks through isFlexible when deciding which children shrink.
 */
public interface NavigatorPanel extends FlexibleComponent
{
    public void setDrillDown(boolean enable);
    
    public void setLocked(boolean locked);  
}
