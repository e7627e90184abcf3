/*
 * Swing action that switches the browse panel to the view mode fixed at construction.
 */
package de.lanteno.mediatool.filter;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class ViewModeAction extends AbstractAction
{
	final ViewMode mode;
	final BrowsePanel browser;


	ViewModeAction(BrowsePanel browser, final ViewMode mode)
	{
		super();
		this.browser = browser;
		this.mode = mode;
	}


	@Override
	public void actionPerformed(ActionEvent e)
	{ browser.setViewMode(mode); }
}
