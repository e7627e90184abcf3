/*
 * Host interface giving access to a colour panel view, its collapsible settings and the player
 * panel for a navigator section.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.navigator.NavigatorPanel;
import de.lanteno.mediatool.navigator.NavigatorSection;

public interface ColorPanelHost {

    ColorPanelView getView();

    CollapsibleComponent getSettings();

    NavigatorPanel getPlayerFor(NavigatorSection section);
}
