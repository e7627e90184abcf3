/*
 * Refreshes the owning PlaybackMenu's registered player actions whenever the browser's view mode
 * changes, because their enabled state and labels depend on that mode.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.filter.BrowserListenerAdapter;
import de.lanteno.mediatool.filter.ViewMode;

class ActionRefreshListener extends BrowserListenerAdapter
{
  final PlaybackMenu owner;

  ActionRefreshListener(PlaybackMenu owner)
  {
    super();
    this.owner = owner;
  }

  @Override
  public void onViewModeChanged(ViewMode oldValue, ViewMode newValue)
  {
    owner.playerActions.forEach(PlayerAction::updateState);
  }
}
