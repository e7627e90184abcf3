/*
 * Supplies a color panel view, an item list controller and new panel sessions by type.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.navigator.FlaggedPanel;
import de.lanteno.mediatool.navigator.PanelType;

public interface PanelHost {

    ColorPanelView getView();

    ItemListController getController();

    public FlaggedPanel createSession(PanelType panelType);
}
