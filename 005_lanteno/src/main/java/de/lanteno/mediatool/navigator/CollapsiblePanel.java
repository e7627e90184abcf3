/*
 * Navigator panel that is a PanelComponent and can be expanded or collapsed.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.mediatool.components.PanelComponent;

/**
 * panel displayed in navigator
 */
public interface CollapsiblePanel extends PanelComponent
{
    public void setExpanded(boolean expanded);
}
