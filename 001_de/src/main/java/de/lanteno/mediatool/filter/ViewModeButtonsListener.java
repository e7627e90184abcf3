/*
 * Keeps the grid, list and detail toggle buttons in step with the panel's view mode, selecting the
 * button for the current mode and deselecting the other two.
 */
package de.lanteno.mediatool.filter;

import javax.swing.JToggleButton;

class ViewModeButtonsListener
extends BrowserListenerAdapter
{
	final JToggleButton    gridButton;
	final JToggleButton    listButton;
	final JToggleButton    detailButton;
	final BrowsePanel browser;


	ViewModeButtonsListener(
			final BrowsePanel browser,
			final JToggleButton grid,
			final JToggleButton list,
			final JToggleButton detail)

	{
		super();

		this.browser      = browser;
		this.gridButton   = grid;
		this.listButton   = list;
		this.detailButton = detail;
	}


	@Override
	public void onViewModeChanged(ViewMode oldMode, ViewMode newMode)
	{
		// Uses the new mode carried by the event.
		gridButton.setSelected(newMode == ViewMode.GRID);
		listButton.setSelected(newMode == ViewMode.LIST);
		detailButton.setSelected(newMode == ViewMode.DETAIL);
	}


	@Override
	public void onChanged()
	{
		// On a general change the mode is read from the panel instead; a mode other than these
		// three leaves all buttons deselected.
		gridButton.setSelected(browser.getViewMode() == ViewMode.GRID);
		listButton.setSelected(browser.getViewMode() == ViewMode.LIST);
		detailButton.setSelected(browser.getViewMode() == ViewMode.DETAIL);
	}
}
