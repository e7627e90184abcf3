/*
 * Builds the Playback menu once in the constructor. It holds toggles for the auto-play,
 * auto-advance and loop settings, a play/pause entry, and player commands for stop, mute, poster
 * frame, markers, in/out points and subclips. Each player action is collected in playerActions,
 * and both player-state events from the event bus and browser view-mode changes call updateState
 * on every collected action, so labels and enablement follow the current player. createMenu
 * returns the same prebuilt menu on every call.
 */
package de.lanteno.mediatool.menu;

import com.google.common.base.Preconditions;

import de.lanteno.support.events.EventBus;
import de.lanteno.swing2.EdtEventHandler2;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.PlaybackSettingsStore;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.events.PlayerStateEvent;
import de.lanteno.swing.MenuFactory;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaybackMenu extends MenuContributor
{
  static final Logger LOG = LoggerFactory.getLogger(PlaybackMenu.class);
  /**
   * Only actions passed through registerAction land here and receive refresh calls; the three
   * settings toggles are not included.
   */
  final List<PlayerAction> playerActions = new ArrayList<>();

  private final JMenu menu;

  public PlaybackMenu(SwingApplication app, EventBus eventBus,
          PlaybackSettingsStore settingsStore, SelectionModel<ViewItem> selection)
  {

    BrowserView browserView = app.getInstance(BrowserView.class);
    // The browser view is required for the listener and for every player action, so a missing
    // instance fails here.
    Preconditions.checkNotNull(browserView);
    // The handler wrapper is used so that refreshes triggered by player-state events update the
    // Swing actions on the event dispatch thread.
    eventBus.subscribe(new EdtEventHandler2<>(
            event -> playerActions.forEach(PlayerAction::updateState)),
            PlayerStateEvent.class);
    browserView.addBrowserListener(new ActionRefreshListener(this));

    menu = MenuFactory.createMenu(Resources.getText("Playback"));

    // Auto-play writes straight to the settings' JavaFX property through a two-way toggle action.
    menu.add(new de.lanteno.swing.NamedCheckBoxMenuItem("PlaybackAutoPlay",
            new BooleanPropertyToggleAction(Resources.getText("Playback.AutoPlay"),
                    settingsStore.getSettings().autoPlayProperty())));
    menu.add(new de.lanteno.swing.NamedCheckBoxMenuItem("PlaybackAutoAdvance",
            new ClearFlagMenuItem(Resources.getText("Playback.AutoAdvance"),
                    settingsStore.getSettings())));
    menu.add(new de.lanteno.swing.NamedCheckBoxMenuItem("PlaybackLoop",
            new ClearOtherFlagMenuItem(Resources.getText("Playback.Loop"),
                    settingsStore.getSettings())));

    menu.addSeparator();

    menu.add(new de.lanteno.swing.LocalizedMenuItem("PlaybackPlayPause",
            registerAction(new PlayPauseAction(settingsStore.getSettings(), browserView, selection))));
    menu.add(new de.lanteno.swing.LocalizedMenuItem("PlaybackStop",
            registerAction(new StopPlaybackMenuItem(browserView, settingsStore.getSettings()))));
    // Each generic player entry is keyed by the same command string it shows as its menu item
    // name, combined with a localized label.
    menu.add(new de.lanteno.swing.LocalizedMenuItem("PlayerToggleMute",
            registerAction(new PlayerActionMenuItem(browserView,
                    "PlayerToggleMute", Resources.getText("Player.Actions.ToggleMute")))));
    menu.addSeparator();
    menu.add(new de.lanteno.swing.LocalizedMenuItem("PlayerSetPosterFrame",
            registerAction(new PlayerActionMenuItem(browserView,
                    "PlayerSetPosterFrame", Resources.getText("Player.Actions.SetPosterFrame")))));
    menu.add(new de.lanteno.swing.LocalizedMenuItem("PlayerCreateOrEditMarker",
            registerAction(new PlayerActionMenuItem(browserView,
                    "PlayerCreateOrEditMarker", Resources.getText("Player.Actions.CreateOrEditMarker")))));
    menu.addSeparator();
    menu.add(new de.lanteno.swing.LocalizedMenuItem("PlayerSetInPoint",
            registerAction(new PlayerActionMenuItem(browserView,
                    "PlayerSetInPoint", Resources.getText("Player.Actions.SetInPoint")))));
    menu.add(new de.lanteno.swing.LocalizedMenuItem("PlayerSetOutPoint",
            registerAction(new PlayerActionMenuItem(browserView,
                    "PlayerSetOutPoint", Resources.getText("Player.Actions.SetOutPoint")))));
    menu.add(new de.lanteno.swing.LocalizedMenuItem("PlayerClearInOutPoint",
            registerAction(new PlayerActionMenuItem(browserView,
                    "PlayerClearInOutPoint", Resources.getText("Player.Actions.ClearInAndOut")))));
    menu.add(new de.lanteno.swing.LocalizedMenuItem("PlayerPlayInToOut",
            registerAction(new PlayerActionMenuItem(browserView,
                    "PlayerPlayInToOut", Resources.getText("Player.Actions.PlayInOut")))));
    menu.add(new de.lanteno.swing.LocalizedMenuItem("PlayerCreateSubclipOrEdit",
            registerAction(new PlayerActionMenuItem(browserView,
                    "PlayerCreateSubclipOrEdit", Resources.getText("Player.Actions.CreateOrEditSubclip")))));
  }

  /**
   * Records the action for the refresh loops and returns it unchanged, so registration happens
   * inline while the menu items are created.
   */
  private Action registerAction(PlayerAction action)
  {
    this.playerActions.add(action);
    return action;
  }

  @Override
  public JMenu createMenu()
  {
    return menu;
  }
}
