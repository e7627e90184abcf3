package de.lanteno.mediatool.navigator;

import de.lanteno.mediatool.browse.CollapsibleComponent;

/**
 * Panel type that FlexLayout checks through isExpanded when deciding which children shrink.
 */
public interface NavigatorPanel extends CollapsibleComponent
{
    public void setDrillDown(boolean enable);
    
    public void setLocked(boolean locked);  
}
