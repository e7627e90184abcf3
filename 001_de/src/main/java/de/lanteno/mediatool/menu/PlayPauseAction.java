/*
 * Menu action that toggles play and pause for the detail view's player and, in list or grid views,
 * starts playing the selection as a sequence. Its label and enablement come from updateState,
 * which runs on construction, on every selection change, and whenever PlaybackMenu refreshes its
 * registered actions after player-state events or view-mode changes.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.media.player.AbstractMediaPlayer;
import de.lanteno.media.player.PlayerState;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.PlaybackSettings;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.filter.ViewMode;

import java.awt.event.ActionEvent;

class PlayPauseAction extends PlayerAction implements de.lanteno.media.player.ChangeListener2<Sequence<ViewItem>>
{
  private final PlaybackSettings playerState;
  private final BrowserView viewContext2;
  private final SelectionModel<ViewItem> selectionModel;

  PlayPauseAction(PlaybackSettings playerState, BrowserView viewContext2,
          SelectionModel<ViewItem> selectionModel)
  {
    super(Resources.getText("Playback.Play"), viewContext2);
    this.playerState = playerState;
    this.viewContext2 = viewContext2;
    this.selectionModel = selectionModel;

    listenToSelection();
    // Sets the correct label and enablement right away instead of waiting for the first event.
    updateState();
  }

  @Override
  protected void updateState()
  {
    boolean enabled = false;
    String newName = null;
    // In the detail view only READY and PLAYING players enable the action; any other state or a
    // missing player disables it. The label reads Pause only while playing.
    if (viewContext2.getViewMode() == ViewMode.DETAIL) {
      newName = Resources.getText("Playback.Play");
      AbstractMediaPlayer player = getActivePlayer();
      if (player != null) {
        switch (player.getState()) {
          case READY:
            enabled = true;
            break;
          case PLAYING:
            enabled = true;
            newName = Resources.getText("Playback.Pause");
            break;
          default:
        }
      }
    } else if (viewContext2.getViewMode() == ViewMode.LIST
            || viewContext2.getViewMode() == ViewMode.GRID) {
      // In list and grid views the action is enabled only with a non-empty selection and is
      // labelled Play All.
      enabled = !selectionModel.selection().isEmpty();
      newName = Resources.getText("Playback.PlayAll");
    }

    setEnabled(enabled);
    // In any other view mode the action is disabled but keeps its previous label.
    if (newName != null) {
      setName(newName);
    }
  }

  @Override
  public void actionPerformed(ActionEvent evt)
  {
    if (viewContext2.getViewMode() == ViewMode.DETAIL) {
      AbstractMediaPlayer player = getActivePlayer();
      if (player != null) {
        // Any state other than PLAYING calls play, even if updateState would have disabled the
        // action.
        if (player.getState() == PlayerState.PLAYING) {
          player.pause();
        } else {
          player.play();
        }
      }
    } else if ((viewContext2.getViewMode() == ViewMode.LIST
            || viewContext2.getViewMode() == ViewMode.GRID)) {
      // Play-all sets transient auto-advance and auto-play with looping off, and only then
      // switches to the detail view, so the detail view can start playing with these settings
      // already in place.
      playerState.setTransientAutoAdvance(true);
      playerState.setTransientAutoPlay(true);
      playerState.setLoop(false);
      viewContext2.setViewMode(ViewMode.DETAIL);
    }
  }

  private void listenToSelection()
  {
    // The selection model holds this action only through a weak wrapper that can unregister itself
    // through removeChangeListener.
    selectionModel.addChangeListener(new de.lanteno.base.WeakChangeListener2<>(
            this, selectionModel::removeChangeListener));
  }

  @Override
  public void changed(
          Sequence<ViewItem> oldSelection, Sequence<ViewItem> newSelection)
  {
    updateState();
  }

}
