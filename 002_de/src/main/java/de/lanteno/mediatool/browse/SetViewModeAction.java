/*
 * Switches the browser to the view mode given at construction, then moves focus to the active
 * view. Focus is set after the switch so that it follows the new mode.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SetViewModeAction extends AbstractAction {

  final ViewMode mode;
  final BrowsePanel browser;

  SetViewModeAction(BrowsePanel browser, ViewMode mode) {
    this.browser = browser;
    this.mode = mode;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    browser.setViewMode(mode);
    browser.focusActiveView();
  }
}
