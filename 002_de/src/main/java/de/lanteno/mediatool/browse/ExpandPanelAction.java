package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.jdesktop.swingx.JXPanel;

class ExpandPanelAction extends AbstractAction {
    final JXPanel panel;
    final BrowsePanel browser;

    ExpandPanelAction(BrowsePanel browser, String filterName, JXPanel panel) {
        super(filterName);
        this.browser = browser;
        this.panel = panel;
    }

    /**
     * Adds the panel as a collapsible pane holding a size filter bound to the browser's
     * PredicateFilter, then shows it expanded.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        browser.addCollapsiblePane(panel, FilterPanels.createSizeFilter(PredicateFilter.getOrCreate(browser))).setCollapsed(false);
    }
}
