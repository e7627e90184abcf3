/*
 * Swing action, labelled with the given name, that builds a tag editor from FilterPanels over
 * MediaFilter.forModel(browser) and adds it to the browser under the header.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.browse.FilterPanels;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.jdesktop.swingx.JXPanel;

/**
 * Opens the browser's tag filter row (FilterPanels) under its header, expanded.
 */
@SuppressWarnings("serial")
class TagFilterAction extends AbstractAction {

	private final BrowsePanel browser;
	private final JXPanel header;

	TagFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(name);
		this.browser = browser;
		this.header = header;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The editor also gets the browser's mediaTransferContext. The pane that is returned is
		// opened at once.
		browser.addCollapsiblePane(header, FilterPanels.createTagFilter(MediaFilter.forModel(browser), browser.mediaTransferContext)).setCollapsed(false);
	}
}
