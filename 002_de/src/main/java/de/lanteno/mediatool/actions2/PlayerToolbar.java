/*
 * Builds the Swing controls of a media player toolbar and wires each one to a PlayerController.
 * Most getters create their control on the first call, store it in a field and return that same
 * instance afterwards, so the arguments given on later calls are ignored. User input goes to the
 * controller directly or through actions from a PlayerActionFactory created in the constructor.
 * Listeners registered on the controller keep icons, text, selection and enabled state in step
 * with player state, rate, repeat count, in/out points and markers. The position slider must exist
 * before the timecode field is built, and audioTrackIndex carries the chosen audio track from the
 * channel menu to the stop button.
 */
package de.lanteno.mediatool.actions2;

import static de.lanteno.swing.Colors.TEXT_COLOR;
import static de.lanteno.swing.Colors.TEXT_COLOR_DIM;
import static de.lanteno.swing.IconName.*;
import static de.lanteno.swing.Styles.addStyleClasses;

import de.lanteno.swing2.ActionList;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.ListSelection;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.media.components.options.ScaleMode;
import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.FieldOrder;
import de.lanteno.media.player.FieldOrderHolder;
import de.lanteno.media.player.ListenerList;
import de.lanteno.media.player.MediaPlayer;
import de.lanteno.media.player.Pausable;
import de.lanteno.media.player.PlaybackController;
import de.lanteno.media.player.PlayerControls;
import de.lanteno.media.player.PlayerState;
import de.lanteno.media.player.Renderer;
import de.lanteno.mediatool.PlayerService;
import de.lanteno.mediatool.RateUtil;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.MenuBuilder;
import de.lanteno.mediatool.export.MarkerExportAction;
import de.lanteno.mediatool.dialogs.CreateMarkerAction;
import de.lanteno.mediatool.playback.PlaybackResult;
import de.lanteno.mediatool.transcoding.TranscodingMenuBuilder;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.MenuButton;
import de.lanteno.swing.MenuItems;
import de.lanteno.swing.MenuPopulator;
import de.lanteno.swing.SingleSelectionListModel;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.WindowUtils;
import de.lanteno.swing.plaf.dark.DarkMenuItemUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerToolbar
{
   /**
    * Shared logger; it is package-visible, so other classes in this package can log through it.
    */
   final static Logger log = LoggerFactory.getLogger(PlayerToolbar.class.getName());

   private final static boolean enabled = true;

   /**
    * Player that every control reads state from and sends commands to; it is fixed for the
    * toolbar's lifetime.
    */
   final PlayerController controller;

   /**
    * Index of the audio track last picked in the channel menu, or -1 while none has been picked.
    * The stop button reads it to restore that track after a reset.
    */
   private int audioTrackIndex = -1;

   private JComboBox<ZoomLevel> scaleCombo;
   private JButton fullScreenButton;
   private JButton playInOutButton;
   private JButton stopButton;
   private JButton markerButton;
   private JButton inPointButton;
   private JButton outPointButton;
   private JButton clearSelectionButton;
   private MenuButton frameMenuButton;
   private JButton stepBackButton;
   private JButton stepForwardButton;
   private JButton skipForwardButton;
   private JButton skipBackwardButton;

   private JToggleButton loopButton;
   private MenuButton playbackRateButton;
   /**
    * Package-visible because helper classes that receive this toolbar, such as
    * SeekPositionListener, work with the slider. getPosition creates it lazily.
    */
   PositionSlider position;
   private JTextField timecodeField;
   private MenuButton volumeButton;
   private MenuButton viewOptionsButton;

   private JPopupMenu viewOptionsMenu;
   private Timeline zoomPanel;
   final PlayerService resources;
   final SwingApplication actionFactory;
   /**
    * Built in the constructor from the same action manager and controller. Every button and menu
    * that takes its behaviour from an action uses this instance.
    */
   private PlayerActionFactory actions;
   /**
    * Preset source handed to the transcoding menu builder in createConvertAction.
    */
   private final PresetManager provider;
   protected final FeatureToggles features;

   /**
    * Every toolbar icon is loaded at the regular size, tinted with TEXT_COLOR, using the
    * onHoverStart form of the given name.
    */
   private static Icon loadIcon(IconName iconName)
   {
      return SwingResources.getIcon(iconName.onHoverStart(), Size.REGULAR, TEXT_COLOR);
   }

   /**
    * Only stores its collaborators and creates the action factory. No Swing components are built
    * until a getter asks for one.
    */
   PlayerToolbar(final PlayerController controller, final SwingApplication actionManager,
                 final PlayerService resources, final PresetManager presetManager, final FeatureToggles features)
   {
      this.controller = controller;
      this.actionFactory = actionManager;
      this.resources = resources;
      this.provider = presetManager;
      this.features = features;
      this.actions = new PlayerActionFactory(actionManager, this.controller);
   }

   public PlayerActionFactory getActions()
   {
      return actions;
   }

   /**
    * Created on first use from the controller and action manager. Focus is turned off so that key
    * input stays with the player component.
    */
   public Timeline getZoomPanel()
   {
      if (zoomPanel == null)
      {
         zoomPanel = new Timeline(controller, actionFactory);
         zoomPanel.setFocusable(false);
      }
      return zoomPanel;
   }

   /**
    * fixedSize only matters on the first call, because the combo and its listeners are built once.
    * After that the cached combo is returned whatever is passed.
    */
   public JComboBox getScaleCombo(final boolean fixedSize)
   {
      if (scaleCombo == null)
      {
         // Items come from ZoomLevel.options() and are wrapped in a single-selection model, so
         // exactly one zoom level is shown as current.
         SingleSelectionListModel model = new SingleSelectionListModel(Arrays.asList(ZoomLevel.options()));

         scaleCombo = new JComboBox(model);
         scaleCombo.setFocusable(false);
         addStyleClasses(scaleCombo, StyleClass.BUTTON_BAR);

         final PlaybackController playbackController = controller.getVideoRenderer();
         // The video renderer must also be a JComponent, because it is resized and repainted
         // directly. Any other renderer makes this cast throw ClassCastException.
         final JComponent component = (JComponent) playbackController;

         final PlayerControls controls;
         try
         {
            // If the renderer offers no PlayerControls service, the combo is returned with no
            // renderer or listeners. It is already cached, so later calls also get this unwired
            // combo.
            controls = playbackController.getService(PlayerControls.class);
         }
         catch (final IllegalArgumentException e)
         {
            log.warn("[SizePopup] Cannot find scale extension");
            return scaleCombo;
         }

         scaleCombo.setRenderer(new FitSizeCellRenderer(this, controls));

         // The initial selection mirrors the player: the isMuted flag is read as fit mode and
         // selects FIT. Otherwise the getBrightness value is mapped to the nearest level by
         // ZoomLevel.fromFactor.
         if (controls.isMuted())
         {
            scaleCombo.setSelectedItem(ZoomLevel.FIT);
         }
         else
         {
            scaleCombo.setSelectedItem(ZoomLevel.fromFactor(controls.getBrightness()));
         }

         // Scale changes can be reported off the event thread, so the repaint is queued on the
         // EDT, which lets the cell renderer show the new factor.
         controls.addScaleListener(scale0 -> SwingUtilities.invokeLater(() -> scaleCombo.repaint()));

         // JComboBox fires a DESELECTED event for the old item before the SELECTED event for the
         // new one. Only the SELECTED event is handled, so each change is applied once.
         scaleCombo.addItemListener(e ->
         {
            final Object item = e.getItem();
            if (e.getStateChange() != ItemEvent.SELECTED)
            {
               return;
            }
            final ZoomLevel zoom = (ZoomLevel) item;
            // Nothing happens when the chosen level already matches the player's current mode,
            // worked out the same way as the initial selection. Re-selecting the current level
            // therefore does not rescale or resize.
            if (!zoom.equals(controls.isMuted() ? ZoomLevel.FIT : ZoomLevel.fromFactor(controls.getBrightness())))
            {
               if (zoom.equals(ZoomLevel.FIT))
               {
                  controls.setMuted(true);
               }
               else
               {
                  controls.setScale(zoom.getFactor());
                  // The component is resized only when the combo may change size and full screen
                  // is unavailable. Otherwise the layout or full-screen view decides the size.
                  if (!fixedSize && !WindowUtils.isFullScreenSupported())
                  {
                     // getRefFrames and getDelay are each multiplied by the factor read back from
                     // controls and rounded. For example, 1920 and 1080 at 0.5 give a 960 by 540
                     // size.
                     final Dimension dimension = new Dimension(Math.round(controller.getVideoStream().getRefFrames() * controls.getBrightness()), Math.round(controller.getVideoStream().getDelay() * controls.getBrightness()));
                     component.setSize(dimension);
                     component.setPreferredSize(dimension);
                  }
               }
               component.repaint();
            }
         });

         // scaleActionListener is a field initialiser, so it is set during construction and is
         // never null here.
         scaleCombo.addActionListener(scaleActionListener);
      }

      return scaleCombo;
   }

   private ActionListener scaleActionListener = new ActionTargetListener(this);

   /**
    * Each call returns a new ToggleAction over a new FilterEntry for the Pausable service. Nothing
    * is cached.
    */
   public ToggleAction getPrimaryControl()
   {
      return new ToggleAction(this, new FilterEntry(controller, Pausable.class));
   }

   /**
    * Like getPrimaryControl, but the FilterEntry targets the Renderer service; a new instance is
    * built on every call.
    */
   public ToggleAction getSecondaryControl()
   {
      return new ToggleAction(this, new FilterEntry(controller, Renderer.class));
   }

   /**
    * Does nothing until the view options menu has been built. Only the menu's direct children are
    * checked, and only items whose action is a FilterToggleBinding are told to re-read their
    * selected state.
    */
   public void refreshViewOptions()
   {
      if (viewOptionsMenu != null)
      {
         for (int i = 0; i < viewOptionsMenu.getComponentCount(); i++)
         {
            Component component = viewOptionsMenu.getComponent(i);
            if (component != null && component instanceof AbstractButton && ((AbstractButton)component).getAction()!=null && ((AbstractButton)component).getAction() instanceof FilterToggleBinding)
            {
               ((FilterToggleBinding)((AbstractButton)component).getAction()).updateSelected();
            }
         }
      }
   }

   public JButton getViewOptionsButton()
   {
      return getViewOptionsButton(null);
   }

   /**
    * The listener is attached only if this call is the one that builds the menu. Once the button
    * exists, a listener passed here is ignored.
    */
   public JButton getViewOptionsButton(PopupMenuListener l)
   {
      if (viewOptionsButton == null)
      {
         viewOptionsButton = new MenuButton(Resources.getString("Player.Actions.ViewOptions"), getViewOptionsMenu(l));
         viewOptionsButton.getComponent().setFocusable(false);
      }
      return (JButton) viewOptionsButton.getComponent();
   }

   /**
    * Built once. The listener and the filter and deinterlace items are fixed by the video track
    * present on the first call.
    */
   public JPopupMenu getViewOptionsMenu(PopupMenuListener l)
   {
      if (viewOptionsMenu == null)
      {
         viewOptionsMenu = new JPopupMenu();
         if (l != null)
         {
            viewOptionsMenu.addPopupMenuListener(l);
         }

         final VideoTrack videoTrack = controller.getVideoStream();
         // Filters apply only to non-progressive video. With no video track, or a progressive one,
         // this is false.
         boolean enableFilters = videoTrack != null && videoTrack.getScanType() != ScanType.PROGRESSIVE;

         FilterEntry[] entries = { new FilterEntry(controller, Pausable.class), new FilterEntry(controller, Renderer.class) };

         // One filter action per entry, in the same order as entries. The array size matches
         // because map keeps one element per entry.
         Action[] actions =
            Arrays.stream(entries)
               .map(e -> this.actions.createFilterAction(e))
               .toArray(n -> new Action[entries.length]);

         MenuItems.addGroup(viewOptionsMenu, enableFilters == false, Resources.getString("Player.Actions.Filters"), actions);

         // The deinterlace section needs a video track, and enableFilters being true ensures one
         // exists.
         if (enableFilters)
         {
            populateDeinterlaceMenu(viewOptionsMenu);
         }
      }
      return viewOptionsMenu;
   }

   /**
    * The three items share a ButtonGroup, so at most one can be checked at a time. The controller
    * must have a video track, or getScanType throws NullPointerException.
    */
   public void populateDeinterlaceMenu(JPopupMenu menu)
   {
      ButtonGroup g = new ButtonGroup();
      JCheckBoxMenuItem off = new JCheckBoxMenuItem(Resources.getString("Player.Actions.Deinterlace.Off"));
      JCheckBoxMenuItem top = new JCheckBoxMenuItem(Resources.getString("Player.Actions.Deinterlace.Top"));
      JCheckBoxMenuItem btm = new JCheckBoxMenuItem(Resources.getString("Player.Actions.Deinterlace.Bottom"));
      g.add(off);
      g.add(top);
      g.add(btm);

      boolean enable = controller.getVideoStream().getScanType() != ScanType.PROGRESSIVE;

      FieldOrderHolder fieldOrderHolder = controller.getVideoRenderer().getService(FieldOrderHolder.class);
      // The current field order is shown only for non-progressive video. For progressive video no
      // item starts checked, although the items still work.
      if (enable)
      {
         if (fieldOrderHolder.getFieldOrder() == FieldOrder.OFF)
         {
            off.setSelected(true);
         }
         else if (fieldOrderHolder.getFieldOrder() == FieldOrder.TOP_FIELD)
         {
            top.setSelected(true);
         }
         else if (fieldOrderHolder.getFieldOrder() == FieldOrder.BOTTOM_FIELD)
         {
            btm.setSelected(true);
         }
      }

      // Each item writes its FieldOrder straight to the renderer's holder, with no extra check.
      // The group unchecks the other two items.
      off.addActionListener(e-> fieldOrderHolder.setFieldOrder(FieldOrder.OFF));
      top.addActionListener(e -> fieldOrderHolder.setFieldOrder(FieldOrder.TOP_FIELD));
      btm.addActionListener(e -> fieldOrderHolder.setFieldOrder(FieldOrder.BOTTOM_FIELD));

      MenuItems.addSection(menu, true, Resources.getString("Player.Actions.Deinterlace"), off, top, btm);
   }

   public JButton getPlaybackRateButton(MediaContainer container)
   {
      return getPlaybackRateButton(container, null);
   }

   /**
    * The playback-rate menu is filled by a populator rather than built up front. The container and
    * listener from the first call stay captured in it.
    */
   public JButton getPlaybackRateButton(MediaContainer container, PopupMenuListener l)
   {
      if (playbackRateButton == null)
      {
         MenuPopulator populator = menu ->
         {
            // The menu is cleared first, so each run of the populator rebuilds the same items
            // instead of adding more.
            menu.removeAll();

            if (l != null)
            {
               menu.addPopupMenuListener(l);
            }

            // The float value from the video track's getChromaLocation is passed with each fixed
            // frame rate below to createFrameRateAction.
            float refRate = container.getVideoTrack().getChromaLocation().floatValue();

            final Float[] frameRates = {23.976f, 24.0f, 25.0f, 29.97f, 50.0f, 59.94f};
            final Float[] slowRates = {0.5f, 0.25f, 0.1f};
            final Float[] highRates = {2.0f, 4.0f};

            JCheckBoxMenuItem item1 = new JCheckBoxMenuItem(actions.createNormalSpeedAction());
            menu.add(item1);

            menu.addSeparator();

            // The slow and fast groups each hold one rate action per entry, in array order.
            Action[] slowActions =
               Arrays.stream(slowRates)
                  .map(r -> actions.createRateAction(r))
                  .toArray(n -> new Action[slowRates.length]);

            MenuItems.addGroup(menu, Resources.getString("Player.Actions.PlaybackRate.Groups.Slow"), slowActions);

            Action[] highActions =
               Arrays.stream(highRates)
                  .map(r -> this.actions.createRateAction(r))
                  .toArray(n -> new Action[highRates.length]);

            MenuItems.addGroup(menu, Resources.getString("Player.Actions.PlaybackRate.Groups.Fast"), highActions);

            Action[] frameRateActions =
               Arrays.stream(frameRates)
                  .map(f -> this.actions.createFrameRateAction(f, refRate))
                  .toArray(n -> new Action[frameRates.length]);

            MenuItems.addGroup(menu, true, Resources.getString("Player.Actions.PlaybackRate.Groups.FrameRate"), frameRateActions);

            // A rate change rewrites the button label with the controller's current rate text. The
            // instanceof check guards the cast when the menu button's component is not a JButton.
            controller.addRateListener((r, r1) ->
            {
               if (playbackRateButton.getComponent() instanceof JButton)
               {
                  ((JButton) playbackRateButton.getComponent()).setText(controller.getPlaybackRateText());
               }
            });
         };

         // The label starts from the controller's rate text, so it is correct before the first
         // rate event arrives.
         playbackRateButton = new MenuButton(controller.getPlaybackRateText(), true, populator);
         playbackRateButton.getComponent().setFocusable(false);
      }
      return (JButton) playbackRateButton.getComponent();
   }

   public JButton getFullScreenButton()
   {
      if (fullScreenButton == null)
      {
         fullScreenButton = new JButton(loadIcon(EXPAND));
         fullScreenButton.setToolTipText(Resources.getString("Player.Actions.FullScreen.Enter"));
         fullScreenButton.setFocusable(false);
         fullScreenButton.addActionListener(actions.createFullScreenAction());
      }
      return fullScreenButton;
   }

   /**
    * The in/out mode flag is kept as a client property on the button so that both listeners below
    * can read it. A missing or non-Boolean value counts as off.
    */
   public JButton getPlayInOutButton(ListenerList<Boolean> modes)
   {
      if (playInOutButton == null)
      {
         playInOutButton = new JButton();
         addStyleClasses(playInOutButton, StyleClass.NAKED, StyleClass.EMPHASIZED);
         playInOutButton.addActionListener(actions.createPlayInOutAction());
         playInOutButton.setFocusable(false);

         // State events can come from any thread, so the icon update is queued on the EDT.
         ChangeListener2<PlayerState> listener = (o, n) -> SwingUtilities.invokeLater(() ->
         {
            Object inOutMode = playInOutButton.getClientProperty("inOutMode");
            boolean enabled = inOutMode instanceof Boolean && (Boolean) inOutMode;
            updatePlayIcon(n, enabled);
         });
         // Called once at once with the current state and a null old value, so the button has an
         // icon before the first state change.
         listener.changed(null, controller.getState());
         controller.addStateListener(listener);

         if (modes != null)
         {
            // Runs without invokeLater. It stores the new flag before redrawing, so later state
            // events still see in/out mode.
            modes.addListener((b0, b1) ->
            {
               playInOutButton.putClientProperty("inOutMode", b1);
               updatePlayIcon(controller.getState(), b1);
            });
         }
      }
      return playInOutButton;
   }

   /**
    * In/out mode always shows the PLAY_IN_OUT icon, whatever the state. Otherwise READY shows
    * play, PLAYING shows pause, and every other state leaves the icon and tooltip unchanged.
    */
   private void updatePlayIcon(PlayerState state, boolean enable)
   {
      if (playInOutButton != null)
      {
         if (enable)
         {
            playInOutButton.setIcon(loadIcon(PLAY_IN_OUT));
            playInOutButton.setToolTipText(Resources.getString("Player.Buttons.PlayInOut.Tooltip"));
         }
         else
         {
            switch (state)
            {
               case READY:
                  playInOutButton.setIcon(loadIcon(PLAY));
                  playInOutButton.setToolTipText(Resources.getString("Player.Buttons.Play.Tooltip"));
                  // When playback stops at READY, the position slider is repainted; getPosition
                  // creates the slider if it does not exist yet.
                  getPosition().repaint();
                  break;
               case PLAYING:
                  playInOutButton.setIcon(loadIcon(PAUSE));
                  playInOutButton.setToolTipText(Resources.getString("Player.Buttons.Pause.Tooltip"));
                  break;
            }
         }
      }
   }

   public JToggleButton getLoopButton()
   {
      return getLoopButton(null);
   }

   public JToggleButton getLoopButton(ListenerList<Boolean> modes0)
   {
      if (loopButton == null)
      {
         loopButton = new JToggleButton(actions.createLoopAction());
         loopButton.setIcon(loadIcon(LOOP));
         addStyleClasses(loopButton, StyleClass.NAKED);
         loopButton.setToolTipText(Resources.getString("Player.Buttons.Loop.Tooltip"));
         loopButton.setFocusable(false);
         // Follows the player's repeat count. 0 unchecks the button, INFINITE_REPEAT checks it,
         // and any other finite count leaves its state unchanged.
         controller.addRepeatCountListener((o, n) ->
         {
            if (n == 0)
            {
               loopButton.setSelected(false);
            }
            else if (n == MediaPlayer.INFINITE_REPEAT)
            {
               loopButton.setSelected(true);
            }

         });
      }

      return loopButton;
   }

   public JButton getStopButton()
   {
      if (stopButton == null)
      {
         stopButton = new JButton(loadIcon(STOP));
         addStyleClasses(stopButton, StyleClass.NAKED);
         stopButton.setToolTipText(Resources.getString("Player.Buttons.Stop.Tooltip"));
         stopButton.setFocusable(false);
         // Focus goes back to the video renderer first, so keyboard shortcuts keep working after
         // the click.
         stopButton.addActionListener(e ->
         {
            if (controller.hasVideo())
            {
               ((Component) controller.getVideoRenderer()).requestFocusInWindow();
            }

            // Does nothing while the player is still INITIALIZED. Otherwise the player is reset
            // and then prepared again.
            if (controller.isNotState(PlayerState.INITIALIZED))
            {
               controller.reset();

               // re-select the audio track the user picked before
               if (audioTrackIndex != -1)
               {
                  // Tracks are matched by getIndex, not by list position. If no track has the
                  // remembered index, the player keeps whatever track the reset left selected.
                  for (AudioTrack track : controller.getMediaInfo().getAudioTracks())
                  {
                     if (track.getIndex() == audioTrackIndex)
                     {
                        controller.setAudioStream(track);
                        break;
                     }
                  }
               }

               // prepare comes after the audio track is set, so the prepared player uses the
               // restored track.
               controller.prepare();
            }
         });
      }
      return stopButton;
   }

   public JButton getInPointButton()
   {
      if (inPointButton == null)
      {
         inPointButton = new JButton(actions.createSetInPointAction());
         addStyleClasses(inPointButton, StyleClass.NAKED);
         inPointButton.setIcon(loadIcon(TIMELINE_IN_POINT));
         inPointButton.setFocusable(false);
      }
      return inPointButton;
   }

   public JButton getOutPointButton()
   {
      if (outPointButton == null)
      {
         outPointButton = new JButton(actions.createSetOutPointAction());
         addStyleClasses(outPointButton, StyleClass.NAKED);
         outPointButton.setIcon(loadIcon(TIMELINE_OUT_POINT));
         outPointButton.setFocusable(false);
      }
      return outPointButton;
   }

   /**
    * The icon shows minus while the target has a current marker and plus otherwise. It is
    * re-checked only when the marker-removed listener fires.
    */
   public JButton getMarkerButton(PlayerController target)
   {
      if (markerButton == null)
      {
         markerButton = new JButton(actions.createToggleMarkerAction());
         addStyleClasses(markerButton, StyleClass.NAKED);
         Icon plus = loadIcon(MARKER_PLUS);
         Icon minus = loadIcon(MARKER_MINUS);
         markerButton.setIcon(target.hasCurrentMarker() ? minus : plus);
         markerButton.setFocusable(false);
         target.addMarkerRemovedListener((o, n) -> markerButton.setIcon(target.hasCurrentMarker() ? minus : plus));
      }
      return markerButton;
   }

   public JButton getClearSelectionButton(PlayerController target)
   {
      if (clearSelectionButton == null)
      {
         clearSelectionButton = new JButton(actions.createClearSelectionAction());
         addStyleClasses(clearSelectionButton, StyleClass.NAKED);
         clearSelectionButton.setIcon(loadIcon(X));
         clearSelectionButton.setFocusable(false);
         // The button is enabled while either an in point or an out point is set. Both the in and
         // out listeners share this one instance, and updates are queued on the EDT.
         ChangeListener2<Timestamp2> listener = (o, n) ->
         {
            SwingUtilities.invokeLater(() -> clearSelectionButton.setEnabled(target.getInPoint() != null || target.getOutPoint() != null));
         };
         target.addInPointListener(listener);
         target.addOutPointListener(listener);
      }
      return clearSelectionButton;
   }

   public JButton getFrameMenuButton(PlayerController target, boolean showProcessingActions)
   {
      return getFrameMenuButton(target, showProcessingActions, null);
   }

   /**
    * showProcessingActions and the listener are captured by the populator on the first call only.
    * Later calls return the cached button.
    */
   public JButton getFrameMenuButton(PlayerController target, boolean showProcessingActions, PopupMenuListener listener)
   {
      if (frameMenuButton == null)
      {
         MenuPopulator populator = menu ->
         {
            menu.removeAll();

            if (listener != null)
            {
               menu.addPopupMenuListener(listener);
            }

            // Delete-subclip and clear-in-and-out are added only when processing actions are
            // requested.
            if (showProcessingActions)
            {
               menu.add(actions.createDeleteSubclipAction());
               menu.add(actions.createClearInAndOutAction());
            }

            menu.addSeparator();

            MenuItems.addSection(menu, Resources.getString("Player.Actions.Markers"),
               actions.createEditMarkerAction(),
               actions.createDeleteAllMarkersAction(),
               actions.createExportMarkersAsStillsAction());

            MenuItems.addSection(menu, true, Resources.getString("Player.Actions.Selections"),
               actions.createClearSelectionAction());

            // The subclip and marker-from-selection actions read the in and out points at the
            // moment the populator runs. They do not follow later changes.
            if (showProcessingActions)
            {
               MenuItems.addAction(menu, createSubclipAction());

               Action markerFromSelectionAction = createMarkerFromSelectionAction();
               MenuItems.addAction(menu, markerFromSelectionAction);

               // The image sequence export item needs the feature toggle checked here. It exports
               // the target's source.
               if (features.isEnabled(6004L))
               {
                  MenuItems.addAction(menu, actionFactory.getActionInstance(MarkerExportAction.class, Resources.getString("Player.Actions.ExportImageSequence"), target.getSource()));
               }
            }

            // The convert menu's window is the frame button's window ancestor when the menu is
            // populated. The button must already be in a window, or null is passed.
            JMenu convertMenu = createConvertMenu(Resources.getString("Player.Actions.ConvertSelection"), SwingUtilities.getWindowAncestor(frameMenuButton.getComponent()), ScaleMode.IN2OUT);

            // Converting the selection needs both points, so the menu starts disabled unless
            // hasInOutPoints is true. The in and out listeners keep it up to date after that.
            convertMenu.setEnabled(target.hasInOutPoints());

            ChangeListener2<Timestamp2> l = (o1, n) -> convertMenu.setEnabled(target.hasInOutPoints());
            target.addInPointListener(l);
            target.addOutPointListener(l);

            MenuItems.addComponent(menu, convertMenu);
         };

         frameMenuButton = new MenuButton(loadIcon(FRAME), true, populator);
         frameMenuButton.getComponent().setFocusable(false);
      }
      return (JButton) frameMenuButton.getComponent();
   }

   public JButton getStepBackButton()
   {
      if (stepBackButton == null)
      {
         stepBackButton = new JButton(actions.createStepBackwardAction());
         stepBackButton.setIcon(loadIcon(STEP_BACKWARD));
         addStyleClasses(stepBackButton, StyleClass.NAKED);
         stepBackButton.setFocusable(false);
      }
      return stepBackButton;
   }

   public JButton getStepForwardButton()
   {
      if (stepForwardButton == null)
      {
         stepForwardButton = new JButton(actions.createStepForwardAction());
         stepForwardButton.setIcon(loadIcon(STEP_FORWARD));
         addStyleClasses(stepForwardButton, StyleClass.NAKED);
         stepForwardButton.setFocusable(false);
      }
      return stepForwardButton;
   }

   public JButton getSkipForwardButton()
   {
      if (skipForwardButton == null)
      {
         skipForwardButton = new JButton(actions.createSkipForwardAction());
         skipForwardButton.setIcon(loadIcon(SKIP_FORWARD));
         addStyleClasses(skipForwardButton, StyleClass.NAKED);
         skipForwardButton.setFocusable(false);
      }
      return skipForwardButton;
   }

   public JButton getSkipBackwardButton()
   {
      if (skipBackwardButton == null)
      {
         skipBackwardButton = new JButton(actions.createSkipBackwardAction());
         skipBackwardButton.setIcon(loadIcon(SKIP_BACKWARD));
         addStyleClasses(skipBackwardButton, StyleClass.NAKED);
         skipBackwardButton.setFocusable(false);
      }
      return skipBackwardButton;
   }

   /**
    * A new panel is built on every call. The MigLayout insets use DarkMenuItemUI's left and right
    * margins so the panel lines up with menu items.
    */
   public Component createVolumePanel()
   {
      JPanel panel = new JPanel();
      panel.setLayout(new MigLayout("insets 0 "+ DarkMenuItemUI.defaultMargins.left+" 0 "+ DarkMenuItemUI.defaultMargins.right));
      panel.setOpaque(false);

      int min = 0;
      int max = 20;
      // The slider works in 20 whole steps. The starting value truncates volume times 20, so a
      // volume of 0.73 gives 14.
      int def = (int)(controller.getVolume()*max);

      JSlider slider = new JSlider(min, max, def);
      slider.setMinorTickSpacing(1);
      slider.setSnapToTicks(true);

      slider.putClientProperty("JComponent.sizeVariant", "small");
      SwingUtilities.updateComponentTreeUI(slider);

      slider.addChangeListener(e ->
      {
         int v = slider.getValue();
         // The step is turned back into a volume by dividing by max. For example, 14 gives 0.7, 0
         // gives 0 and 20 gives 1.
         controller.setVolume((float)v/(float)max);
      });
      slider.setFocusable(false);

      JButton minButton = new JButton(loadIcon(AUDIO_OFF));
      addStyleClasses(minButton, StyleClass.NAKED);
      // The mute and full buttons only move the slider. Its change listener then sets the volume,
      // so both stay in step.
      minButton.addActionListener(e-> slider.setValue(min));
      minButton.setFocusable(false);
      panel.add(minButton);
      panel.add(slider, "growx");

      JButton maxButton = new JButton(loadIcon(AUDIO_HIGH));
      addStyleClasses(maxButton, StyleClass.NAKED);
      maxButton.addActionListener(e-> slider.setValue(max));
      maxButton.setFocusable(false);
      panel.add(maxButton);

      return panel;
   }

   private Action createSubclipAction()
   {
      return createMarkerAction("subclip", Resources.getString("Player.Actions.CreateSubclip"));
   }

   private Action createMarkerFromSelectionAction()
   {
      return createMarkerAction("default", Resources.getString("Player.Actions.CreateMarkerFromSelection"));
   }

   /**
    * Builds a marker from the controller's in and out points at call time. The start is set only
    * with an in point, and the duration only when both points exist.
    */
   private Action createMarkerAction(String type, String name)
   {
      MarkerBuilder builder = new MarkerBuilder();
      builder.setType(type);

      Timestamp2 start = controller.getInPoint();
      if (start != null)
      {
         builder.setStart(start);

         Timestamp2 stop = controller.getOutPoint();
         if (stop != null)
         {
            // The duration is out minus in, plus the getFrameRate value. With points at 10 s and
            // 12 s and a zero extra, the duration is 2 s.
            builder.setDuration(stop.minus(start).plus(getFrameRate()));
         }
      }

      // The position slider's time base is the clock. The media start time is converted into that
      // clock's ticks for the action, and the action is wrapped in a MarkerAwareAction.
      TimeBase clock = getPosition().getPosition();
      long startTicks = controller.getMediaInfo().getStartTime().ticks;

      CreateMarkerAction action = actionFactory.getActionInstance(CreateMarkerAction.class, name, builder, controller.getSource(), clock, true, clock.toTicks(startTicks));
      return new MarkerAwareAction(PlayerToolbar.this, action);
   }

   /**
    * Returns ZERO when there is no video track or the track is not interlaced. Otherwise it
    * returns the duration of the track's getChromaLocation value.
    */
   private Timestamp2 getFrameRate()
   {
      VideoTrack videoTrack = controller.getVideoStream();
      boolean interlaced = videoTrack != null && videoTrack.isInterlaced();
      return interlaced ? videoTrack.getChromaLocation().toDuration() : Timestamp2.ZERO;
   }

   /**
    * Fills a new JMenu from the ActionList built by createConvertAction.
    */
   public JMenu createConvertMenu(final String name, final Window window, final ScaleMode operation)
   {
      JMenu menu = new JMenu(name);
      MenuBuilder.populateMenu(createConvertAction(window, operation), menu);
      return menu;
   }

   /**
    * Passes four callbacks to TranscodingMenuBuilder: a supplier of the selection to convert, a
    * preset filter, a step that sets the scale mode on the config, and null.
    */
   public ActionList createConvertAction(final Window window, final ScaleMode operation)
   {
      return TranscodingMenuBuilder.buildMenu(actionFactory, provider, window, () ->
      {
         // The player source must be a RegularFile, since it is cast directly.
         RegularFile file = (RegularFile) controller.getSource();
         SourceItem item = new SourceItem(file);
         ListSelection<SourceItem> selection = new ListSelection<SourceItem>(item);
         return selection;
      }, preset ->
      {
         // If the player has video, the preset must include VIDEO. If it has audio but no video,
         // the preset must include AUDIO. With both, only VIDEO is required, and with neither
         // every preset passes.
         return  (! controller.hasVideo() || preset.getStreamTypes().contains(MediaType.VIDEO))
              && (! controller.hasAudio() || controller.hasVideo() || preset.getStreamTypes().contains(MediaType.AUDIO));
      }, config -> config.getSourceInfo().setScaleMode(operation), null);
   }
   
   public AbstractButton getVolumeButton(PlaybackResult playbackResult)
   {
      return getVolumeButton(playbackResult, null);
   }

   /**
    * The populator clears and rebuilds the menu each time it runs. It always adds the volume label
    * and a new volume panel, and adds the track choices only when playbackResult says audio can be
    * played.
    */
   public AbstractButton getVolumeButton(final PlaybackResult playbackResult, final PopupMenuListener listener)
   {
      if (volumeButton == null)
      {
         MenuPopulator populator = menu ->
         {
            menu.removeAll();

            if (listener != null)
            {
               menu.addPopupMenuListener(listener);
            }

            menu.add(MenuItems.createLabel(Resources.getString("Player.Actions.Audio.Volume")));
            menu.add(createVolumePanel());

            if (playbackResult.isAudioPlayable())
            {
               populateAudioChannels(menu);
            }
         };

         volumeButton = new MenuButton(loadIcon(AUDIO_MID), true, populator);
         volumeButton.getComponent().setFocusable(false);
      }
      return (AbstractButton) volumeButton.getComponent();
   }

   /**
    * Adds one checkbox per audio track, labelled from 1, in one ButtonGroup. The first of the
    * controller's selected streams must be an AudioTrack, because the loop casts it to find the
    * current track.
    */
   public void populateAudioChannels(JPopupMenu menu)
   {
      menu.add(MenuItems.createLabel(Resources.getString("Player.Actions.Audio.Channels")));

      JCheckBoxMenuItem cbox;
      ButtonModel selection = null;
      ButtonGroup bg = new ButtonGroup();

      List<AudioTrack> audioTracks = controller.getMediaInfo().getAudioTracks();

      for (int i = 0; i < audioTracks.size(); i++)
      {
         final AudioTrack track = audioTracks.get(i);
         cbox = new JCheckBoxMenuItem("Audio Track #" + (i + 1));

         final AudioTrack currentAudioTrack = (AudioTrack) controller.getSelectedStreams().get(0);

         cbox.setAlignmentX(Component.LEFT_ALIGNMENT);
         // A track is shown as current when its getIndex matches the selected stream's index, not
         // when its list position does.
         cbox.setSelected(track.getIndex() == currentAudioTrack.getIndex());
         cbox.addActionListener(e ->
         {
            audioTrackIndex = track.getIndex();

            // Once playback has moved past position zero, the stream is switched live.
            // audioTrackIndex was just set from the track, so the -1 test only passes for a track
            // whose own index is -1.
            if (controller.getPosition().ticks > 0 || audioTrackIndex == -1)
            {
               controller.setAudioStream(track);
               audioTrackIndex = track.getIndex();
            }
            else
            {
               // At position zero the player is reset, then the track with the same index is
               // found, set and prepared in that order. The method returns on the first match.
               controller.reset();

               for (AudioTrack localTrack : controller.getMediaInfo().getAudioTracks())
               {
                  if (localTrack.getIndex() == audioTrackIndex)
                  {
                     controller.setAudioStream(localTrack);
                     controller.prepare();
                     return;
                  }
               }

               // Reached only when no track after the reset has the chosen index.
               throw new IllegalStateException("No matching audio stream");
            }
         });

         bg.add(cbox);
         MenuItems.addComponent(menu, cbox);
      }

      bg.setSelected(selection, true);
   }

   /**
    * Each create method below builds a new action that holds this toolbar and a localized name.
    * Nothing is cached.
    */
   public Action createClonePlayerAction()
   {
      return new SaveFrameDialogAction(this, Resources.getString("Player.Actions.ClonePlayer"));
   }

   public Action createSaveFrameAction()
   {
      return new ExportStillFrameDelegateAction(this, Resources.getString("Player.Actions.SaveFrame"));
   }

   public Action createClearInAndOutAction()
   {
      return new ClearMarkersAction(this, Resources.getString("Player.Actions.ClearInAndOut"));
   }

   /**
    * Built on first call. The time base comes from RateUtil for the current media, and the media
    * start time converted to that time base is the slider's last argument. Any exception is
    * rethrown as a RuntimeException.
    */
   public PositionSlider getPosition()
   {
      if (position == null)
      {
         try
         {
            final MediaContainer container = controller.getMediaInfo();
            final TimeBase timebase = RateUtil.getRate(container);
            log.debug("initializing position field with timebase {}", timebase);

            long offset = 0;
            position = new PositionSlider(this, 0, timebase, offset, offset + timebase.toTicks(container.getStartTime().ticks));
            // Position events go to a SeekPositionListener that holds this toolbar.
            controller.addPositionListener(new SeekPositionListener(this));

            // When the player returns to INITIALIZED, the slider is set back to 0 on the EDT.
            controller.addStateListener((o, n) ->
            {
               if (n == PlayerState.INITIALIZED)
               {
                  SwingUtilities.invokeLater(() -> position.setPosition(0));
               }
            });
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
      }
      return position;
   }

   /**
    * Reads the position field directly, so getPosition must have run first, or this throws
    * NullPointerException.
    */
   public JTextField getTimecodeField()
   {
      if (timecodeField == null)
      {
         timecodeField = new JTextField();
         timecodeField.setFocusable(false);
         timecodeField.setHorizontalAlignment(JTextField.CENTER);
         timecodeField.setEditable(false);
         timecodeField.setBorder(BorderFactory.createEmptyBorder());
         timecodeField.setForeground(TEXT_COLOR_DIM);
         // The text is the media start time, as a Timecode in the slider's time base, formatted
         // with drop-frame if the controller uses it.
         timecodeField.setText(Timecode.of(position.getPosition(), position.getPosition().toTicks(controller.getMediaInfo().getStartTime().ticks)).format(controller.usesDropFrame()));
      }
      return timecodeField;
   }

}
