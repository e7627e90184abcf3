/*
 * Swing action, labelled with the given name, that asks FilterPanels for a markers editor bound to
 * MediaFilter.forModel(browser) and passes it to the browser with the header it belongs under.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.browse.FilterPanels;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.jdesktop.swingx.JXPanel;

/**
 * Opens the browser's markers or subclips filter row (FilterPanels) under its header, expanded.
 */
@SuppressWarnings("serial")
class MarkersSubclipsFilterAction extends AbstractAction {

	private final BrowsePanel browser;
	private final JXPanel header;

	MarkersSubclipsFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(name);
		this.browser = browser;
		this.header = header;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The returned pane is set open right away.
		browser.addCollapsiblePane(header, FilterPanels.createMarkersFilter(MediaFilter.forModel(browser))).setCollapsed(false);
	}
}
