/*
 * Keeps the grid, list and detail toggle buttons in step with the browser's view mode. The button
 * that matches the mode is selected and the other two are cleared.
 */
package de.lanteno.mediatool.browse;

import javax.swing.JToggleButton;

class ViewModeToggleListener extends NoOpBrowseStateListener {
  
  final JToggleButton gridButton;
  final JToggleButton listButton;
  final JToggleButton detailButton;
  final BrowsePanel browser;
  
  ViewModeToggleListener(BrowsePanel browser, JToggleButton gridButton, JToggleButton listButton, JToggleButton detailButton) {
    super();
    this.browser = browser; 
    this.gridButton = gridButton;
    this.listButton = listButton;
    this.detailButton = detailButton;
  }

  @Override
  public void onViewModeChanged(ViewMode oldMode, ViewMode newMode) {
    gridButton.setSelected(newMode == ViewMode.GRID);
    listButton.setSelected(newMode == ViewMode.LIST);
    detailButton.setSelected(newMode == ViewMode.DETAIL);
  }

  @Override
  public void refresh() {
    gridButton.setSelected(browser.getViewMode() == ViewMode.GRID);
    listButton.setSelected(browser.getViewMode() == ViewMode.LIST);
    detailButton.setSelected(browser.getViewMode() == ViewMode.DETAIL);
  }
}
