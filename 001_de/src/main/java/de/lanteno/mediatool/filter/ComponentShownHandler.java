/*
 * When the browse panel becomes visible, refreshes it at once and also triggers its refresh
 * throttle.
 */
package de.lanteno.mediatool.filter;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ComponentShownHandler
extends ComponentAdapter
{
	final BrowsePanel browser;

	ComponentShownHandler(final BrowsePanel browser)
	{
		super();

		this.browser = browser;
	}


	@Override
	public void componentShown(ComponentEvent e)
	{
		BrowsePanel.LOG.debug("component shown {}", this);
		browser.refresh();
		browser.refreshThrottle.trigger();
	}
}
