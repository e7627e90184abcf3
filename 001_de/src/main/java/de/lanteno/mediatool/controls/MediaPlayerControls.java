/*
 * Builds the Swing controls of a media player, such as transport buttons, timecode fields, volume,
 * track, rate and frame menus, and a decode-resolution box, all driven by one PlaybackController.
 * Each control is created lazily on its first request and cached in a field, so later calls return
 * the same component and ignore new arguments. Controls stay in sync with the player through
 * listeners registered on it; most of these are collected in subscriptions, which dispose()
 * removes again. Menu buttons use PopupCustomizer callbacks that clear and rebuild their menu when
 * invoked, so their entries reflect the player state at that time. A separate Boolean flag, set
 * through setPlaying and broadcast through stateListeners, switches the play button between its
 * normal and in/out icon.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.ActionMap2;
import de.lanteno.swing2.DefaultSelection;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.ListenerList;
import de.lanteno.listeners.ListenerGroup;
import de.lanteno.content.MediaType;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.StartTimes;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.components.transcode.LimitMode;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.media.player.PlayerState;
import de.lanteno.mediatool.PlayerLauncher;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.ActionMenus;
import de.lanteno.mediatool.filter.PlaybackSettings;
import de.lanteno.mediatool.browser.actions.OutputMode;
import de.lanteno.mediatool.dialogs.CreateMarkerAction;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.mediatool.services.AddonFeature;
import de.lanteno.mediatool.services.PlaybackResult;
import de.lanteno.mediatool.stills.ExportSelectionStills;
import de.lanteno.mediatool.transcoding.TranscodingMenuBuilder;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.DebouncedRunner;
import de.lanteno.swing.LocalizedMenuItem;
import de.lanteno.swing.MenuFactory;
import de.lanteno.swing.PopupButton;
import de.lanteno.swing.PopupCustomizer;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.Size;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.IconName;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.plaf.dark.DarkMenuItemUI;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds media controls for a player host app.
 */
public class MediaPlayerControls {
	
	final static Logger						log					= LoggerFactory.getLogger(MediaPlayerControls.class.getName());
	
	private static final boolean			enabled				= true;
	
	/**
	 * Zero vertical insets with the dark menu items' left and right margins, so that a panel
	 * embedded in a popup, such as the volume slider, lines up horizontally with the menu entries.
	 */
	public static final Insets				menuInsets			= new Insets(0, DarkMenuItemUI.defaultMargins.left, 0, DarkMenuItemUI.defaultMargins.right);
	
	
	/**
	 * Shorthand for a REGULAR-size icon.
	 */
	private static Icon loadIcon(IconName icon) {
		return loadIcon(icon, Size.REGULAR);
	}
	
	
	/**
	 * Resolves the icon name's onHoverStart() form through SwingResources at the given size,
	 * tinted LIGHT_GRAY.
	 */
	private static Icon loadIcon(IconName icon, Size size) {
		return SwingResources.getIcon(icon.onHoverStart(), size, ThemeConstants.LIGHT_GRAY);
	}
	
	private JComponent											component;
	private int													pendingIndex;
	/**
	 * Listeners registered on the player by this instance, kept so dispose() can hand each back to
	 * player.removeListener.
	 */
	private final List<ChangeListener2<?>>						subscriptions				= new ArrayList<ChangeListener2<?>>();
	final PlaybackController									player;
	/**
	 * Track id last chosen in the track menu, or -1 while none was chosen; the stop button and
	 * selectAudioTrack use it to reapply that track.
	 */
	private int													audioStreamIndex			= -1;
	
	private JButton												playButton;
	private JButton												stopButton;
	private JButton												markerButton;
	private JButton												inPointButton;
	private JButton												outPointButton;
	private JButton												clearButton;
	private PopupButton											frameMenuButton;
	private JButton												stepBackwardButton;
	private JButton												stepForwardButton;
	private JButton												skipForwardButton;
	private JButton												skipBackwardButton;
	private JToggleButton										loopButton;
	private PopupButton											playbackRateButton;
	TimeCodePanel												positionField;
	TimecodeLabel												readOnlyPositionField;
	private TimecodeLabel										durationField;
	private PopupButton											volumeButton;
	private Component											volumeSliderPanel;
	private JComboBox<DecodeResolution>								decodeResolutionBox;
	private TimelineSlider										timelineBar;
	private FullScreenControls									fullScreenControls;
	final PlayerLauncher										host;
	final SwingApplication										actionFactory;
	private PlayerActionFactory									controlActions;
	private final PlaybackSettings								settingsStore;
	private final boolean										swingEnabled;
	private final PresetManager									layoutStore;
	protected final AppStore									dataSource;
	private final CustomConfigLoader							mediaConfig;
	protected final LutManager									renderer;
	protected final LutMenuFactory								settings;
	@Nullable private final LutController						pickerCallback;
	
	private ListenerGroup								binding;
	/**
	 * Observers of the Boolean flag changed by setPlaying; the play button registers here and
	 * reads the flag as in/out mode.
	 */
	private ListenerList<Boolean>								stateListeners				= new ListenerList<>();
	private boolean												playing						= false;
	private Action												playAction;
	private Action												cloneAction;
	private Action												saveAction;
	
	
	/**
	 * Only stores collaborators and builds the action objects; no component is created until a
	 * getter asks for it.
	 */
	MediaPlayerControls(PlaybackController player, SwingApplication actionFactory, PlayerLauncher host, PresetManager layoutStore, AppStore dataSource, CustomConfigLoader mediaConfig,
		PlaybackSettings settingsStore, boolean swingEnabled, LutManager renderer, LutMenuFactory settings, @Nullable LutController lutController) {
		this.player = player;
		this.actionFactory = actionFactory;
		this.host = host;
		this.layoutStore = layoutStore;
		this.dataSource = dataSource;
		this.mediaConfig = mediaConfig;
		this.renderer = renderer;
		this.settings = settings;
		this.pickerCallback = lutController;
		this.controlActions = new PlayerActionFactory(actionFactory, player, settingsStore);
		this.settingsStore = settingsStore;
		this.swingEnabled = false;
		playAction = new ShowControlsAction(this);
		cloneAction = new HideControlsAction(this);
		saveAction = new ToggleOverlayAction(this);
	}
	
	
	/**
	 * The timeline slider is disposed only if it was ever created; then every tracked player
	 * listener is removed and the list emptied, so a repeated call removes nothing twice.
	 */
	public void dispose() {
		if ( timelineBar != null ) {
			timelineBar.dispose();
		}
		subscriptions.forEach(player::removeListener);
		subscriptions.clear();
	}
	
	
	/**
	 * Fires only on a real change, so a repeated call with the same value notifies nobody.
	 */
	final void setPlaying(boolean playing) {
		if ( playing != this.playing ) {
			// Listeners run before the field is updated, so during the callback this.playing still
			// holds the old value; they get both values as arguments.
			stateListeners.fireChanged(this.playing, playing);
			this.playing = playing;
		}
	}
	
	
	public Action getPlayAction() {
		return playAction;
	}
	
	
	public Action getCloneAction() {
		return cloneAction;
	}
	
	
	public Action getSaveAction() {
		return saveAction;
	}
	
	
	final void resetPosition() {
		if ( positionField != null ) {
			positionField.setTime(0);
		}
	}
	
	
	public PlayerActionFactory getControlActions() {
		return controlActions;
	}
	
	
	/**
	 * Created once with focus disabled, so clicking the timeline does not pull keyboard focus off
	 * the player.
	 */
	public TimelineSlider getTimelineBar() {
		if ( timelineBar == null ) {
			timelineBar = new TimelineSlider(player, actionFactory);
			timelineBar.setFocusable(false);
		}
		return timelineBar;
	}
	
	
	public JButton createPlaybackRateButton(MediaContainer mediaContainer) {
		return createPlaybackRateButton(mediaContainer, null);
	}
	
	
	/**
	 * The first call fixes the media container and menu listener inside the customizer; later
	 * calls return the cached button and ignore both arguments.
	 */
	public JButton createPlaybackRateButton(MediaContainer mediaContainer, PopupMenuListener menuListener) {
		if ( playbackRateButton == null ) {
			PopupCustomizer menuCustomizer = menu -> {
				// Clearing first lets the customizer rebuild the menu each time it runs without
				// duplicating entries; the optional popup listener is added again on each run.
				menu.removeAll();
				if ( menuListener != null ) {
					menu.addPopupMenuListener(menuListener);
				}
				
				// Needs a main video stream in the container when the menu is built; its rate is
				// paired with each fixed rate choice below.
				float videoFrameRate = mediaContainer.getMainVideoStream().getFrameRate().floatValue();
				Float[] frameRates = new Float[] { 23.976f, 24f, 25f, 29.97f, 50f, 59.94f };
				Float[] slowRates = new Float[] { 0.5f, 0.25f, 0.1f };
				Float[] fastRates = new Float[] { 1.5f, 2f, 4f };
				
				menu.add(new JCheckBoxMenuItem(controlActions.seekAction()));
				menu.addSeparator();
				Action[] slowRateActions = Arrays.stream(slowRates).map(rate -> controlActions.seekActionAt(rate)).toArray(Action[]::new);
				MenuFactory.addCheckBoxActionGroup(menu, Resources.getText("Player.Actions.PlaybackRate.Groups.Slow"), slowRateActions);
				Action[] fastRateActions = Arrays.stream(fastRates).map(rate -> controlActions.seekActionAt(rate)).toArray(Action[]::new);
				MenuFactory.addCheckBoxActionGroup(menu, Resources.getText("Player.Actions.PlaybackRate.Groups.Fast"), fastRateActions);
				// The fixed frame-rate entries come from seekActionBetween, which receives both
				// the chosen rate and the video's own rate, unlike the slow and fast groups, which
				// use seekActionAt with a plain multiplier.
				Action[] frameRateActions = Arrays.stream(frameRates).map(rate -> controlActions.seekActionBetween(rate, videoFrameRate)).toArray(Action[]::new);
				MenuFactory.addCheckBoxActionGroup(menu, true, Resources.getText("Player.Actions.PlaybackRate.Groups.FrameRate"), frameRateActions);
			};
			playbackRateButton = new PopupButton(player.getRateLabel(), true, menuCustomizer);
			playbackRateButton.getComponent().setFocusable(false);
			// Keeps the button text equal to the player's rate label whenever the rate changes;
			// the instanceof check guards the cast on the popup button's component.
			subscriptions.add(player.addRateListener((oldVal, newVal) -> {
				if ( playbackRateButton.getComponent() instanceof JButton ) {
					((JButton)playbackRateButton.getComponent()).setText(player.getRateLabel());
				}
			}));
		}
		return (JButton)playbackRateButton.getComponent();
	}
	
	
	public FullScreenControls getFullScreenControls() {
		// A new instance is built when none exists or the old one is no longer displayable, for
		// example after its window was disposed.
		if ( fullScreenControls == null || !fullScreenControls.isDisplayable() ) {
			log.debug("Creating full screen controls");
			Component pv = (Component)player.getRenderer();
			Window w;
			if ( pv != null ) {
				w = SwingUtilities.getWindowAncestor(pv);
			} else {
				w = null;
				log.warn("Couldn't get component from player to get its associated window");
			}
			// The full-screen view gets its own MediaPlayerControls over the same player, because
			// a Swing component can sit in only one container; the owner window is null if the
			// player has no renderer component.
			fullScreenControls = new FullScreenControls(w,
				new MediaPlayerControls(player, actionFactory, host, layoutStore, dataSource, mediaConfig, settingsStore, false, renderer, settings, pickerCallback),
				new PlayerViewControls((Component)player.getRenderer(), pickerCallback, actionFactory, dataSource, renderer, settings, player.reset()));
		}
		return fullScreenControls;
	}
	
	
	/** @return the play button with icons of regular size */
	public JButton getPlayButton() {
		return createPlayButton(Size.REGULAR);
	}
	
	
	/**
	 * Creates the play/pause {@link JButton} with icons of chosen {@link Size} on the first call.
	 * Later calls return the same button.
	 * 
	 * @param size {@link Size}
	 * @return always the same button
	 */
	public JButton createPlayButton(Size size) {
		if ( playButton == null ) {
			playButton = new JButton();
			StyleClasses.addStyleClasses(playButton, StyleClass.NAKED, StyleClass.EMPHASIZED);
			playButton.addActionListener(controlActions.playbackActionGroup());
			playButton.setFocusable(swingEnabled);

			// Player state may change off the event thread, so the icon update is posted with
			// invokeLater; the in/out flag is read from the button's client property, defaulting
			// to false when it was never set.
			ChangeListener2<PlayerState> stateListener = (old, state) -> {
				SwingUtilities.invokeLater(() -> {
					Object object = playButton.getClientProperty("inOutMode");
					updatePlayButton(size, state, object instanceof Boolean ? (Boolean)object : false);
				});
			};
			subscriptions.add(player.addStateListener(stateListener));
			// Calls the listener once with the current state so the icon and tooltip are right
			// before the first state change.
			stateListener.changed(null, player.getState());
			
			// Stores the flag on the button so later state-driven updates keep showing the in/out
			// icon while the flag is true.
			stateListeners.addListener((ChangeListener2<Boolean>)(old, isInOutFrameMode) -> {
				playButton.putClientProperty("inOutMode", isInOutFrameMode);
				updatePlayButton(size, player.getState(), isInOutFrameMode);
			});
		}
		return playButton;
	}
	
	
	/**
	 * In in/out mode the icon ignores player state; otherwise READY shows play and PLAYING shows
	 * pause, and every other state leaves icon and tooltip as they were.
	 */
	private void updatePlayButton(Size size, PlayerState state, boolean isInOutFrameMode) {
		if ( playButton != null ) {
			if (isInOutFrameMode) {
				playButton.setIcon(loadIcon(IconName.PLAY_IN_OUT, size));
				playButton.setToolTipText(Resources.getText("Player.Buttons.PlayInOut.Tooltip"));
			} else {
				switch ( state ) {
					case READY:
						playButton.setIcon(loadIcon(IconName.PLAY, size));
						playButton.setToolTipText(Resources.getText("Player.Buttons.Play.Tooltip"));
						// getPositionField creates the timecode panel if it does not exist yet, so
						// reaching READY can build it as a side effect.
						getPositionField().repaint();
						break;
					case PLAYING:
						playButton.setIcon(loadIcon(IconName.PAUSE, size));
						playButton.setToolTipText(Resources.getText("Player.Buttons.Pause.Tooltip"));
						break;
					default:
						break;
				}
			}
		}
	}
	
	
	public JToggleButton getLoopButton() {
		if ( loopButton == null ) {
			loopButton = new JToggleButton(controlActions.loopPlaybackActionGroup());
			loopButton.setIcon(loadIcon(IconName.LOOP));
			StyleClasses.addStyleClasses(loopButton, StyleClass.NAKED);
			loopButton.setToolTipText(Resources.getText("Player.Buttons.Loop.Tooltip"));
			loopButton.setFocusable(false);
			loopButton.setSelected(settingsStore.isLoop());
			// Reflects later loop-setting changes on the button; ListenerGroup.addChangeListener
			// returns the group to keep in binding.
			binding = ListenerGroup.addChangeListener(binding, settingsStore.loopProperty(), (o, old, val) -> {
				loopButton.setSelected(val);
			});
		}
		return loopButton;
	}
	
	
	public JButton getStopButton() {
		if ( stopButton == null ) {
			stopButton = new JButton(loadIcon(IconName.STOP));
			StyleClasses.addStyleClasses(stopButton, StyleClass.NAKED);
			stopButton.setToolTipText(Resources.getText("Player.Buttons.Stop.Tooltip"));
			stopButton.setFocusable(false);
			// Focus moves to the video renderer before stopping, so keyboard shortcuts keep
			// reaching the player.
			stopButton.addActionListener(event -> {
				if ( player.hasVideo() ) {
					((Component)player.getRenderer()).requestFocusInWindow();
				}
				player.stop();
				// With no track chosen through the track menu the player keeps its own audio
				// selection after stopping.
				if ( audioStreamIndex == -1 ) {
					return;
				}
				// Looks up the chosen track id among the container's audio streams and reapplies
				// the first match; if none matches, nothing changes.
				for ( AudioStream strm : player.getMediaFormat().getAudioStreams() ) {
					if ( strm.getTrackId() == audioStreamIndex ) {
						player.setAudioStream(strm);
						return;
					}
				}
			});
		}
		return stopButton;
	}
	
	
	public JButton getInPointButton() {
		if ( inPointButton == null ) {
			inPointButton = new JButton(controlActions.setInPointAction());
			StyleClasses.addStyleClasses(inPointButton, StyleClass.NAKED);
			inPointButton.setIcon(loadIcon(IconName.TIMELINE_IN_POINT));
			inPointButton.setFocusable(false);
		}
		return inPointButton;
	}
	
	
	public JButton getOutPointButton() {
		if ( outPointButton == null ) {
			outPointButton = new JButton(controlActions.setOutPointAction());
			StyleClasses.addStyleClasses(outPointButton, StyleClass.NAKED);
			outPointButton.setIcon(loadIcon(IconName.TIMELINE_OUT_POINT));
			outPointButton.setFocusable(false);
		}
		return outPointButton;
	}
	
	
	public JButton getMarkerButton() {
		if ( markerButton == null ) {
			markerButton = new JButton(controlActions.toggleMarkerAction());
			StyleClasses.addStyleClasses(markerButton, StyleClass.NAKED);
			Icon plusIcon = loadIcon(IconName.MARKER_PLUS);
			Icon minusIcon = loadIcon(IconName.MARKER_MINUS);
			// A minus icon while the player has a current marker at the position, a plus icon
			// otherwise; the listener below keeps this current.
			markerButton.setIcon(player.hasCurrentMarker() ? minusIcon : plusIcon);
			markerButton.setFocusable(false);
			
			ChangeListener2<Marker> cl = (oldVal, val) -> {
				markerButton.setIcon(player.hasCurrentMarker() ? minusIcon : plusIcon);
			};
			subscriptions.add(player.addCurrentMarkerListener(cl));
		}
		return markerButton;
	}
	
	
	public JButton clearInOutPointButton(PlaybackController player) {
		if ( clearButton == null ) {
			clearButton = new JButton(controlActions.clearInOutPointAction());
			StyleClasses.addStyleClasses(clearButton, StyleClass.NAKED);
			clearButton.setIcon(loadIcon(IconName.X));
			clearButton.setFocusable(false);
			// One listener serves both in and out point changes; the button is enabled on the
			// event thread while at least one of the two points is set.
			ChangeListener2<TimeValue> timeListener = (old, val) -> {
				SwingUtilities.invokeLater(() -> {
					clearButton.setEnabled(player.getInPoint() != null || player.getOutPoint() != null);
				});
			};
			// The same listener object is added to two player lists but tracked once in
			// subscriptions.
			player.addInPointListener(timeListener);
			player.addOutPointListener(timeListener);
			subscriptions.add(timeListener);
		}
		return clearButton;
	}
	
	
	public JButton getFrameMenuButton(boolean includeExport) {
		return getFrameMenuButton(includeExport, null);
	}
	
	
	public JButton getFrameMenuButton(boolean includeExport, PopupMenuListener menuListener) {
		if ( frameMenuButton == null ) {
			// includeExport adds still-frame, poster-frame, marker-from-selection and, when the
			// add-on feature is enabled, image-sequence entries; the marker, selection, subclip
			// and convert entries appear in both cases.
			PopupCustomizer menuCustomizer = menu -> {
				menu.removeAll();
				if ( menuListener != null ) {
					menu.addPopupMenuListener(menuListener);
				}
				
				if ( includeExport ) {
					menu.add(new LocalizedMenuItem("PlayerExportStillFrame", controlActions.exportStillFrameAction()));
					menu.add(new LocalizedMenuItem("PlayerSetPosterFrame", controlActions.setPosterFrameAction()));
					menu.addSeparator();
				}
				MenuFactory.addActionGroup(menu,Resources.getText("Player.Actions.Markers"),
					controlActions.markerAction(),
					controlActions.deleteAllMarkersAction(),
					controlActions.exportMarkersAsStillsAction());
				MenuFactory.addActionGroup(menu, true, Resources.getText("Player.Actions.Selections"), controlActions.clearInOutPointAction());
				MenuFactory.addItem(menu, createSubclipAction());
				if ( includeExport ) {
					MenuFactory.addItem(menu, createMarkerAction());
					if ( dataSource.isEnabled(AddonFeature.EXPORT_IMAGE_SEQUENCE) ) {
						MenuFactory.addItem(menu, actionFactory.getActionInstance(ExportSelectionStills.class, Resources.getText("Player.Actions.ExportImageSequence"), player.reset()));
					}
				}
				// The convert submenu limits conversion to the range between in and out point and
				// is owned by the window that holds this button.
				JMenu convertSubMenu = createConvertMenu(Resources.getText("Player.Actions.ConvertSelection"), SwingUtilities.getWindowAncestor(frameMenuButton.getComponent()), LimitMode.IN2OUT);
				convertSubMenu.setEnabled(player.hasInOutPoints());
				// Keeps the submenu enabled only while both in and out points exist; each rebuild
				// registers a new listener on the player and tracks it in subscriptions.
				ChangeListener2<TimeValue> cl = (oldVal, val) -> {
					convertSubMenu.setEnabled(player.hasInOutPoints());
				};
				player.addInPointListener(cl);
				player.addOutPointListener(cl);
				subscriptions.add(cl);
				MenuFactory.addItem(menu, convertSubMenu);
			};
			frameMenuButton = new PopupButton(loadIcon(IconName.FRAME), true, menuCustomizer);
			frameMenuButton.getComponent().setFocusable(false);
		}
		return (JButton)frameMenuButton.getComponent();
	}
	
	
	public JButton getStepBackwardButton() {
		if ( stepBackwardButton == null ) {
			stepBackwardButton = new JButton(controlActions.stepBackwardAction());
			stepBackwardButton.setIcon(loadIcon(IconName.STEP_BACKWARD));
			StyleClasses.addStyleClasses(stepBackwardButton, StyleClass.NAKED);
			stepBackwardButton.setFocusable(false);
		}
		return stepBackwardButton;
	}
	
	
	public JButton getStepForwardButton() {
		if ( stepForwardButton == null ) {
			stepForwardButton = new JButton(controlActions.stepForwardAction());
			stepForwardButton.setIcon(loadIcon(IconName.STEP_FORWARD));
			StyleClasses.addStyleClasses(stepForwardButton, StyleClass.NAKED);
			stepForwardButton.setFocusable(false);
		}
		return stepForwardButton;
	}
	
	
	public JButton getSkipForwardButton() {
		if ( skipForwardButton == null ) {
			skipForwardButton = new JButton(controlActions.nextKnownPointAction());
			skipForwardButton.setIcon(loadIcon(IconName.SKIP_FORWARD));
			StyleClasses.addStyleClasses(skipForwardButton, StyleClass.NAKED);
			skipForwardButton.setFocusable(false);
		}
		return skipForwardButton;
	}
	
	
	public JButton getSkipBackwardButton() {
		if ( skipBackwardButton == null ) {
			skipBackwardButton = new JButton(controlActions.previousKnownPointAction());
			skipBackwardButton.setIcon(loadIcon(IconName.SKIP_BACKWARD));
			StyleClasses.addStyleClasses(skipBackwardButton, StyleClass.NAKED);
			skipBackwardButton.setFocusable(false);
		}
		return skipBackwardButton;
	}
	
	
	public Component getVolumeSliderPanel() {
		return createVolumeSliderPanel(ThemeConstants.ZERO_INSETS);
	}
	
	
	public Component createVolumeSliderPanel(Insets insets) {
		JPanel panel = new JPanel();
		// Feeds the four insets into the MigLayout constraint in top, left, bottom, right order,
		// with no gap between cells and vertically centred content.
		panel.setLayout(new MigLayout("gap 0, ay center, insets "+insets.top+" "+insets.left+" "+insets.bottom+" "+insets.right+""));
		panel.setOpaque(false);
		
		int min = 0;
		int max = 20;
		// The slider works in 21 steps from 0 to 20; a player volume of 0.5 maps to step 10.
		JSlider slider = new JSlider(min, max, (int)(player.getVolume()*max));
		slider.setMinorTickSpacing(1);
		slider.setSnapToTicks(true);
		slider.addChangeListener(event -> {
			int value = slider.getValue();
			// Converts a step back to a volume fraction, e.g. step 7 gives 7 / 20 = 0.35.
			player.setVolume(value/(float)max);
		});
		slider.setFocusable(false);
		
		JButton button = new JButton(loadIcon(IconName.AUDIO_OFF));
		StyleClasses.addStyleClasses(button, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
		// The mute button runs the player's registered PlayerToggleMute action instead of setting
		// the volume itself.
		button.addActionListener(event -> {
			player.getActionRegistration().getAction("PlayerToggleMute").actionPerformed(event);
		});
		// Moves the slider when the volume changes elsewhere; setting the same step again does not
		// change the slider's value.
		player.addVolumeListener((oldVal, val) -> slider.setValue((int)(val*max)));
		button.setFocusable(false);
		panel.add(button, "gapright 2");
		panel.add(slider, "growx");
		
		JButton button2 = new JButton(loadIcon(IconName.AUDIO_HIGH));
		StyleClasses.addStyleClasses(button2, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
		// Jumps to the top step, which through the slider listener sets the volume to 1.0.
		button2.addActionListener(event -> {
			slider.setValue(max);
		});
		button2.setFocusable(false);
		panel.add(button2, "gapleft 7");
		
		return panel;
	}
	
	
	/**
	 * @return the decode resolution box, or {@code null} if the player has no video
	 */
	public JComboBox getDecodeResolutionBox(boolean enableQualityModes) {
		// Built only once and only for a player with video; for audio-only media the method
		// returns null.
		if ( player.hasVideo() && decodeResolutionBox == null ) {
			VideoCodec videoCodec = player.getVideoStream().getCodec();
			SelectableListModel<DecodeResolution> listModel = new SelectableListModel<>(player.getSupportedModes());
			decodeResolutionBox = new JComboBox<>(listModel);
			// The selected item gets " Resolution" appended, and every label is padded on the
			// right to 16 characters so the box does not change width with the selection.
			ComboBoxSupport.setLabelFunction(decodeResolutionBox, item -> {
				String arg0 = Resources.getText("Player.DecodeResolution."+item.name());
				if ( decodeResolutionBox.getSelectedItem() == item ) {
					arg0 += " Resolution";
				}
				return String.format("%1$-16s",arg0);
			});
			StyleClasses.addStyleClasses(decodeResolutionBox, StyleClass.BUTTON_BAR);
			decodeResolutionBox.setMaximumRowCount(10);
			decodeResolutionBox.setSelectedItem(player.getMode());
			// When the player's mode changes, the new mode is stored in the settings under the
			// codec's string form and the box follows; setting the item that is already selected
			// fires no item event, so this does not call setMode again.
			subscriptions.add(player.addModeListener((oldVal, val) -> {
				settingsStore.decodeResolutions().put(videoCodec.toString(), val);
				decodeResolutionBox.setSelectedItem(val);
			}));
			// A selection change produces DESELECTED for the old item and SELECTED for the new
			// one; only the latter is passed on to the player.
			decodeResolutionBox.addItemListener(event -> {
				if ( event.getStateChange() == ItemEvent.SELECTED ) {
					DecodeResolution level = (DecodeResolution)event.getItem();
					player.setMode(level);
				}
			});
		}
		return decodeResolutionBox;
	}
	
	
	private Action createSubclipAction() {
		return createClipAction("subclip", Resources.getText("Player.Actions.CreateSubclip"));
	}
	
	
	private Action createMarkerAction() {
		return createClipAction("default", Resources.getText("Player.Actions.CreateMarkerFromSelection"));
	}
	
	
	/**
	 * The builder gets a timestamp only when an in point exists, and a duration only when an out
	 * point exists as well; the action receives the position field's time base and the media
	 * duration converted into it.
	 */
	private Action createClipAction(String type, String label) {
		MarkerBuilder mb = new MarkerBuilder();
		mb.setType(type);
		TimeValue inTime = player.getInPoint();
		if ( inTime != null ) {
			mb.setTimestamp(inTime);
			TimeValue outTime = player.getOutPoint();
			if ( outTime != null ) {
				// The duration is out minus in plus the field offset. With in at 10 s and out at
				// 12 s, variable-rate video gives 2 s, and fixed-rate video 2 s plus one frame (the
				// out point is the subclip's last frame).
				mb.setDuration(outTime.minus(inTime).plus(getFieldOffset()));
			}
		}
		// Uses the position field's time base, so calling this creates that field if it is
		// missing.
		TimeBase timeBase = getPositionField().getTimeCode();
		long duration = timeBase.convert(RationalTime.of(player.getMediaFormat().getDuration()));
		CreateMarkerAction action = actionFactory.getActionInstance(CreateMarkerAction.class, label, mb, player.reset(),
			timeBase, true, duration);
		return new DelegatingAction(this, action);
	}
	
	
	/**
	 * One frame for fixed-frame-rate video, otherwise
	 * zero; as the player's media offset, so a subclip made here is found again.
	 */
	private TimeValue getFieldOffset() {
		VideoStream video = player.getVideoStream();
		// A missing video stream counts as not fixed-rate, so audio-only media gets a zero offset.
		boolean fixedFrameRate = video != null && video.isFixedFrameRate();
		return fixedFrameRate ? player.getMediaOffset() : TimeValue.ZERO;
	}
	
	
	/**
	 * @return never null
	 */
	public JMenu createConvertMenu(String text, Window window, LimitMode limitMode) {
		JMenu menu2 = new JMenu(text);
		ActionMenus.addEntriesToMenu(createConvertItem(window, limitMode), menu2);
		return menu2;
	}
	
	
	/**
	 * Builds the transcoding actions for the player's current item, passing three callbacks: one
	 * supplying the selection, one filtering the source item, and one preparing it before
	 * conversion.
	 */
	public ActionMap2 createConvertItem(Window window, LimitMode limitMode) {
		ActionMap2 convertActions;
		convertActions = TranscodingMenuBuilder.buildMenuWithMode(actionFactory, layoutStore, window,
			() -> new DefaultSelection<>(SourceItem.of(player.reset())),
			sourceItem -> {
				// With video, the item must contain video; with audio only, it must contain audio;
				// a player with neither accepts any item.
				return (!player.hasVideo() || sourceItem.getMediaTypes().contains(MediaType.VIDEO))
					&& (!player.hasAudio() || player.hasVideo() || sourceItem.getMediaTypes().contains(MediaType.AUDIO));
			},
			sourceItem -> {
				// The chosen preset cuts the item's time range according to limitMode, e.g. IN2OUT
				// for the selection.
				sourceItem.limitMode().set(limitMode);
			},
			"ConvertItem", null, OutputMode.CONVERT);
		return convertActions;
	}
	
	
	public AbstractButton createVolumeButton(PlaybackResult result) {
		return createVolumeButton(result, null);
	}
	
	
	public AbstractButton createVolumeButton(PlaybackResult result, PopupMenuListener menuListener) {
		if ( volumeButton == null ){
			// The slider panel is added to the popup each time the menu is built, but created only
			// on the first build; the track list is appended only when the result reports playable
			// audio.
			PopupCustomizer menuCustomizer = menu -> {
				menu.removeAll();
				if ( menuListener != null ) {
					menu.addPopupMenuListener(menuListener);
				}
				menu.add(MenuFactory.createHeader(Resources.getText("Player.Actions.Audio.Volume")));
				if ( volumeSliderPanel == null ) {
					volumeSliderPanel = createVolumeSliderPanel(menuInsets);
				}
				menu.add(volumeSliderPanel);
				if ( result.isAudioPlayable() ) {
					populateTrackMenu(menu);
				}
			};
			// Volume changes are funnelled through a DebouncedRunner with a delay of 150, so a
			// stream of changes from a slider drag redraws the icon through one deferred run.
			DebouncedRunner tt = new DebouncedRunner(() -> {
				volumeButton.setIcon(getVolumeIcon());
			}, 150);
			player.addVolumeListener((oldVal, val) -> tt.trigger());
			volumeButton = new PopupButton(getVolumeIcon(), true, menuCustomizer );
			volumeButton.getComponent().setFocusable(false);
		}
		return (AbstractButton)volumeButton.getComponent();
	}
	
	
	private Icon getVolumeIcon() {
		float volume = player.getVolume();
		IconName volumeIcon;
		// Thresholds for the icon: 0 shows off, 0.25 low, 0.5 mid, and 0.7 or more high.
		if ( volume == 0 ) {
			volumeIcon = IconName.AUDIO_OFF;
		} else if ( volume < .3 ) {
			volumeIcon = IconName.AUDIO_LOW;
		} else if ( volume < .7 ) {
			volumeIcon = IconName.AUDIO_MID;
		} else {
			volumeIcon = IconName.AUDIO_HIGH;
		}
		return loadIcon(volumeIcon);
	}
	
	
	/**
	 * All items share one ButtonGroup, so at most one can stay checked across every track and
	 * channel; the player must report at least one active audio stream, and each layout at least
	 * one channel type.
	 */
	public void populateTrackMenu(JPopupMenu menu) {
		boolean audioHeader = false;
		ButtonGroup buttonGroup = new ButtonGroup();
		List<AudioStream> audioStreams = player.getMediaFormat().getAudioStreams();
		for ( int audioTrack = 0; audioTrack < audioStreams.size(); audioTrack++ ) {
			AudioStream stream = audioStreams.get(audioTrack);
			// The first active stream decides which non-discrete track entry is checked, by track
			// id.
			AudioStream selectedStream = player.getAudioStreams().get(0);
			boolean selected = stream.getTrackId() == selectedStream.getTrackId();
			ChannelLayout channelLayout = stream.getChannelLayout();
			// A track whose first channel type is DISCRETE gets its own numbered header with one
			// entry per channel, e.g. a two-channel track yields "Channel 1" and "Channel 2"
			// items.
			if ( channelLayout.getChannelTypes().get(0) == ChannelType.DISCRETE ) {
				menu.add(MenuFactory.createHeader(Resources.formatText("Player.Actions.Audio.Tracks.Num", audioTrack + 1)));
				// Resetting the flag means a later non-discrete track after a discrete one gets a
				// fresh "Tracks" header.
				audioHeader = false;
				for ( int streamChannel = 0; streamChannel < channelLayout.getChannelCount(); streamChannel++ ) {
					int channel = streamChannel;
					// A channel entry is checked when the audio output's getLoopCount equals its
					// zero-based index; choosing it selects the track and then sets that value.
					boolean isSelected = player.getAudioOutput().getLoopCount() == channel;
					JCheckBoxMenuItem audioItem = new JCheckBoxMenuItem(Resources.formatText("Player.Actions.Audio.Channels.Num", channel+1));
					audioItem.addActionListener(event -> {
						selectAudioTrack(stream);
						player.getAudioOutput().setLoopCount(channel);
					});
					audioItem.setAlignmentX(0f);
					audioItem.setSelected(isSelected);
					buttonGroup.add(audioItem);
					MenuFactory.addItem(menu, audioItem);
				}
			} else {
				// Consecutive non-discrete tracks share a single "Tracks" header.
				if ( !audioHeader ) {
					audioHeader = true;
					menu.add(MenuFactory.createHeader(Resources.getText("Player.Actions.Audio.Tracks")));
				}
				JCheckBoxMenuItem audioItem = new JCheckBoxMenuItem(Resources.formatText("Player.Actions.Audio.Tracks.Num", audioTrack + 1));
				audioItem.addActionListener(event -> {
					selectAudioTrack(stream);
				});
				audioItem.setAlignmentX(0f);
				audioItem.setSelected(selected);
				buttonGroup.add(audioItem);
				MenuFactory.addItem(menu, audioItem);
			}
		}
	}
	
	
	/**
	 * Does nothing when the stream is already active; otherwise records its track id so the stop
	 * button can reapply it.
	 */
	private void selectAudioTrack(AudioStream stream) {
		if ( player.getAudioStreams().contains(stream) ) {
			return;
		}
		audioStreamIndex = stream.getTrackId();
		// Past the start, or for a stream without a track id, the stream is set directly; at
		// position zero the container's own stream object with that id is used instead.
		if ( player.getCurrentPosition().ticks > 0 || audioStreamIndex == -1 ) {
			player.setAudioStream(stream);
			audioStreamIndex = stream.getTrackId();
		} else {
			for ( AudioStream strm : player.getMediaFormat().getAudioStreams() ) {
				if ( strm.getTrackId() == audioStreamIndex ) {
					player.setAudioStream(strm);
					return;
				}
			}
			// Reached only when no audio stream in the container has the recorded track id.
			throw new IllegalStateException("No matching audio stream");
		}
	}
	
	
	/**
	 * Each call returns a new action wired to this instance.
	 */
	public Action createCloneAction() {
		return new ShowSettingsDialogAction( this, Resources.getText("Player.Actions.ClonePlayer") );
	}
	
	
	public Action createSaveFrameAction() {
		return new ExportStillFrameMenuAction( this,
			Resources.getText("Player.Actions.SaveFrame") );
	}
	
	
	public Action createClearInAndOutAction() {
		return new ClearSelectionAction( this, Resources.getText("Player.Actions.ClearInAndOut") );
	}
	
	
	/**
	 * A warning button whose tooltip names the part of the media that will not play.
	 */
	public JButton createPlaybackWarningButton(PlaybackResult result) {
		JButton button = new JButton(loadIcon(IconName.EXCLAMATION_TRIANGLE));
		StyleClasses.addStyleClasses(button, StyleClass.NAKED);
		button.setFocusable(false);
		// The video tooltip is chosen only when the player has video that is not playable; any
		// other case shows the audio tooltip.
		button.setToolTipText(Resources.getText(!result.isVideoPlayable() && player.hasVideo()
			? "Player.Buttons.Warning.Video.Tooltip" : "Player.Buttons.Warning.Audio.Tooltip"));
		return button;
	}
	
	
	/**
	 * Editable time code.
	 * 
	 * @return never null, always the same instance
	 */
	public TimeCodePanel getPositionField() {
		// Any failure while reading the format or start-time settings is rethrown unchecked, so
		// callers do not handle checked exceptions.
		if ( positionField == null ) {
			try {
				MediaContainer mediaInfo = player.getMediaFormat();
				TimeBase timeBase = StartTimes.getTimeBase(mediaInfo);
				log.debug("initializing position field with timebase {}", timeBase);
				long metadataStartTime = StartTimes.computeStartTime(timeBase, mediaInfo.getTimecode(), mediaConfig.getSettings().getBoolean("zeroBasedTimeCode"));
				// The panel starts at the metadata start time and allows positions from 0 to the
				// last frame, e.g. a duration of 250 frames gives 0 to 249.
				positionField = new TimeCodePanel(this, metadataStartTime, 0, timeBase, 0, timeBase.convert(RationalTime.of(mediaInfo.getDuration()))-1);
				PositionChangeListener tl = new PositionChangeListener(this);
				// Reinitialising the player resets the field to zero, posted to the event thread.
				ChangeListener2<PlayerState> sl = (oldVal, val) -> {
					if ( val == PlayerState.INITIALIZED ) {
						SwingUtilities.invokeLater(() -> positionField.setTime(0));
					}
				};
				subscriptions.add(player.addPositionListener(tl));
				subscriptions.add(player.addStateListener(sl));
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		return positionField;
	}
	
	
	/**
	 * Non-editable time code display.
	 * 
	 * @return never null, always the same instance
	 */
	public TimecodeLabel getReadOnlyPositionField() {
		if ( readOnlyPositionField == null ) {
			try {
				MediaContainer mediaInfo = player.getMediaFormat();
				TimeBase timeBase = StartTimes.getTimeBase(mediaInfo);
				long metadataStartTime = StartTimes.computeStartTime(timeBase, mediaInfo.getTimecode(), mediaConfig.getSettings().getBoolean("zeroBasedTimeCode"));
				log.debug("initializing read only position field with timebase {}", timeBase);
				readOnlyPositionField = new TimecodeLabel(timeBase, metadataStartTime, player.usesDropFrame());
				readOnlyPositionField.setForeground(ThemeConstants.LIGHT_GRAY);
				readOnlyPositionField.setFont(ThemeConstants.FONT_LARGE);
				readOnlyPositionField.setFocusable(false);
				// Unlike the editable field, position updates here go through a listener that also
				// gets the time base and start time.
				OffsetPositionChangeListener tl = new OffsetPositionChangeListener(this, timeBase, metadataStartTime);
				// On reinitialisation the label shows the metadata start time instead of zero, and
				// sets it directly, not through invokeLater.
				ChangeListener2<PlayerState> sl = (oldVal, val) -> {
					if ( val == PlayerState.INITIALIZED ) {
						readOnlyPositionField.setTime(metadataStartTime);
					}
				};
				subscriptions.add(player.addPositionListener(tl));
				subscriptions.add(player.addStateListener(sl));
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		return readOnlyPositionField;
	}
	
	
	public TimecodeLabel getDurationField() {
		if ( durationField == null ) {
			TimeBase timeBase = StartTimes.getTimeBase(player.getMediaFormat());
			// The container duration's ticks are converted to frames and shown as the
			// duration.
			long duration = timeBase.convert(RationalTime.of(player.getMediaFormat().getDuration()));
			// Uses the player's drop-frame setting, as the read-only position label does.
			durationField = new TimecodeLabel(timeBase, duration, player.usesDropFrame());
			durationField.setForeground(ThemeConstants.LIGHT_GRAY);
			durationField.setFont(ThemeConstants.FONT_LARGE);
			durationField.setFocusable(false);
		}
		return durationField;
	}
}
