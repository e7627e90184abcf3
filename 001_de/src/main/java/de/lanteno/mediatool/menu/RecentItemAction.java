package de.lanteno.mediatool.menu;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Navigates to the history entry at a fixed position of the recent list.
 */
class RecentItemAction extends BaseAction
{

  private final int index;
  final HistoryMenu owner;

  RecentItemAction(HistoryMenu owner, int index)
  {
    super();
    this.owner = owner;
    this.index = index;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // The state is looked up at click time. If the list has shrunk so this index is gone, the
    // click does nothing.
    List<String> recentStates = owner.history.recentStates();
    if (recentStates.size() > index) {
      owner.history.goTo(recentStates.get(index));
    }
  }

}
