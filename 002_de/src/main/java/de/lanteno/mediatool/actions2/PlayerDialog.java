/*
 * Builds the player window around a PlayerController. The constructor derives the title and media
 * data from the source and wires three things into the root pane's input and action maps: a close
 * shortcut, the shared key table and an Alt toggle for in and out points. It then lays out a top
 * bar, the video renderer and a two-row bottom bar. The controller supplies the action map and
 * every toolbar control, and the window only arranges them. Closing disposes the window and,
 * through DialogCloseAdapter, the player, while focus starts on the video renderer.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.DropShadowBorder;
import de.lanteno.mediatool.playback.PlaybackResult;
import de.lanteno.mediatool.playback.PlaybackSupportChecker;
import de.lanteno.content.RegularFile;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.swing.ButtonBar;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingHelper;
import de.lanteno.swing.Theme;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.WindowUtils;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing.plaf.dark.DarkGradientPainter;
import de.lanteno.media.player.ListenerList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ComponentInputMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerDialog extends JFrame {

    /**
     * Package-visible, so the adapters and actions in this package reach the controller directly.
     */
    final PlayerController player;
    
    public static final String PREF_PLAY_ON_OPEN = "videoPlayer.playOnOpen"; //$NON-NLS-1$

    public static final String PREF_VIDEO_ENGINE = "videoPlayer.videoEngine"; //$NON-NLS-1$
    
    public static final String PREF_VIDEO_RENDERER = "videoPlayer.videoRenderer"; //$NON-NLS-1$
    
	public static final String PREF_AUDIO_RENDERER = "videoPlayer.audioRenderer"; //$NON-NLS-1$
	
	public static final String PREF_DEINTERLACER = "videoPlayer.deinterlacer"; //$NON-NLS-1$
    
    /**
     * Container view of the source; the playback rate button receives it.
     */
    private final MediaContainer fileInfo;
    
    /**
     * Result of analysing the source once in the constructor; it decides whether the volume button
     * is added.
     */
    private final PlaybackResult mediaSettings;

    /**
     * An instance field with package access, so CloseAction logs through dialog.log.
     */
    Logger log = LoggerFactory.getLogger(PlayerDialog.class.getName());

    private final FeatureToggles prefs;
    
    /**
     * Alt-key state shared by InOutModeAction and the play-in-out and loop buttons; it has to
     * exist before init builds those buttons.
     */
    private ListenerList<Boolean> inOutState;
    
    public PlayerDialog(final Window owner,
            final PlayerController player,
            final SwingApplication application,
            final PlaybackSupportChecker mediaSupportChecker,
            final FeatureToggles prefs) {
        // The title assumes the player source is a RegularFile. Any other source fails here with a
        // ClassCastException.
        super(String.format(Resources.getString("PlayerDialog.Title"), ((RegularFile) player.getSource()).getName())); //$NON-NLS-1$
    	// Both helpers receive the frame before any content exists.
    	WindowUtils.enableFullScreen(this);
    	WindowUtils.addFocusListeners(this);
        this.player = player;
        this.prefs = prefs;
        // The analysis runs once here, and createBottomBar reads its result later.
        this.mediaSettings = mediaSupportChecker.analyze(player.getSource());
        // Any exception from unwrap is turned into an IllegalStateException, so the dialog cannot
        // be built without container metadata.
        try {
            this.fileInfo = player.getSource().unwrap(MediaContainer.class);
        } catch (Exception e) {
            throw new IllegalStateException("VideoDialog should only be opened for playable files with meta data");
        }
        // Set the behavior of the window
        addWindowListener(new DialogOpenAdapter(this, player));
        // The close action goes into the root pane's original action map, which then becomes the
        // parent of the player's map. A lookup for close-window therefore still resolves, and the
        // player's own actions win on any shared key.
        AbstractAction closeAction = new CloseAction(this);
        getRootPane().getActionMap().put("close-window", closeAction); //$NON-NLS-1$
        // A ComponentInputMap is required because the map is installed as WHEN_IN_FOCUSED_WINDOW,
        // and Swing rejects any other InputMap type for that condition.
        InputMap im = new ComponentInputMap(getRootPane());
        LookAndFeel.loadKeyBindings(im, KeyBindings.getKeyBindings());
        // Put after the shared table is loaded, so it overrides any table entry for meta W.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.META_DOWN_MASK), "close-window"); //$NON-NLS-1$
        ActionMap actions = player.initStreams();
        // Must come before setActionMap below; once the player's map replaces the root pane's map,
        // that original map is reachable only as this parent.
        actions.setParent(getRootPane().getActionMap());
        // Must run before init, because createBottomBar passes inOutState to the play-in-out and
        // loop buttons.
        inOutState = bindInOutToggle(im, actions);
        // Shortcuts fire whenever the window is focused, whichever child component holds focus.
        getRootPane().setInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW, im);
        getRootPane().setActionMap(actions);
        init();
        // Runs after the pack in init, so the packed size is placed relative to the owner; this
        // replaces the fixed location set in init.
        if (owner != null) {
            setLocationRelativeTo(owner);
        }
        setMinimumSize(new Dimension(480, 360));
    }
    
    public PlayerController getPlayer() {
        return this.player;
    }
    
    /**
     * Content has to be added before pack so that pack sizes the frame from the bars' and the
     * renderer's preferred sizes.
     */
    private void init() {
        setBackground(UIManager.getColor("control")); //$NON-NLS-1$
        // Disposing on close fires windowClosed, which DialogCloseAdapter uses to dispose the
        // player.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new DialogCloseAdapter(this));

        final Container contentPane = getContentPane();

        contentPane.setLayout(new BorderLayout());
        
        contentPane.add(createTopBar(), BorderLayout.PAGE_START);
        // Added directly to the content pane, so the renderer must be an AWT Component.
        final Component videoOutput = (Component) player.getVideoRenderer();
       
        contentPane.add(videoOutput, BorderLayout.CENTER);
        // Makes the renderer, not the first toolbar control, the first focus target.
        setFocusTraversalPolicy(new PlayerFocusPolicy(this, videoOutput));
        
        contentPane.add(createBottomBar(), BorderLayout.PAGE_END);

        pack();
        // Fixed starting position; the constructor overrides it when an owner window is given.
        setLocation(0, 200);
    }

    private JComponent createTopBar() {
        // The push column constraint pushes the single button column to the right edge.
        final JXPanel bar = new JXPanel(new MigLayout("insets 0, gap 0, fill", "push[]")); //$NON-NLS-1$ //$NON-NLS-2$
        bar.setBackgroundPainter(new DarkGradientPainter());
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.TOP_BORDER_COLOR));
        PlayerToolbar pipeline = player.buildPipeline();
        // build top bar buttons
        final List<JComponent> buttons = new ArrayList<JComponent>();
        // The order of adds gives scale combo, view options, full screen; FIRST and LAST mark the
        // two ends of the grouped bar.
        JComboBox combo = pipeline.getScaleCombo(true);
        StyleClasses.addStyleClasses(combo, StyleClass.BUTTON_BAR, StyleClass.FIRST);
        buttons.add(combo);
        // add view options
        JButton viewOptionButton = pipeline.getViewOptionsButton();
        StyleClasses.addStyleClasses(viewOptionButton, StyleClass.BUTTON_BAR);
        buttons.add(viewOptionButton);
        JButton fullScreenButton = pipeline.getFullScreenButton();
        StyleClasses.addStyleClasses(fullScreenButton, StyleClass.BUTTON_BAR, StyleClass.LAST);
        buttons.add(fullScreenButton);
        // add the button bar on the right
        bar.add(new ButtonBar(1, buttons), "growx, wrap"); //$NON-NLS-1$
        // Pressing and dragging on the bar moves the window.
        SwingHelper.installDragHandler(bar, this);
        return bar;
    }

	/**
     * Builds the bottom tool bars.
     */
    private JComponent createBottomBar() {
        // This is a second buildPipeline call; the top bar made its own.
        final PlayerToolbar pipeline = player.buildPipeline();
    	
        // One level color is applied to every panel and field in the bottom bar so the rows share
        // a background.
        Color color = ThemeConstants.LEVEL_COLORS[2];
        // The single growing column and wrap stack topbar and bottombar as two full-width rows.
        JPanel bars = new JPanel(new MigLayout("insets 3 8 8 8, gapy 2", "[grow]")); //$NON-NLS-1$ //$NON-NLS-2$
        bars.setBackground(color);
        bars.setBorder(new DropShadowBorder(5, 0, true, true));
        // Three columns with only the middle one growing, so the playback controls sit between the
        // left and right groups.
        JXPanel topbar = new JXPanel(new MigLayout("insets 0", "[][grow][]")); //$NON-NLS-1$ //$NON-NLS-2$
        topbar.setBackground(color);
        JXPanel leftActions = new JXPanel(new MigLayout("insets 0, gapx 0")); //$NON-NLS-1$
        leftActions.setBackground(color);
        // add markers
        leftActions.add(pipeline.getMarkerButton(player), "gapleft 0"); //$NON-NLS-1$
        // add in and out point navigators
        leftActions.add(pipeline.getInPointButton(), "gapleft 5"); //$NON-NLS-1$
        leftActions.add(pipeline.getOutPointButton(), "gapleft 0"); //$NON-NLS-1$
        leftActions.add(pipeline.getFrameMenuButton(player, true), "gapleft 5"); //$NON-NLS-1$
        // The left and right groups of this row share the leftright size group, so they get equal
        // widths and the middle column stays centred.
        topbar.add(leftActions, "sizegroup leftright"); //$NON-NLS-1$
        // center the playback controls
        JPanel playerControls = new JPanel(new MigLayout("insets 0, gapx 0, aligny center")); //$NON-NLS-1$
        playerControls.setBackground(color);
        // All six playback buttons share the playctrl size group and so get the same size.
        playerControls.add(pipeline.getSkipBackwardButton(), "sizegroup playctrl"); //$NON-NLS-1$
        playerControls.add(pipeline.getStepBackButton(), "sizegroup playctrl"); //$NON-NLS-1$
        // Receives inOutState, the same list that InOutModeAction notifies on Alt press and
        // release.
        playerControls.add(pipeline.getPlayInOutButton(inOutState), "gapleft 7, sizegroup playctrl"); //$NON-NLS-1$
        playerControls.add(pipeline.getStopButton(), "gapright 5, sizegroup playctrl"); //$NON-NLS-1$
        playerControls.add(pipeline.getStepForwardButton(), "sizegroup playctrl"); //$NON-NLS-1$
        playerControls.add(pipeline.getSkipForwardButton(), "sizegroup playctrl"); //$NON-NLS-1$
        topbar.add(playerControls, "alignx center"); //$NON-NLS-1$
        // add the loop and playback rate buttons
        JPanel rightActions = new JPanel(new MigLayout("insets 0, gapx 0, alignx right, aligny center")); //$NON-NLS-1$
        rightActions.setBackground(color);
        // The loop button receives the same Alt state list as the play-in-out button.
        rightActions.add(pipeline.getLoopButton(inOutState), "gapright 4"); //$NON-NLS-1$
        rightActions.add(pipeline.getPlaybackRateButton(fileInfo));
        // show only if sound is present
        if (mediaSettings.isAudioPlayable()) {
        	// Added only when the analysis reports audio as playable.
        	rightActions.add(pipeline.getVolumeButton(mediaSettings), "gapleft 5"); //$NON-NLS-1$
        }
        topbar.add(rightActions, "sizegroup leftright, alignx right"); //$NON-NLS-1$
        bars.add(topbar, "growx, wrap"); //$NON-NLS-1$
        // add the second tool bar
        JPanel bottombar = new JXPanel(new MigLayout("insets 0", "[][grow][]")); //$NON-NLS-1$ //$NON-NLS-2$
        bottombar.setBackground(color);
        // add the position slider to the left
        PositionSlider position = pipeline.getPosition();
        // Goes through the PositionSlider override, which also colours its editor and label.
        position.setBackground(color);
        bottombar.add(position, "sizegroup leftright, alignx left"); //$NON-NLS-1$
        // add the zoom panel
        bottombar.add(pipeline.getZoomPanel(), "growx, growy, alignx center"); //$NON-NLS-1$
        // add the timecode field
        JTextField field = pipeline.getTimecodeField();
        field.setBackground(color);
        // The timecode field shares the leftright size group with the slider, so both sides of
        // this row get equal widths.
        bottombar.add(field, "sizegroup leftright, alignx right"); //$NON-NLS-1$
        bars.add(bottombar, "growx, wrap"); //$NON-NLS-1$
        // make the whole window draggable
        SwingHelper.installDragHandler(bars, this);
        return bars;
    }

    // listen for modifier keys to enable set in point setting
    private ListenerList<Boolean> bindInOutToggle(final InputMap im, final ActionMap actions) {
        // An Alt press carries ALT_DOWN_MASK and a release carries no modifier. Both map to one
        // action, which reads the Alt flag from the event, so the press reports true and the
        // release false.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, InputEvent.ALT_DOWN_MASK, false), "set-in-out-mode"); //$NON-NLS-1$
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ALT, 0, true), "set-in-out-mode"); //$NON-NLS-1$
        // A new list for each dialog, returned so the constructor can store it for the bottom bar
        // buttons.
        ListenerList<Boolean> state = new ListenerList<Boolean>();
        actions.put("set-in-out-mode", new InOutModeAction(this, state)); //$NON-NLS-1$
        return state;
    }

}
