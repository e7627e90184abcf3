/*
 * Runs each time the History menu opens: re-reads back and forward availability from the history
 * and rebuilds the recently visited list.
 */
package de.lanteno.mediatool.menu;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class HistoryMenuListener implements MenuListener {
  final HistoryMenu owner;

  HistoryMenuListener(HistoryMenu owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void menuSelected(final MenuEvent evt) {
    owner.backAction.setEnabled(owner.history.canGoBack());
    owner.forwardAction.setEnabled(owner.history.canGoForward());
    owner.refreshRecentList();
  }

  @Override
  public void menuDeselected(final MenuEvent evt) {
  }

  @Override
  public void menuCanceled(final MenuEvent evt) {
  }
}
