/*
 * Keeps the grid, list and detail toggle buttons in line with the panel's view mode by selecting
 * the matching button and deselecting the other two.
 */
package de.lanteno.mediatool.browse;

import javax.swing.JToggleButton;

class ViewModeButtonsUpdater implements ViewModeListener {

    final BrowsePanel panel;
    final JToggleButton gridButton;
    final JToggleButton listButton;
    final JToggleButton detailButton;

    ViewModeButtonsUpdater(BrowsePanel panel, JToggleButton gridButton, JToggleButton listButton, JToggleButton detailButton) {
        this.gridButton = gridButton;
        this.listButton = listButton;
        this.detailButton = detailButton;
        this.panel = panel;
    }

    /**
     * Uses the event's new mode and does not read the panel.
     */
    @Override
    public void viewModeChanged(ViewMode oldMode, ViewMode newMode) {
        gridButton.setSelected(newMode == ViewMode.GRID);
        listButton.setSelected(newMode == ViewMode.LIST);
        detailButton.setSelected(newMode == ViewMode.DETAIL);
    }

    /**
     * Reads the panel's current mode, so the buttons can be synced without a change event; a mode
     * other than the three deselects all of them.
     */
    public void refresh() {
        gridButton.setSelected(panel.getViewMode() == ViewMode.GRID);
        listButton.setSelected(panel.getViewMode() == ViewMode.LIST);
        detailButton.setSelected(panel.getViewMode() == ViewMode.DETAIL);
    }
}
