/*
 * Builds a player window around a PlaybackController. The constructor analyzes the controller's
 * media with a PlaybackChecker and adapts it to a MediaContainer. It then binds the controller's
 * actions and a close action to the root pane, and lays out a top bar of view controls, the
 * renderer in the center and a bottom bar of playback controls. Closing runs the overridden
 * dispose(), which releases the player controls and LUT listeners before the frame itself. The
 * window-closed listener then disposes the controller.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.core.feature.AppStore;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.PlaybackChecker;
import de.lanteno.mediatool.services.PlaybackResult;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.FocusRaisePanel;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.WindowUtils;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.plaf.dark.DarkGradientPainter;
import de.lanteno.ui.EdgeShadowBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerDialog extends JFrame {
	public static final String VIDEO_ENGINE = "videoPlayer.videoEngine";
	public static final String VIDEO_RENDERER = "videoPlayer.videoRenderer";
	public static final String AUDIO_RENDERER = "videoPlayer.audioRenderer";
	public static final String DEINTERLACER = "videoPlayer.deinterlacer";


	/**
	 * Package-private so DisposeOnCloseListener can read it.
	 */
	final PlaybackController context;
	private final MediaContainer metadata;
	private final PlaybackResult playback;
	private final AppStore settings;

	/**
	 * Package-private so CloseAction can log through it.
	 */
	Logger log = LoggerFactory.getLogger(PlayerDialog.class.getName());

	public PlayerDialog(Window owner, PlaybackController context, SwingApplication application,
			PlaybackChecker playbackChecker, AppStore settings) {
		// The title must be built before this.context is assigned, because super() comes first, so
		// it reads the parameter's reset() result directly.
		super(String.format(Resources.getText("PlayerDialog.Title"), context.reset().getName()));
		WindowUtils.setFullScreenable(this);
		WindowUtils.hidePopupsOnMove(this);
		this.context = context;
		this.settings = settings;

		// The analysis result later decides the volume button and whether a playback warning
		// button appears.
		this.playback = playbackChecker.analyze(context.reset());

		// Any failure to adapt to MediaContainer becomes an IllegalStateException, so no dialog is
		// built for media that cannot supply one.
		try {
			this.metadata = context.reset().adaptTo(MediaContainer.class);
		} catch (Exception ex) {
			throw new IllegalStateException("VideoDialog should only be opened for playable files with meta data");
		}
		// Registered before layout; on open it moves focus to the renderer.
		addWindowListener(new FocusOnOpenListener(this, context));
		// The controller's actions and a "CloseWindow" entry are bound with
		// WHEN_IN_FOCUSED_WINDOW, so their keys fire wherever focus sits in the frame.
		context.initActions(playback).bind(getRootPane(), JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put("CloseWindow", new CloseAction(this)).install();

		initLayout();

		// This replaces the (0, 200) location set by initLayout; without an owner, that location
		// stays.
		if (owner != null) {
			setLocationRelativeTo(owner);
		}
		// Applied after pack(), giving a DPI-scaled floor of 480x360.
		setMinimumSize(DpiScaler.scaledSize(480, 360));
	}

	public PlaybackController getContext() {
		return context;
	}

	private void initLayout() {
		setBackground(UIManager.getColor("control"));
		// Closing the window then calls the dispose() override below. That fires windowClosed, so
		// DisposeOnCloseListener disposes the controller.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new DisposeOnCloseListener(this));

		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		contentPane.add(createTopBar(), BorderLayout.PAGE_START);
		// The same renderer FocusOnOpenListener focuses; it also becomes the first focus target
		// via the policy below.
		Component view = (Component) context.getRenderer();
		contentPane.add(view, BorderLayout.CENTER);
		setFocusTraversalPolicy(new FirstComponentFocusPolicy(this, view));
		contentPane.add(createBottomBar(), BorderLayout.PAGE_END);

		pack();
		setLocation(0, 200);
	}

	private JComponent createTopBar() {
		// The "push" before the single column pushes the top bar's contents toward the right edge.
		JXPanel panel = new JXPanel(new MigLayout("insets 0, gap 0, fill", "push[]"));
		panel.setBackgroundPainter(new DarkGradientPainter());
		panel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ThemeConstants.SHADOW_STRONG));

		context.getPlayerActions();
		PlayerViewControls displayActions = context.getViewHelper();
		List<JComponent> components = new ArrayList<>();

		JComboBox sizeBox = displayActions.getSizeCombo(true);
		// FIRST and LAST mark the ends of the button group, so the three controls are styled as
		// one bar.
		StyleClasses.addStyleClasses(sizeBox, StyleClass.BUTTON_BAR, StyleClass.FIRST);
		components.add(sizeBox);

		JButton viewOptionsButton = displayActions.getViewOptionsButton();
		StyleClasses.addStyleClasses(viewOptionsButton, StyleClass.BUTTON_BAR);
		components.add(viewOptionsButton);

		JButton fullScreenButton = displayActions.getFullScreenButton();
		StyleClasses.addStyleClasses(fullScreenButton, StyleClass.BUTTON_BAR, StyleClass.LAST);
		components.add(fullScreenButton);

		panel.add(new FocusRaisePanel(1, components), "growx, wrap");

		// Dragging the top bar moves the window.
		ComponentUtils.attachWindowDragging(panel, this);
		return panel;
	}

	private JComponent createBottomBar() {
		MediaPlayerControls playerControls = context.getPlayerActions();

		// Every nested panel in the bottom bar uses this one color so the bar looks like a single
		// surface.
		Color bgColor = ThemeConstants.LEVEL_COLORS[2];

		// MigLayout insets run top, left, bottom, right: MEDIUM_GAP less 5 on top, ICON_GAP at the
		// sides, MEDIUM_GAP below, with 2 between rows.
		JPanel panel = new JPanel(new MigLayout("insets " + (LayoutConstants.MEDIUM_GAP - 5) + " " + LayoutConstants.ICON_GAP + " " + LayoutConstants.MEDIUM_GAP + " " + LayoutConstants.ICON_GAP + ", gapy 2", "[grow]"));
		panel.setBackground(bgColor);
		panel.setBorder(new EdgeShadowBorder(5, 0, true, true));

		// Three columns with only the middle one growing, so the play buttons sit between the left
		// and right groups.
		JXPanel controlsPanel = new JXPanel(new MigLayout("insets 0", "[][grow][]"));
		controlsPanel.setBackground(bgColor);

		//
		// group for counterbalancing other side
		//
		JXPanel leftPanel = new JXPanel(new MigLayout("insets 0, gapx 0"));
		leftPanel.setBackground(bgColor);
		leftPanel.add(playerControls.getLoopButton(), "gapleft 0");
		// The volume panel holds the mute button and the slider.
		leftPanel.add(playerControls.getVolumeSliderPanel(), "gapleft 5");
		leftPanel.add(playerControls.createVolumeButton(playback), "gapleft 5");
		// The "leftright" size group gives the left and right panels equal widths, which keeps the
		// center group at the true middle.
		controlsPanel.add(leftPanel, "sizegroup leftright");

		//
		// group for centered play buttons
		//
		JPanel centerPanel = new JPanel(new MigLayout("insets 0, gapx 0, aligny center"));
		centerPanel.setBackground(bgColor);
		// The "playctrl" size group makes all six play buttons the same size.
		centerPanel.add(playerControls.getSkipBackwardButton(), "sizegroup playctrl");
		centerPanel.add(playerControls.getStepBackwardButton(), "sizegroup playctrl");
		centerPanel.add(playerControls.getStopButton(), "gapleft 7, sizegroup playctrl");
		centerPanel.add(playerControls.getPlayButton(), "gapright 5, sizegroup playctrl");
		centerPanel.add(playerControls.getStepForwardButton(), "sizegroup playctrl");
		centerPanel.add(playerControls.getSkipForwardButton(), "sizegroup playctrl");
		controlsPanel.add(centerPanel, "alignx center");

		//
		// right group
		//
		JPanel rightPanel = new JPanel(new MigLayout("insets 0, gapx 0, alignx right, aligny center"));
		rightPanel.setBackground(bgColor);
		rightPanel.add(playerControls.getFrameMenuButton(true), "gapright 4");
		// The rate button is built from the container metadata adapted in the constructor.
		rightPanel.add(playerControls.createPlaybackRateButton(metadata));
		// The warning button is added only when the playback analysis reported issues.
		if (playback.hasIssues()) {
			rightPanel.add(playerControls.createPlaybackWarningButton(playback), "gapleft 5");
		}
		controlsPanel.add(rightPanel, "sizegroup leftright, alignx right");

		panel.add(controlsPanel, "growx, wrap");

		//
		// slider row
		//
		JPanel leadinTimePanel = new JXPanel(new MigLayout("insets 0", "[]6[grow]6[]"));
		leadinTimePanel.setBackground(bgColor);
		leadinTimePanel.add(playerControls.getPositionField(), "ax left");
		leadinTimePanel.add(playerControls.getTimelineBar(), "growx, growy, alignx center");
		leadinTimePanel.add(playerControls.getDurationField(), "ax right");
		panel.add(leadinTimePanel, "growx, wrap");

		ComponentUtils.attachWindowDragging(panel, this);
		return panel;
	}

	@Override
	public void dispose() {
		// Controls and LUT listeners are released before the frame. The controller itself is
		// disposed afterwards, when windowClosed reaches DisposeOnCloseListener.
		context.getPlayerActions().dispose();
		context.getViewHelper().removeLutListeners();
		super.dispose();
	}
}
