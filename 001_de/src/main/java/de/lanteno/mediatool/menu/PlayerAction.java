/*
 * Base class for Playback menu actions that need the detail view's media player. Subclasses
 * implement updateState, which PlaybackMenu calls to refresh labels and enablement.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.media.player.AbstractMediaPlayer;
import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.ViewMode;
import de.lanteno.mediatool.controls.PlaybackController;
import de.lanteno.ui.action.BaseAction;

abstract class PlayerAction extends BaseAction
{

  private final BrowserView viewContext;

  PlayerAction(String title, BrowserView browser)
  {
    super(title);
    this.viewContext = browser;
  }

  protected abstract void updateState();

  /**
   * Returns null outside the detail view, when no panel is shown, or when the panel's player is
   * not a PlaybackController, so callers must check for null before use.
   */
  protected PlaybackController getActivePlayer()
  {
    if (viewContext.getViewMode() == ViewMode.DETAIL) {
      BrowsePanel browsePanel = viewContext.getPanel();
      if (browsePanel != null) {
        AbstractMediaPlayer player = browsePanel.getPlayer();
        if (player instanceof PlaybackController) {
          return (PlaybackController) player;
        }
      }
    }
    return null;
  }

}
