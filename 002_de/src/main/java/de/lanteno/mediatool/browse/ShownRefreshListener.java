/*
 * When the component becomes visible, schedules an update of the visible items and also runs the
 * visible-items updater at once.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ShownRefreshListener extends ComponentAdapter {

  final BrowsePanel browser;

  ShownRefreshListener(BrowsePanel browser) {
    this.browser = browser;
  }

  @Override
  public void componentShown(ComponentEvent evt) {
    BrowsePanel.LOG.debug("component shown {}", this);
    browser.scheduleVisibleUpdate();
    browser.visibleItemsUpdater.update();
  }
}
