package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.jdesktop.swingx.JXPanel;

import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.MediaFilter;

public class ExpandPanelAction extends AbstractAction {
    final JXPanel panel;
    final BrowsePanel browser;

    public ExpandPanelAction(BrowsePanel browser, String filterName, JXPanel panel) {
        super(filterName);
        this.browser = browser;
        this.panel = panel;
    }

    /**
     * Adds the panel as a collapsible pane holding a size filter bound to the browser's
     * MediaFilter, then shows it expanded.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        browser.addCollapsiblePane(panel, FilterPanels.createSizeFilter(MediaFilter.forModel(browser))).setCollapsed(false);
    }
}
