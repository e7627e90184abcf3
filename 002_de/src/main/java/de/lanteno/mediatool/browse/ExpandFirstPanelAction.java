/*
 * Each time it fires, creates a new pixel-format filter panel bound to the browser's media filter.
 * The new panel is added to the given panel as a collapsible pane and expanded at once, so the
 * filter is immediately visible.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.jdesktop.swingx.JXPanel;

import de.lanteno.mediatool.filter.AttachablePanel;
import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.MediaFilter;

public class ExpandFirstPanelAction extends AbstractAction {

  final JXPanel panel;
  final BrowsePanel browser;

  public ExpandFirstPanelAction(BrowsePanel browser, String name, JXPanel panel) {
    super(name);
    this.browser = browser;
    this.panel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    AttachablePanel filter = FilterPanels.createPixelFormatFilter(MediaFilter.forModel(browser));
    browser.addCollapsiblePane(panel, filter).setCollapsed(false);
  }
}
