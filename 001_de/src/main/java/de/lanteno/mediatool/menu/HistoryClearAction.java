/*
 * Empties the owner's history and then rebuilds the recent-items section, so cleared entries leave
 * the menu immediately.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class HistoryClearAction extends BaseAction
{
  final HistoryMenu owner;

  HistoryClearAction(HistoryMenu owner, String title)
  {
    super(title);
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    owner.history.clearHistory();
    // Runs after the clear so the list is rebuilt from the now-empty state.
    owner.refreshRecentList();
  }
}
