/*
 * Menu action that, on each invocation, builds a new audio codec filter row from FilterPanels
 * bound to the browser's MediaFilter and adds it as a collapsible pane under the header.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.browse.FilterPanels;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.jdesktop.swingx.JXPanel;

/**
 * Opens the browser's audio codec filter row (FilterPanels) under its header, expanded.
 */
@SuppressWarnings("serial")
class AudioCodecFilterAction extends AbstractAction {

	private final BrowsePanel browser;
	private final JXPanel header;

	AudioCodecFilterAction(BrowsePanel browser, String name, JXPanel header) {
		super(name);
		this.browser = browser;
		this.header = header;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// setCollapsed(false) is applied to the pane that addCollapsiblePane returns, so the new
		// row appears open rather than folded.
		browser.addCollapsiblePane(header, FilterPanels.createAudioCodecFilter(MediaFilter.forModel(browser))).setCollapsed(false);
	}
}
