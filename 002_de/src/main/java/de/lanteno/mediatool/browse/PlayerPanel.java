/*
 * Swing panel that shows one media item's player area and drives that player's lifecycle from the
 * event dispatch thread. activate starts a PlayerBuilder, and deactivate hands the current
 * controller to a PlayerDisposer. Both workers report back through the active, creating and
 * playerReady flags and by calling rebuildUi. rebuildUi clears the panel and, depending on those
 * flags, shows a spinner, the full player controls, or a playback-not-supported notice. The
 * controls are wired into the owning view's action and input maps, including an Alt-key in/out
 * mode shared by the play and loop buttons.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;

import de.lanteno.base.StackTraces;
import de.lanteno.media.player.ListenerList;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions2.KeyBindings;
import de.lanteno.mediatool.actions2.PlayerController;
import de.lanteno.mediatool.actions2.PlayerToolbar;
import de.lanteno.mediatool.actions2.PositionSlider;
import de.lanteno.content.MediaType;
import de.lanteno.content.FsException;
import de.lanteno.swing.BusyIndicators;
import de.lanteno.swing.ButtonBar;
import de.lanteno.swing.EdtChecks;
import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.SpinnerStyle;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.plaf.dark.DarkGradientPainter;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXPanel;

class PlayerPanel extends JPanel {

  /**
   * True between activate and deactivate; PlayerBuilder reads it when it finishes to decide
   * whether to keep the player it built.
   */
  boolean active;
  /**
   * Set only by PlayerBuilder on success; rebuildUi builds controls only when this is set and
   * view.playerPanel is non-null.
   */
  boolean playerReady;
  /**
   * True while a PlayerBuilder runs; it stops activate from starting a second build and makes
   * rebuildUi show the busy indicator.
   */
  boolean creating;

  final AVMetaDataPanel view;

  PlayerPanel(AVMetaDataPanel view) {
    // Of the five row slots only the second grows; with advanced features that row holds the video
    // component.
    super(new MigLayout("insets 0, gap 0, wmin 545, fill", "", "[][grow][][][]"));
    this.view = view;
    setBackground(UIManager.getColor("nimbusBlueGrey"));
    setBorder(BorderFactory.createEmptyBorder());
    // All three flags are still false here, so this first build never shows player controls or the
    // spinner.
    rebuildUi();
  }

  public void activate(final ClassList classes) {

    EdtChecks.assertEdt();

    AVMetaDataPanel.LOG.debug("Activating player for {}, panel {}", view.mediaItem, System.identityHashCode(view));
    if (AVMetaDataPanel.LOG.isTraceEnabled()) {
      AVMetaDataPanel.LOG.trace("Call stack: " + StackTraces.stackTrace(1, 5));
    }

    // A second activate while already active does nothing, so each activation starts at most one
    // builder.
    if (active) {
      return;
    }

    active = true;

    // No builder is started without technical data or for unsupported items. The creating check
    // covers reactivation while an earlier builder is still running; that builder then sees active
    // as true again and keeps its player.
    if (view.technicalData != null && view.session.isSupported(view.mediaItem) && !creating) {

      creating = true;

      // The class list is passed on so the builder can enable those filters once the player
      // exists.
      PlayerBuilder builder = new PlayerBuilder(this, classes);
      builder.execute();
    }
  }

  public void deactivate() {

    EdtChecks.assertEdt();

    AVMetaDataPanel.LOG.debug("Deactivating player for {}, panel {}", view.mediaItem, System.identityHashCode(view));
    if (AVMetaDataPanel.LOG.isTraceEnabled()) {
      AVMetaDataPanel.LOG.trace("Call stack: " + StackTraces.stackTrace(1, 5));
    }

    if (!active) {
      AVMetaDataPanel.LOG.debug("Player already inactive for {}, panel {}", view.mediaItem, System.identityHashCode(view));
      return;
    }
    // Cleared before disposal, so a PlayerBuilder still running will dispose its result instead of
    // installing it.
    active = false;

    if (view.playerPanel != null) {
      AVMetaDataPanel.LOG.debug("Getting rid of player for {}, panel {}", view.mediaItem, System.identityHashCode(view));
      final PlayerController player = view.playerPanel;
      // Detached before the worker starts, so the rebuild triggered from the disposer's done() no
      // longer builds controls for this player.
      view.playerPanel = null;
      PlayerDisposer disposer = new PlayerDisposer(this, player);
      disposer.execute();
      view.playerPanel = null;
    } else {
      AVMetaDataPanel.LOG.debug("No player to dispose for {}, panel {}", view.mediaItem, System.identityHashCode(view));
      // With no disposer to call rebuildUi later, the UI is refreshed here directly.
      rebuildUi();
    }
  }

  /**
   * Show UI according to current playback state. Must be on EDT
   */
  final void rebuildUi() {

    EdtChecks.assertEdt();

    AVMetaDataPanel.LOG.debug("rebuilding representation canvas UI for {}, player active = {}", view.mediaItem, active);
    if (AVMetaDataPanel.LOG.isTraceEnabled()) {
      AVMetaDataPanel.LOG.trace("Call stack: " + StackTraces.stackTrace(1, 5));
    }

    // Every rebuild starts from an empty panel. If no branch below matches, for example a
    // supported item that is inactive with no player, the panel stays empty.
    removeAll();

    // creating takes precedence over an existing player, so a rebuild during construction shows
    // only the spinner.
    if (creating) {
      add(BusyIndicators.createProgressBar(SpinnerStyle.BARS), "center");
    } else if (view.playerPanel != null && playerReady) {
      AVMetaDataPanel.LOG.debug("Building player UI for {}", view.mediaItem);

      KeyBindings bindings = new KeyBindings();
      ActionMap actions = view.playerPanel.initStreams();
      PlayerToolbar toolbar = view.playerPanel.buildPipeline();

      MediaType type;
      try {
        type = view.mediaItem.getMediaType();

      } catch (IOException e) {
        // An unreadable type is rethrown as FsException, and a missing or non-audio/video type
        // fails the state checks, so no controls are built for such items.
        throw new FsException("Error determining content type for " + view.mediaItem, e);
      }
      Preconditions.checkState(type != null, "Content type could not be determined for " + view.mediaItem);
      Preconditions.checkState(type.isVideo() || type.isAudio(), "Invalid content type for " + view.mediaItem);

      // The zebra (Ctrl+Alt+E) and widescreen (Ctrl+Alt+W) shortcuts are bound to the toolbar's
      // primary and secondary controls only with advanced features.
      if (view.metaDataHelper.hasAdvancedFeatures()) {
        String zebra = "toggle-zebra";
        actions.put(zebra, toolbar.getPrimaryControl());
        bindings.put(KeyStroke.getKeyStroke("control alt E"), zebra);

        String wide = "toggle-widescreen";
        actions.put(wide, toolbar.getSecondaryControl());
        bindings.put(KeyStroke.getKeyStroke("control alt W"), wide);
      }
      // The previous view action map becomes the parent, so keys missing from the player's map
      // still resolve to the view's own actions.
      actions.setParent(view.getActionMap());
      view.setActionMap(actions);
      // Replaces the view's ancestor input map; installInOutMode adds its Alt bindings to this
      // same map and its action to the map set just above.
      view.setInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, bindings);

      // Top toolbar

      if (view.metaDataHelper.hasAdvancedFeatures()) {
        JXPanel panel = new JXPanel(new MigLayout("insets 0, gap 0, fill", "push[]"));
        panel.setBackgroundPainter(new DarkGradientPainter(true));
        panel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.SEPARATOR_COLOR));
        List<Component> comps = new ArrayList<Component>();

        JComboBox box = toolbar.getScaleCombo(true);
        StyleClasses.addStyleClasses(box, StyleClass.BUTTON_BAR, StyleClass.FIRST);
        box.addActionListener(view.focusAction);
        comps.add(box);

        JButton vob = toolbar.getViewOptionsButton(view.popupListener);
        StyleClasses.addStyleClasses(vob, StyleClass.BUTTON_BAR);
        comps.add(vob);

        JButton fsb = toolbar.getFullScreenButton();
        StyleClasses.addStyleClasses(fsb, StyleClass.BUTTON_BAR, StyleClass.LAST);
        comps.add(fsb);

        panel.add(new ButtonBar(1, comps), "growx, wrap");
        add(panel, "growx, wrap");
      }

      // Video component

      if (view.metaDataHelper.hasAdvancedFeatures()) {
        // A null renderer is treated as having no video, and a large audio icon fills the area
        // instead.
        Component rendererComponent = (Component) (view.playerPanel.getVideoRenderer());
        if (rendererComponent == null) {
          JLabel label = new JLabel(SwingResources.getIcon(IconName.AUDIO.onHoverStart(), Size.XXX_LARGE, ThemeConstants.BLACK_SOFT));
          label.setHorizontalAlignment(SwingConstants.CENTER);
          rendererComponent = label;
        }
        rendererComponent.addMouseListener(view.mouseHandler);
        // hmin 240 keeps the video area at least 240 pixels tall while it takes the panel's
        // growing row.
        add(rendererComponent, "grow, wrap, hmin 240");
      }

      // player panel

      Color panelBack = ThemeConstants.LEVEL_COLORS[2];

      // Holds the two control rows: buttons on the first, and position slider, zoom strip and
      // timecode on the second.
      JPanel layers = new JPanel(new MigLayout("insets 3 8 8 8, gapy 2", "[grow]"));
      layers.setBackground(panelBack);
      layers.setBorder(new DropShadowBorder(5, 1, true, true));
      add(layers, "growx, wrap");

      // 1st row

      JXPanel playerTitlePanel = new JXPanel(new MigLayout("insets 0", "[][grow][]"));
      playerTitlePanel.setBackground(panelBack);

      JXPanel bp = new JXPanel(new MigLayout("insets 0, gapx 0"));
      bp.setBackground(panelBack);
      bp.add(view.attachFocusAction(toolbar.getMarkerButton(view.playerPanel)), "gapleft 0");
      bp.add(view.attachFocusAction(toolbar.getInPointButton()), "gapleft 5");
      bp.add(view.attachFocusAction(toolbar.getOutPointButton()), "gapleft 0");
      bp.add(toolbar.getFrameMenuButton(view.playerPanel, view.metaDataHelper.hasAdvancedFeatures(), view.popupListener), "gapleft 5");
      // The left buttons, the right controls, the position slider and the timecode field share the
      // leftright size group, so the centre parts of both rows line up.
      playerTitlePanel.add(bp, "sizegroup leftright");

      JPanel pp = new JPanel(new MigLayout("insets 0, gapx 0, aligny center"));
      pp.setBackground(panelBack);

      // The same listener list feeds both the play in/out and loop buttons, so both receive each
      // Alt state change.
      ListenerList<Boolean> inOut = installInOutMode();

      pp.add(view.attachFocusAction(toolbar.getSkipBackwardButton()), "sizegroup playctrl");
      pp.add(view.attachFocusAction(toolbar.getStepBackButton()), "sizegroup playctrl");
      pp.add(view.attachFocusAction(toolbar.getPlayInOutButton(inOut)), "gapleft 7, sizegroup playctrl");
      pp.add(view.attachFocusAction(toolbar.getStopButton()), "gapright 5, sizegroup playctrl");
      pp.add(view.attachFocusAction(toolbar.getStepForwardButton()), "sizegroup playctrl");
      pp.add(view.attachFocusAction(toolbar.getSkipForwardButton()), "sizegroup playctrl");

      playerTitlePanel.add(pp, "alignx center");

      JPanel xp = new JPanel(new MigLayout("insets 0, gapx 0, alignx right, aligny center"));
      xp.setBackground(panelBack);

      xp.add(view.attachFocusAction(toolbar.getLoopButton(inOut)), "gapright 4");
      if (view.metaDataHelper.hasAdvancedFeatures()) {
        // The volume and playback-rate controls depend on separate feature checks, so either can
        // appear without the other.
        xp.add(toolbar.getVolumeButton(view.technicalData, view.popupListener));
      }
      if (view.metaDataHelper.hasExtraControls()) {
        xp.add(toolbar.getPlaybackRateButton(view.metaDataHelper, view.popupListener), "gapleft 5");
      }
      playerTitlePanel.add(xp, "sizegroup leftright, alignx right");
      layers.add(playerTitlePanel, "growx, wrap");

      // 2nd row

      JPanel playerTimePanel = new JXPanel(new MigLayout("insets 0", "[][grow][]"));
      playerTimePanel.setBackground(panelBack);

      PositionSlider posSlider = toolbar.getPosition();
      posSlider.addActionListener(view.focusAction);
      posSlider.setBackground(panelBack);
      playerTimePanel.add(posSlider, "sizegroup leftright, alignx left");

      JComponent zoomPanel = toolbar.getZoomPanel();
      zoomPanel.addMouseListener(view.mouseHandler);
      playerTimePanel.add(zoomPanel, "growx, growy, alignx center");

      JTextField timeField = toolbar.getTimecodeField();
      timeField.setBackground(panelBack);
      playerTimePanel.add(timeField, "sizegroup leftright, alignx right");

      layers.add(playerTimePanel, "growx, wrap");

    } else if (!view.session.isSupported(view.mediaItem)) {
      // Half-height glue above and below the icon and text centres them vertically.
      add(Box.createGlue(), "h 50%, grow, push, wrap");

      try {
        // The icon is looked up by the media type's name; if the type can't be read, the icon is
        // left out and only the text is shown.
        add(new JLabel(SwingResources.getIcon(view.mediaItem.getMediaType().getName().toString(), Size.XXX_LARGE, ThemeConstants.BLACK_SOFT)), "center, wrap");

      } catch (IOException e) {
        e.printStackTrace();
      }

      // HTML lets the text carry the view's inactive colour as a hex value and wrap the message in
      // escaped angle brackets.
      JLabel label = new JLabel(
        "<html><h3><font color=\"#" + view.inactiveTextColorHex + "\">&lt;" +
          Resources.getString("AVMetaDataPanel.Overview.Labels.PlaybackNotSupported") +
          "&gt;</font></h3></html>");

      label.setHorizontalAlignment(SwingConstants.CENTER);
      label.setVerticalAlignment(SwingConstants.CENTER);
      label.setEnabled(false);
      add(label, "growx, wrap");
      add(Box.createGlue(), "h 50%, grow, push, wrap");
    }
    revalidate();
  }

  private ListenerList<Boolean> installInOutMode() {

    // Alt press (with the Alt modifier) and Alt release (no modifiers) map to one action name;
    // InOutModeAction reads the event's modifiers to tell them apart.
    view.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, InputEvent.ALT_DOWN_MASK, false), "set-in-out-mode");
    view.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, 0, true), "set-in-out-mode");

    ListenerList<Boolean> ret = new ListenerList<Boolean>();
    // Put into the map that rebuildUi has just installed, so the Alt bindings resolve to this
    // action.
    view.getActionMap().put("set-in-out-mode", new InOutModeAction(this, ret));
    return ret;
  }
}
