package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.jdesktop.swingx.JXPanel;

/**
 * Opens a collapsible resolution filter pane bound to this browser's shared filter set, shown
 * expanded.
 */
class ExpandSecondPanelAction extends AbstractAction {

  final JXPanel panel;
  final BrowsePanel browser;

  ExpandSecondPanelAction(BrowsePanel browser, String name, JXPanel panel) {
    super(name);
    this.browser = browser;
    this.panel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    FilterBean filter = FilterPanels.createResolutionFilter(BrowseFilters.getOrCreate(browser));
    // setCollapsed(false) makes the newly added pane open expanded.
    BrowsePanel.addCollapsiblePane(browser, panel, filter).setCollapsed(false);
  }
}
