/*
 * Builds and caches the Swing widgets that drive one TimelinePlayer: transport buttons, rate,
 * frame, volume and audio-track menus, a decode-resolution combo, the timeline bar and the
 * timecode fields. Each getter creates its widget on the first call, keeps it in a field and
 * returns that same instance afterwards, so arguments passed on later calls have no effect.
 * Widgets that follow player state register listeners on the player and record them in
 * subscriptions, which dispose removes again. Widgets that follow preferences are tied through the
 * shared bindings chain, and in/out mode changes reach the play button through inOutListeners,
 * fired by setInOutMode.
 */
package de.lanteno.mediatool.playback;

import de.lanteno.app.desktop.ActionGroup;
import de.lanteno.app.desktop.Selection;
import de.lanteno.media.av.AudioStreamFormat;
import de.lanteno.media.av.ChannelLayout;
import de.lanteno.media.av.CodecInfo;
import de.lanteno.media.av.source.AudioParams;
import de.lanteno.media.av.source.MediaSource;
import de.lanteno.media.av.source.MediaStream;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.MediaItems;
import de.lanteno.media.components.TimecodeUtils;
import de.lanteno.media.components.model.ConversionRange;
import de.lanteno.media.components.model.MediaFactory;
import de.lanteno.media.components.record.Marker;
import de.lanteno.media.components.cache.MediaRecordBuilder;
import de.lanteno.media.player.PlayerState;
import de.lanteno.mediatool.PlayerDialogLauncher;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.actions.ActionType;
import de.lanteno.mediatool.convert.ConvertActions;
import de.lanteno.mediatool.records.RecordEditor;
import de.lanteno.mediatool.services.PlaybackResult;
import de.lanteno.swing.ListComboBoxModel;
import de.lanteno.swing.MenuButton;
import de.lanteno.swing.MenuPopulator;
import de.lanteno.swing.SwingResources;

import java.awt.Color;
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

/**
 * PlayerControls returns spezialized player controls, eg read only position field and volume buttons.
 * This class is not thread safe.
 */
public class PlayerControls {

    /**
     * Class-level logger, used for debug traces when widgets are created and for a warning when
     * the player has no view component.
     */
    final static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(PlayerControls.class.getName());

    private static final boolean enabled = true;
    /**
     * Horizontal padding is copied from the theme's left and right values while top and bottom are
     * zero; createVolumeControl uses these insets for the volume panel shown inside the volume
     * menu.
     */
    public static final Insets buttonInsets = new Insets( 0, de.lanteno.swing.Theme.INSETS_3_6_B.left, 0, de.lanteno.swing.Theme.INSETS_3_6_B.right );

    private JComponent currentComponent;
    private int pendingIndex;

    /**
     * Every listener registered on the player by the getters below is recorded here so that
     * dispose can hand each one back to player.removeListener. A getter that adds a listener
     * without recording it here is not covered by dispose.
     */
    private final List<de.lanteno.base.ValueListener<?>> subscriptions = new ArrayList<>();
    final TimelinePlayer player;
    /**
     * Index of the audio stream last chosen through the audio menu, or -1 while none has been
     * chosen. The stop button reads it to select that stream again after stopping.
     */
    private int selectedAudioTrack = -1;


    private javax.swing.JButton playButton, stopButton, markerButton, inPointButton, outPointButton,
            clearButton, stepBackButton, stepForwardButton, skipForwardButton, skipBackButton;
    private de.lanteno.swing.MenuButton frameMenuButton;

    private javax.swing.JToggleButton loopButton;
    private de.lanteno.swing.MenuButton rateMenuButton;
    PositionField positionField;
    ReadOnlyPositionField readOnlyPositionField;
    private ReadOnlyPositionField durationField;
    private de.lanteno.swing.MenuButton volumeMenuButton;
    private Component volumePanel;
    private javax.swing.JComboBox<de.lanteno.media.av.DecodeResolution> resolutionCombo;
    private TimelineBar timelineBar;
    private FullScreenControls fullScreenControls;
    final de.lanteno.mediatool.PlayerDialogLauncher context;
    final de.lanteno.app.desktop.Application services;
    private final PlayerActions actions;
    private final de.lanteno.mediatool.browse.PlaybackModel preferences;
    private final boolean focusable;

    private final de.lanteno.media.components.model.MediaFactory mediaModel;
    protected final de.lanteno.app.context.AppContext appContext;
    private final de.lanteno.media.components.config.Configuration config;
    protected final de.lanteno.media.components.info.MediaInfo mediaInfo;
    protected final de.lanteno.mediatool.export.ExportContext exportContext;
    @Nullable private final Previewer exportHandler;

    /**
     * Chain of preference bindings. Each call to ListenerBindings.bind receives the previous value
     * and its result replaces it, so the loop, volume slider and volume button bindings all
     * accumulate in this one field.
     */
    private de.lanteno.binding.ListenerBindings bindings;
    /**
     * Listeners told about in/out mode changes; the play button registers one here so its icon and
     * tooltip can switch to the in/out variant.
     */
    private final de.lanteno.base.ListenerList<Boolean> inOutListeners = new de.lanteno.base.ListenerList<>();
    private boolean inOutActive = false;

    private final Action playInOutAction;
    private final Action clipAction, markerAction;

    /**
     * Shorthand for a regular-size icon.
     */
    private static Icon getIcon( de.lanteno.swing.IconName name ) {
        return getIcon( name, de.lanteno.swing.IconSize.REGULAR );
    }

    private static Icon getIcon( de.lanteno.swing.IconName icon, de.lanteno.swing.IconSize size ) {
        // Looks the icon up by its resource name and tints it with the theme surface colour, so
        // buttons built from it share one tint.
        return SwingResources.getIcon( icon.getResourceName(), size, de.lanteno.swing.Theme.SURFACE_COLOR );
    }

    PlayerControls( TimelinePlayer player, de.lanteno.app.desktop.Application services, PlayerDialogLauncher context, MediaFactory mediaModel, de.lanteno.app.context.AppContext appContext, de.lanteno.media.components.config.Configuration config, de.lanteno.mediatool.browse.PlaybackModel preferences, boolean focusable, de.lanteno.media.components.info.MediaInfo mediaInfo, de.lanteno.mediatool.export.ExportContext exportContext, @Nullable Previewer exportHandler ) {
        this.player = player;
        this.services = services;
        this.context = context;
        this.mediaModel = mediaModel;
        this.appContext = appContext;
        this.config = config;
        this.mediaInfo = mediaInfo;
        this.exportContext = exportContext;
        this.exportHandler = exportHandler;

        // PlayerActions is built from the same player and preferences, so the buttons created from
        // its actions act on the player held here.
        this.actions = new PlayerActions( services, this.player, preferences );
        this.preferences = preferences;
        this.focusable = false;

        // These three actions receive this instance, which lets them reach the player, services
        // and position field through it.
        this.playInOutAction = new PlayInOutAction( this );
        this.clipAction = new ClipAction( this );
        this.markerAction = new MarkerAction( this );

    }

    /**
     * Releases the timeline bar if it was ever created and removes every recorded player listener.
     * The list is cleared afterwards so a second dispose does not remove the same listeners again.
     */
    public void dispose() {
        if( timelineBar != null )
            timelineBar.dispose();

        subscriptions.forEach( player::removeListener );
        subscriptions.clear();
    }

    /**
     * Does nothing when the mode does not change. Listeners are fired with the old and new value
     * before the field is updated, so during the callback inOutActive still holds the previous
     * mode.
     */
    final void setInOutMode( boolean enabled ) {
        if( enabled != inOutActive ) {
            this.inOutListeners.fire( inOutActive, enabled );
            inOutActive = enabled;
        }
    }

    public Action getPlayInOutAction() {
        return playInOutAction;
    }

    public Action getClipAction() {
        return clipAction;
    }

    public Action getMarkerAction() {
        return markerAction;
    }

    /**
     * Disposes the position field only if getPositionField has already created it; it does not
     * clear the field.
     */
    final void disposePosition() {
        if( positionField != null )
            positionField.dispose();
    }

    public PlayerActions getActions() {
        return actions;
    }

    /**
     * Lazily returns a TimelineBar
     */
    public TimelineBar getTimeline() {
        // Created on the first call and kept unfocusable; later calls return the same bar, which
        // dispose releases.
        if( timelineBar == null ) {
            timelineBar = new TimelineBar( player, services );
            timelineBar.setFocusable( false );
        }
        return timelineBar;
    }

    public JButton getRateButton( MediaSource mediaSource ) {
        return getRateButton( mediaSource, null );
    }

    /**
     * The media source and listener are captured by the populator only when the button is first
     * created; later calls return the cached button and ignore both arguments.
     */
    public JButton getRateButton( MediaSource mediaSource, PopupMenuListener listener ) {
        if( rateMenuButton == null ) {
            // Rebuilds the whole rate menu. removeAll at the start means each run starts from an
            // empty menu, so items are not doubled.
            MenuPopulator populator = menu -> {
                menu.removeAll();
                if( listener != null )
                    menu.addPopupMenuListener( listener );
                // Target frame rates offered for sources with video; each is paired with the
                // source's own rate when its action is built below.
                final Float[] frameRates = new Float[ ] {
                        23.976f, 24.0f, 25.0f, 29.97f, 50.0f, 59.94f
                };

                // Playback speed factors below and above normal speed, each turned into a rate
                // action by PlayerActions.
                Float[] slowRates = new Float[] { 0.75f, 0.5f, 0.25f };
                Float[] fastRates = new Float[] { 1.25f, 1.5f, 2f, 4f };

                // build menu
                menu.add( new JCheckBoxMenuItem( actions.getRateModeAction() ) );
                menu.addSeparator();
                // The generator only sizes the array, so each rate's action lands at the same
                // position as its rate, for example 0.5 becomes the second slow action.
                Action[] slowActions = Arrays.stream( slowRates ).map( actions::getRateAction ).toArray( value -> new Action[ slowRates.length ] );
                de.lanteno.swing.MenuBuilder.addCheckBoxGroup( menu, de.lanteno.mediatool.Resources.getText( "Player.Actions.PlaybackRate.Groups.Slow" ), slowActions );
                final Action[] fastActions = Arrays.stream( fastRates ).map( actions::getRateAction ).toArray( value -> new Action[ fastRates.length ] );
                de.lanteno.swing.MenuBuilder.addCheckBoxGroup( menu, de.lanteno.mediatool.Resources.getText( "Player.Actions.PlaybackRate.Groups.Fast" ), fastActions );
                // The frame-rate group appears only when the source reports a video format;
                // audio-only media get just the rate mode toggle and the slow and fast groups.
                if( mediaSource.getVideoFormat() != null ) {
                    float sourceFrameRate = mediaSource.getVideoFormat().getFrameRate().floatValue();
                    // Each target rate is paired with the source frame rate, for example target 25
                    // with a source at 23.976, so the action can work out the speed that plays the
                    // source at the target rate.
                    final Action[] rateActions = Arrays.stream( frameRates ).map( aFloat -> actions.getFrameRateAction( aFloat, sourceFrameRate ) ).toArray( value -> new Action[ frameRates.length ] );
                    de.lanteno.swing.MenuBuilder.addCheckBoxGroup( menu, true, de.lanteno.mediatool.Resources.getText( "Player.Actions.PlaybackRate.Groups.FrameRate" ), rateActions );
                }
            };
            // The button text starts as the player's current rate label and is refreshed from the
            // rate listener registered just below.
            rateMenuButton = new MenuButton( player.getRateLabel(), true, populator );
            rateMenuButton.getButton().setFocusable( false );
            // The cast is guarded by instanceof because MenuButton hands its inner button out as a
            // general type; the label is read again from the player rather than from the listener
            // values.
            subscriptions.add( player.addRateListener( ( oldVal, newVal ) -> {
                if( rateMenuButton.getButton() instanceof JButton )
                    ((JButton)rateMenuButton.getButton()).setText( player.getRateLabel() );
            } ) );
        }
        // Rate changes update the text through this listener, which is recorded in subscriptions
        // so dispose removes it.
        return (JButton)rateMenuButton.getButton();
    }

    /**
     * Recreates a new FullScreenControls instance if current one is not displayable (eg its window was discarded)
     */
    public FullScreenControls getFullScreenControls() {
        // A new instance is built when none exists or when the old one is no longer displayable,
        // for example after its window was closed.
        if( fullScreenControls == null  || !fullScreenControls.isDisplayable() ) {
            log.debug( "Creating full screen controls" );
            Window window = null;
            // The window that owns the player's view becomes the owner of the full-screen
            // controls; if the player has no view the owner stays null and a warning is logged.
            Component view = (Component) player.getView();
            if( view != null )
                window = SwingUtilities.getWindowAncestor( view );
            else
                log.warn( "Couldn't get component from player to get its associated window" );

            // init full screen controls with new instances
            fullScreenControls = new FullScreenControls( window,
                    new PlayerControls( player, services, context, mediaModel, appContext, config, preferences, false, mediaInfo, exportContext, exportHandler ),
                    new FullScreenContextMenu( (Component) player.getView(), exportHandler, services, appContext, mediaInfo, exportContext, player.getContentDescriptor() ) );
        }
        // The full-screen controls get their own PlayerControls on the same player, created with
        // focusable false, so their widgets and subscriptions are kept apart from the ones in this
        // instance.
        return fullScreenControls;
    }

    public JButton getPlayButton() {
        return getPlayButtonForStyle( de.lanteno.swing.IconSize.REGULAR );
    }

    /**
     * Returns a managed button that changes its icon and tooltip with the playback state and the in/out mode
     */
    public JButton getPlayButtonForStyle( de.lanteno.swing.IconSize buttonStyle ) {
        // The style is captured only on the first call; the button is cached afterwards, so
        // getPlayButton and getPlayButtonForStyle return the same button whichever style is asked
        // for later.
        if( playButton == null ) {
            playButton = new JButton();
            de.lanteno.swing.StyleClassUtils.addStyleClasses( playButton, de.lanteno.swing.StyleClass.NAKED, de.lanteno.swing.StyleClass.EMPHASIZED );
            playButton.addActionListener( actions.getPlayAction() );
            playButton.setFocusable( this.focusable );
            // State changes can arrive off the Swing thread, so the update is posted with
            // invokeLater. The in/out flag is read from the button's client property, which is
            // true only when the inOutListeners callback below has stored Boolean.TRUE there.
            de.lanteno.base.ValueListener<PlayerState> playListener = (oldValue, newValue) -> {
                SwingUtilities.invokeLater(
                        () -> {
                            Object inOutMode = playButton.getClientProperty( "inOutMode" );
                            updatePlayButton( buttonStyle, newValue, inOutMode instanceof Boolean && (Boolean)inOutMode );
                        });
            };
            subscriptions.add( player.addStateListener( playListener ) );
            // Called once by hand with the current state so the button gets its icon and tooltip
            // before the first state change arrives.
            playListener.changed( null, player.getState()  );

            // register listener (note: directly on native button instance, not on Action instance)
            inOutListeners.add( (oldValue, newValue) -> {
                playButton.putClientProperty( "inOutMode", newValue );
                updatePlayButton( buttonStyle, player.getState(), newValue );
            } );
        }
        return playButton;
    }

    /**
     * Update the playback button according to playback state and in/out mode
     */
    private void updatePlayButton( de.lanteno.swing.IconSize buttonStyle, PlayerState state, boolean inOutMode ) {
        // Does nothing until the play button exists. In in/out mode the in/out icon wins whatever
        // the state; otherwise only READY and PLAYING change the icon, and any other state leaves
        // the current icon and tooltip in place.
        if( playButton != null ) {
            if( inOutMode ) {
                playButton.setIcon( getIcon( de.lanteno.swing.IconName.PLAY_IN_OUT, buttonStyle ) );
                playButton.setToolTipText( de.lanteno.mediatool.Resources.getText( "Player.Buttons.PlayInOut.Tooltip" ) );
            } else {
                switch( state ) {
                    case READY:
                        playButton.setIcon( getIcon( de.lanteno.swing.IconName.PLAY, buttonStyle ) );
                        playButton.setToolTipText( de.lanteno.mediatool.Resources.getText( "Player.Buttons.Play.Tooltip" ) );
                        // Repaints the position field when playback becomes ready;
                        // getPositionField creates the field if it does not exist yet.
                        getPositionField().repaint();
                        break;
                    case PLAYING:
                        playButton.setIcon( getIcon( de.lanteno.swing.IconName.PAUSE, buttonStyle ) );
                        playButton.setToolTipText( de.lanteno.mediatool.Resources.getText( "Player.Buttons.Pause.Tooltip" ) );
                        break;
                }
            }
        }
    }

    public JToggleButton getLoopButton() {
        if( loopButton == null ) {
            // The toggle is driven by the loop action; its selection is copied from the loop
            // preference now and kept in step with that preference through the binding below.
            loopButton = new javax.swing.JToggleButton( actions.getLoopAction() );
            loopButton.setIcon( getIcon( de.lanteno.swing.IconName.LOOP ) );
            de.lanteno.swing.StyleClassUtils.addStyleClasses( loopButton, de.lanteno.swing.StyleClass.NAKED );
            loopButton.setToolTipText( de.lanteno.mediatool.Resources.getText( "Player.Buttons.Loop.Tooltip" ) );
            loopButton.setFocusable( false );
            loopButton.setSelected( preferences.isLoop() );
            bindings = de.lanteno.binding.ListenerBindings.bind( bindings, preferences.loopProperty(), (observableValue, b, t1) -> loopButton.setSelected( t1 ) );
        }
        return loopButton;
    }

    public JButton getStopButton() {
        if( stopButton == null ) {
            stopButton = new javax.swing.JButton( getIcon( de.lanteno.swing.IconName.STOP ) );
            de.lanteno.swing.StyleClassUtils.addStyleClasses( stopButton, de.lanteno.swing.StyleClass.NAKED );
            stopButton.setToolTipText( de.lanteno.mediatool.Resources.getText( "Player.Buttons.Stop.Tooltip" ) );
            stopButton.setFocusable( false );
            // The video view gets focus before stopping, so keyboard shortcuts keep going to the
            // player. After stop, an audio track chosen earlier through the menu is selected again
            // by matching its index against the media source's audio streams; when nothing
            // matches, the selection is left alone.
            stopButton.addActionListener( e -> {
                if( player.hasVideo() ) {
                    ((Component) player.getView()).requestFocusInWindow();
                }
                player.stop();

                if( selectedAudioTrack != -1 ) {
                    for( AudioParams trackCandidate : player.getMediaSource().getAudioStreams() ) {
                        if( trackCandidate.getIndex() == selectedAudioTrack ) {
                            player.selectAudioStream( trackCandidate );
                            break;
                        }
                    }
                }
            });
        }
        return stopButton;
    }

    public JButton getInPointButton() {
        if( inPointButton == null ) {
            inPointButton = new javax.swing.JButton( actions.getSetInPointAction() );
            de.lanteno.swing.StyleClassUtils.addStyleClasses( inPointButton, de.lanteno.swing.StyleClass.NAKED );
            inPointButton.setIcon( getIcon( de.lanteno.swing.IconName.TIMELINE_IN_POINT ) );
            inPointButton.setFocusable( false );
        }
        return inPointButton;
    }

    public JButton getOutPointButton() {
        if( outPointButton == null ) {
            outPointButton = new javax.swing.JButton( actions.getSetOutPointAction() );
            de.lanteno.swing.StyleClassUtils.addStyleClasses( outPointButton, de.lanteno.swing.StyleClass.NAKED );
            outPointButton.setIcon( getIcon( de.lanteno.swing.IconName.TIMELINE_OUT_POINT ) );
            outPointButton.setFocusable( false );
        }
        return outPointButton;
    }

    public JButton getMarkerButton() {
        if( markerButton == null ) {
            markerButton = new javax.swing.JButton( actions.getToggleMarkerAction() );
            de.lanteno.swing.StyleClassUtils.addStyleClasses( markerButton, de.lanteno.swing.StyleClass.NAKED );
            Icon plus = getIcon( de.lanteno.swing.IconName.MARKER_PLUS );
            Icon minus = getIcon( de.lanteno.swing.IconName.MARKER_MINUS );
            // The icon shows minus when the player is on a marker, offering removal, and plus
            // otherwise; the marker listener below swaps it whenever the current marker changes.
            markerButton.setIcon( player.hasCurrentMarker() ? minus : plus );
            markerButton.setFocusable( false );
            de.lanteno.base.ValueListener<Marker> markerListener = (oldValue, newValue) -> markerButton.setIcon( player.hasCurrentMarker() ? minus : plus );
            subscriptions.add( player.addMarkerListener( markerListener ) );
        }
        return markerButton;
    }

    /**
     * Listens on the player passed in rather than on the field; the button is enabled when that
     * player has an in point or an out point. The check runs on the Swing thread after each in or
     * out point change.
     */
    public JButton getClearButton( TimelinePlayer player ) {
        if( clearButton == null ) {
            clearButton = new javax.swing.JButton( actions.getClearInOutPointAction() );
            de.lanteno.swing.StyleClassUtils.addStyleClasses( clearButton, de.lanteno.swing.StyleClass.NAKED );
            clearButton.setIcon( getIcon( de.lanteno.swing.IconName.X ) );
            clearButton.setFocusable( false );
            de.lanteno.base.ValueListener<MediaValue> markerListener;
            // The same listener is recorded in subscriptions and added for both in and out point
            // changes, so dispose removes it through player.removeListener.
            subscriptions.add( markerListener = new de.lanteno.base.ValueListener<MediaValue>() {
                @Override
                public void changed( MediaValue oldVal, MediaValue newVal ) {
                    SwingUtilities.invokeLater(() -> {
                        clearButton.setEnabled( player.getInPoint() != null || player.getOutPoint() != null );
                    });
                }
            } );
            player.addInPointListener( markerListener );
            player.addOutPointListener( markerListener );
        }
        return clearButton;
    }

    /**
     * Return button with drop down menu which contains the marker, snapshot and selection related actions.
     * @param allow allows the still frame, poster frame, marker and image sequence actions.
     */
    public JButton getFrameButton( boolean allow ) {
        return getFrameButton( allow, null );
    }

    /**
     * Return button with drop down menu which contains the marker, snapshot and selection related actions.
     * @param allowMarkers allows the still frame, poster frame, marker and image sequence actions.
     */
    public JButton getFrameButton( boolean allowMarkers, PopupMenuListener listener ) {
        // allowMarkers and the listener take effect only on the first call, because the populated
        // button is cached afterwards.
        if( frameMenuButton == null ) {
            MenuPopulator populator = menu -> {
                menu.removeAll();
                if( listener != null )
                    menu.addPopupMenuListener( listener );

                // With allowMarkers the menu starts with the still-frame export and poster-frame
                // actions followed by a separator; without it the menu starts at the marker
                // navigation group.
                if( allowMarkers ) {
                    menu.add( new de.lanteno.swing.ActionItem( "PlayerExportStillFrame", actions.getExportStillFrameAction() ) );
                    menu.add( new de.lanteno.swing.ActionItem( "PlayerSetPosterFrame", actions.getSetPosterFrameAction() ) );
                    menu.addSeparator();
                }
                de.lanteno.swing.MenuBuilder.addItemGroup( menu, de.lanteno.mediatool.Resources.getText( "Player.Actions.Markers" ), actions.getPreviousMarkerAction(), actions.getNextMarkerAction(), actions.getMarkerListAction() );
                // selection actions with separators
                de.lanteno.swing.MenuBuilder.addItemGroup( menu, true, de.lanteno.mediatool.Resources.getText( "Player.Actions.Selections" ),
                        new de.lanteno.swing.ActionItem( "PlayerClearInPoint", actions.getClearInPointAction() ),
                        new de.lanteno.swing.ActionItem( "PlayerClearOutPoint", actions.getClearOutPointAction() ),
                        new de.lanteno.swing.ActionItem( "PlayerClearInOutPoint", actions.getClearInOutPointAction() )
                );
                // subclip action always, marker and image sequence actions only when allowMarkers = true
                de.lanteno.swing.MenuBuilder.addItem( menu, createSubclipAction() );
                if( allowMarkers ) {
                    de.lanteno.swing.MenuBuilder.addItem( menu, createMarkerAction() );
                    // Image sequence export appears only when markers are allowed and the
                    // application context enables that feature.
                    if( appContext.isEnabled( de.lanteno.mediatool.services.Feature.EXPORT_IMAGE_SEQUENCE ) )
                        de.lanteno.swing.MenuBuilder.addItem( menu, services.create( de.lanteno.mediatool.images.ImageSequenceExport.class, Resources.getText("Player.Actions.ExportImageSequence"), player.getContentDescriptor() ) );
                }
                // The convert submenu is owned by the window that holds the frame button and
                // converts the range from in point to out point.
                JMenu convertSelection = createConvertMenu( de.lanteno.mediatool.Resources.getText( "Player.Actions.ConvertSelection" ), SwingUtilities.getWindowAncestor( frameMenuButton.getButton() ), ConversionRange.IN2OUT );
                // Enabled only while both in and out points are set, and kept in step by the
                // in/out listener registered below on each population of the menu.
                convertSelection.setEnabled( player.hasInOutPoints() );
                // disable this menu if there are no in/out point selected
                de.lanteno.base.ValueListener<MediaValue> inOutPointListener = (oldValue, newValue) -> convertSelection.setEnabled( player.hasInOutPoints() );
                player.addInPointListener( inOutPointListener );
                player.addOutPointListener( inOutPointListener );
                subscriptions.add( inOutPointListener );
                de.lanteno.swing.MenuBuilder.addItem( menu, convertSelection );
            };
            frameMenuButton = new de.lanteno.swing.MenuButton( getIcon( de.lanteno.swing.IconName.FRAME ), true, populator );
            frameMenuButton.getButton().setFocusable( false );
        }
        return (JButton)frameMenuButton.getButton();
    }

    public JButton getStepBackButton() {
        if( stepBackButton == null ) {
            stepBackButton = new javax.swing.JButton( actions.getStepBackwardAction() );
            stepBackButton.setIcon( getIcon( de.lanteno.swing.IconName.STEP_BACKWARD ) );
            de.lanteno.swing.StyleClassUtils.addStyleClasses( stepBackButton, de.lanteno.swing.StyleClass.NAKED );
            stepBackButton.setFocusable( false );
        }
        return stepBackButton;
    }

    public JButton getStepForwardButton() {
        if( stepForwardButton == null ) {
            stepForwardButton = new javax.swing.JButton( actions.getStepForwardAction() );
            stepForwardButton.setIcon( getIcon( de.lanteno.swing.IconName.STEP_FORWARD ) );
            de.lanteno.swing.StyleClassUtils.addStyleClasses( stepForwardButton, de.lanteno.swing.StyleClass.NAKED );
            stepForwardButton.setFocusable( false );
        }
        return stepForwardButton;
    }

    public JButton getSkipForwardButton() {
        if( skipForwardButton == null ) {
            skipForwardButton = new javax.swing.JButton( actions.getSkipForwardAction() );
            skipForwardButton.setIcon( getIcon( de.lanteno.swing.IconName.SKIP_FORWARD ) );
            de.lanteno.swing.StyleClassUtils.addStyleClasses( skipForwardButton, de.lanteno.swing.StyleClass.NAKED );
            skipForwardButton.setFocusable( false );
        }
        return skipForwardButton;
    }

    public JButton getSkipBackButton() {
        if( skipBackButton == null ) {
            skipBackButton = new javax.swing.JButton( actions.getSkipBackwardAction() );
            skipBackButton.setIcon( getIcon( de.lanteno.swing.IconName.SKIP_BACKWARD ) );
            de.lanteno.swing.StyleClassUtils.addStyleClasses( skipBackButton, de.lanteno.swing.StyleClass.NAKED );
            skipBackButton.setFocusable( false );
        }
        return skipBackButton;
    }

    public Component getVolumeControl() {
        return createVolumeControl( de.lanteno.swing.Theme.NO_INSETS );
    }

    /**
     * Builds a new panel on each call: mute button, slider and full-volume button in a row with
     * the given insets. Unlike the getters above, nothing is cached here.
     */
    public Component createVolumeControl( Insets insets ) {
        JPanel volumePanel = new JPanel();
        volumePanel.setLayout( new MigLayout( "gap 0, ay center, insets " + insets.top + " " + insets.left + " " + insets.bottom + " " + insets.right ) );
        volumePanel.setOpaque( false );
        // The slider runs from 0 to 20 and the volume is the slider value divided by 20. A volume
        // of 0.5 sets the slider to 10, and moving the slider to 7 stores 0.35; the cast
        // truncates, so a volume of 0.33 gives 6.6 and shows as 6.
        final int min = 0, max = 20;
        final JSlider volumeSlider = new JSlider( min, max, (int)( preferences.getVolume() * max ) );
        volumeSlider.setMinorTickSpacing( 1 );
        volumeSlider.setSnapToTicks( true );
        volumeSlider.addChangeListener( e -> preferences.setVolume( (float)volumeSlider.getValue() / (float)max ) );
        volumeSlider.setFocusable( false );
        final JButton muteButton = new JButton( getIcon( de.lanteno.swing.IconName.AUDIO_OFF ) );
        de.lanteno.swing.StyleClassUtils.addStyleClasses( muteButton, de.lanteno.swing.StyleClass.NAKED, de.lanteno.swing.StyleClass.BUTTON_NO_INSETS );
        // Mute goes through the player's registered "PlayerToggleMute" action, not through the
        // preferences; the volume button reads its icon from the preference volume.
        muteButton.addActionListener( e -> player.getActionRegistration().getAction( "PlayerToggleMute" ).actionPerformed( e ) );

        // When the volume preference changes elsewhere, the slider moves to match with the same
        // scaling by 20.
        bindings = de.lanteno.binding.ListenerBindings.bind( bindings, preferences.volumeProperty(), (observableValue, t, t1) -> volumeSlider.setValue( (int)(t1.floatValue() * max ) ) );
        muteButton.setFocusable( false );
        volumePanel.add( muteButton, "gapright 2" );
        volumePanel.add( volumeSlider, "growx" );
        final JButton fullVolumeButton = new JButton( getIcon( de.lanteno.swing.IconName.AUDIO_HIGH ) );
        de.lanteno.swing.StyleClassUtils.addStyleClasses( fullVolumeButton, de.lanteno.swing.StyleClass.NAKED, de.lanteno.swing.StyleClass.BUTTON_NO_INSETS );
        // Sets the volume preference to 1.0, which moves the slider to 20 through the binding
        // above.
        fullVolumeButton.addActionListener( e -> preferences.setVolume( 1 ) );
        fullVolumeButton.setFocusable( false );
        volumePanel.add( fullVolumeButton, "gapleft 7" );
        return volumePanel;
    }

    /**
     * Created only when the player has video; otherwise the field stays null and null is returned.
     * Once created, the same combo is returned on every call.
     */
    public JComboBox<de.lanteno.media.av.DecodeResolution> getResolutionCombo( boolean forceCreation ) {
        if( player.hasVideo() && resolutionCombo == null ) {
            CodecInfo codecInfo = player.getMediaStream().getCodecInfo();
            ListComboBoxModel<de.lanteno.media.av.DecodeResolution> model = new ListComboBoxModel<>( player.getDecodeResolutions() );
            resolutionCombo = new JComboBox<>( model );
            de.lanteno.swing.ComboBoxes.setTextRenderer( resolutionCombo, item ->
                    {
                        // The label comes from a resource key built from the enum name. The
                        // currently selected item gets a suffix, and the result is left-aligned
                        // and padded with spaces to at least 16 characters.
                        String resolutionString = de.lanteno.mediatool.Resources.getText( "Player.DecodeResolution." + item.name() );
                        if( resolutionCombo.getSelectedItem() == item )
                            resolutionString += " Resolution";
                        // pad to a fixed width
                        return String.format( "%1$-16s", resolutionString );
                    }
            );
            de.lanteno.swing.StyleClassUtils.addStyleClasses( resolutionCombo, de.lanteno.swing.StyleClass.BUTTON_BAR );
            resolutionCombo.setMaximumRowCount( 10 );
            resolutionCombo.setSelectedItem( player.getDecodeResolution() );
            // When the player changes resolution, the choice is remembered in the preferences
            // under the codec's string form and mirrored in the combo. Swing fires no item event
            // when the item is already selected, so the combo listener below does not send it
            // back.
            subscriptions.add( player.addDecodeResolutionListener( (oldValue, newValue ) -> {
                preferences.getDecodeResolutions().put( codecInfo.toString(), newValue );
                resolutionCombo.setSelectedItem( newValue );
            } ) );
            // Only SELECTED events reach the player; the matching DESELECTED event for the
            // previous item is ignored.
            resolutionCombo.addItemListener( e -> {
                if( e.getStateChange() == ItemEvent.SELECTED ) {
                    player.setDecodeResolution( (de.lanteno.media.av.DecodeResolution)e.getItem() );
                }
            } );
        }
        return resolutionCombo;
    }

    private Action createSubclipAction() {
        return createAction( "subclip", Resources.getText("Player.Actions.CreateSubclip") );
    }

    private Action createMarkerAction() {
        return createAction( "default", Resources.getText("Player.Actions.CreateMarkerFromSelection") );
    }

    /**
     * Fills a record builder from the current selection: no start when there is no in point, and a
     * duration only when both points are set, rounded to the video frame duration. With an in
     * point of 2s and an out point of 5s at 25 fps the duration is 3s in whole 40ms frames. The
     * media duration is converted to the position field's timebase and passed along with the
     * builder to a new RecordEditor.
     */
    private Action createAction( String type, String label ) {
        MediaRecordBuilder builder = new MediaRecordBuilder();
        builder.setType( type );
        MediaValue inPoint = player.getInPoint();
        MediaValue outPoint;
        if( inPoint != null ) {
            builder.setStart( inPoint );
            outPoint = player.getOutPoint();
            if( outPoint != null )
                builder.setDuration( outPoint.subtract( inPoint ).roundTo( getCurrentFrameRate() ) );
        }
        TimeBase preferredTimebase = getPositionField().getTimebase();
        long currentTimestamp = player.getMediaSource().getDuration().value;
        RecordEditor editor = services.create( RecordEditor.class, label, builder, player.getContentDescriptor(), preferredTimebase, true, preferredTimebase.convert( currentTimestamp ) );
        return new RecordEditorAction( this, editor );
    }

    private MediaValue getCurrentFrameRate() {
        MediaStream stream = player.getMediaStream();
        // Falls back to MediaValue.DEFAULT when there is no media stream or the stream carries no
        // video info, for example for audio-only media.
        return stream != null && stream.hasVideoInfo() ? stream.getVideoInfo().getFrameDuration() : MediaValue.DEFAULT;
    }

    public JMenu createConvertMenu( String title, Window owner, ConversionRange format ) {
        JMenu convertItem = new JMenu( title );
        de.lanteno.mediatool.actions.ActionMenus.populate( createConvertAction( owner, format ), convertItem );
        return convertItem;
    }

    public ActionGroup createConvertAction( Window owner, ConversionRange format ) {
        // Conversion candidates are filtered to suit the player's media. If the player has video,
        // a candidate must list VIDEO. If it has only audio, a candidate must list AUDIO. If it
        // has neither, every candidate passes. Each accepted candidate then gets the requested
        // range set on its convert settings.
        return ConvertActions.create( services, mediaModel, owner, () -> new Selection<>( MediaItems.forDescriptor( player.getContentDescriptor() ) ),
                // a candidate needs video if the player has video, otherwise audio if the player has audio
                candidate -> ( !player.hasVideo() || candidate.getMediaTypes().contains( de.lanteno.content.ClientContext.VIDEO ) )
                        && ( !player.hasAudio() || player.hasVideo() || candidate.getMediaTypes().contains( de.lanteno.content.ClientContext.AUDIO ) ),
                candidate -> candidate.getConvertSettings().setRange( format ), "ConvertItem", null, ActionType.CONVERT
        );
    }

    public AbstractButton getVolumeButton( PlaybackResult m ) {
        return getVolumeButton( m, null );
    }

    /**
     * The PlaybackResult and listener are captured only on the first call, because the button is
     * cached afterwards.
     */
    public AbstractButton getVolumeButton( PlaybackResult m, PopupMenuListener listener ) {
        if( volumeMenuButton == null ) {
            MenuPopulator populator = menu -> {
                menu.removeAll();
                if( listener != null )
                    menu.addPopupMenuListener( listener );

                menu.add( de.lanteno.swing.MenuBuilder.createMenuHeader( de.lanteno.mediatool.Resources.getText( "Player.Actions.Audio.Volume" ) ) );
                // The volume panel is built once with buttonInsets and added again on each rebuild
                // of the menu, so its slider keeps its bindings.
                if( volumePanel == null )
                    volumePanel = createVolumeControl( buttonInsets );
                menu.add( volumePanel );
                // Audio track items are added only when the playback result says the audio is
                // playable.
                if( m.isAudioPlayable() ) {
                    addAudioTrackItems( menu );
                }
            };
            // Any change to the volume preference refreshes the button's icon and emphasis through
            // refreshVolumeButton.
            bindings = de.lanteno.binding.ListenerBindings.bind( bindings, preferences.volumeProperty(), (observableValue, oldValue, newValue) -> refreshVolumeButton() );
            volumeMenuButton = new de.lanteno.swing.MenuButton( getVolumeIcon( preferences.getVolume() ), true, populator );
            updateVolumeStyle( volumeMenuButton.getButton(), preferences.getVolume() );
            volumeMenuButton.getButton().setFocusable( false );
        }
        return (AbstractButton)volumeMenuButton.getButton();
    }

    /**
     * Only called from the volume binding, which is registered just before the volume menu button
     * is assigned.
     */
    private void refreshVolumeButton() {
        volumeMenuButton.setIcon( getVolumeIcon( preferences.getVolume() ) );
        updateVolumeStyle( volumeMenuButton.getButton(), preferences.getVolume() );
    }

    private static void updateVolumeStyle( JComponent button, float level ) {
        // Only an exact zero volume counts as muted and gets the emphasized style; any value above
        // zero removes it.
        if( level == 0 ) {
            de.lanteno.swing.StyleClassUtils.addStyleClasses( button, de.lanteno.swing.StyleClass.EMPHASIZED );
        } else {
            de.lanteno.swing.StyleClassUtils.removeStyleClasses( button, de.lanteno.swing.StyleClass.EMPHASIZED );
        }
    }

    /**
     * Picks the icon by level: exactly 0 gives the muted icon tinted red, below 0.3 low, below 0.7
     * mid, otherwise high. For example 0.35 gives the mid icon in the surface colour.
     */
    private static Icon getVolumeIcon( float level ) {
        de.lanteno.swing.IconName icon;
        Color tint = de.lanteno.swing.Theme.SURFACE_COLOR;
        if( level == 0 ) {
            icon = de.lanteno.swing.IconName.AUDIO_OFF;
            tint = de.lanteno.swing.Theme.RED;
        }
        else if( level < 0.3 )
            icon = de.lanteno.swing.IconName.AUDIO_LOW;
        else
        if( level < 0.7 )
            icon = de.lanteno.swing.IconName.AUDIO_MID;
        else
            icon = de.lanteno.swing.IconName.AUDIO_HIGH;

        return de.lanteno.swing.SwingResources.getIcon( icon.getResourceName(), de.lanteno.swing.IconSize.REGULAR, tint );
    }

    /**
     * All items share one ButtonGroup, so at most one entry is checked across both tracks and
     * channels. Track numbers shown to the user are one-based.
     */
    public void addAudioTrackItems( JPopupMenu menu ) {
        ButtonGroup buttons = new ButtonGroup();
        List<AudioParams> streams = player.getMediaSource().getAudioStreams();
        boolean first = true;
        for( int a = 0; a < streams.size(); a++ ) {
            AudioParams streamCandidate = streams.get( a );
            // A track counts as selected when its index equals that of the player's first active
            // audio stream.
            AudioParams bestAudioStream = player.getActiveAudioStreams().get( 0 );
            boolean isSelected =  streamCandidate.getIndex() == bestAudioStream.getIndex();
            AudioStreamFormat format = streamCandidate.getFormat();
            // Tracks whose first channel layout is DISCRETE get their own header plus one item per
            // channel, and first is reset so that a later non-discrete track opens a new shared
            // header. For tracks stereo, discrete two-channel and stereo, the menu reads: shared
            // header and track 1; track 2 header with channels 1 and 2; shared header again and
            // track 3.
            if( format.getChannelLayouts().getFirst() == ChannelLayout.DISCRETE ) {
                menu.add( de.lanteno.swing.MenuBuilder.createMenuHeader( de.lanteno.mediatool.Resources.formatText( "Player.Actions.Audio.Tracks.Num", a + 1 ) ) );
                first = true;
                // discrete speakers are handled as separate channels
                for( int b = 0; b < format.getChannelCount(); b++ ) {
                    final int channelNumber = b;
                    // A channel item is checked when the player's current channel number equals
                    // this loop's index.
                    boolean isChannelActive = player.getAudioChannels().getChannel() == b;
                    JCheckBoxMenuItem audioTrackMenuItem = new JCheckBoxMenuItem( de.lanteno.mediatool.Resources.formatText( "Player.Actions.Audio.Channels.Num", b + 1 ) );
                    // Selecting a channel first switches to its track, then routes playback to
                    // that channel.
                    audioTrackMenuItem.addActionListener( e -> {
                        selectAudioTrack( streamCandidate );
                        player.getAudioChannels().setChannel( channelNumber );
                    } );
                    audioTrackMenuItem.setAlignmentX( Component.LEFT_ALIGNMENT );
                    audioTrackMenuItem.setSelected( isChannelActive );
                    buttons.add( audioTrackMenuItem );
                    de.lanteno.swing.MenuBuilder.addItem( menu, audioTrackMenuItem );
                }
            } else {
                if( first ) {
                    first = false;
                    // shared label for all "non-discrete" tracks
                    menu.add( de.lanteno.swing.MenuBuilder.createMenuHeader( de.lanteno.mediatool.Resources.getText( "Player.Actions.Audio.Tracks" ) ) );
                }
                JCheckBoxMenuItem audioTrackMenuItem = new JCheckBoxMenuItem( de.lanteno.mediatool.Resources.formatText( "Player.Actions.Audio.Tracks.Num", a + 1 ) );
                audioTrackMenuItem.addActionListener( e -> selectAudioTrack( streamCandidate ) );
                audioTrackMenuItem.setAlignmentX( Component.LEFT_ALIGNMENT );
                audioTrackMenuItem.setSelected( isSelected );
                buttons.add( audioTrackMenuItem );
                de.lanteno.swing.MenuBuilder.addItem( menu, audioTrackMenuItem );
            }
        }
    }

    /**
     * Returns early when the stream is already active. Otherwise its index is remembered for the
     * stop button.
     */
    private void selectAudioTrack(AudioParams audioBlock ) {
        // do nothing if we have selected this track already
        if( player.getActiveAudioStreams().contains( audioBlock ) )
            return;

        selectedAudioTrack = audioBlock.getIndex();
        // At or before position zero the stream is looked up again by index in the media source's
        // own list and that instance is selected; when no stream has the index,
        // IllegalStateException is thrown. Past position zero the given instance is selected
        // directly.
        if( player.getPosition().value <= 0L && selectedAudioTrack != -1 ) {
            for( AudioParams getAudioCandidate : player.getMediaSource().getAudioStreams() ) {
                if( getAudioCandidate.getIndex() == selectedAudioTrack ) {
                    player.selectAudioStream( getAudioCandidate );
                    return;
                }
            }
            throw new IllegalStateException( "No matching audio stream" );
        }
        player.selectAudioStream( audioBlock );
        selectedAudioTrack = audioBlock.getIndex();
    }

    public Action getClonePlayerAction() {
        return new ClonePlayerAction( this, de.lanteno.mediatool.Resources.getText( "Player.Actions.ClonePlayer" ) );
    }

    public Action getSaveFrameAction() {
        return new SaveFrameAction( this, de.lanteno.mediatool.Resources.getText( "Player.Actions.SaveFrame" ) );
    }

    public Action getClearInAndOutAction() {
        return new ClearInAndOutAction( this, de.lanteno.mediatool.Resources.getText( "Player.Actions.ClearInAndOut" ) );
    }

    /**
     * Lazily creates and returns the position field.
     */
    public PositionField getPositionField() {
        // The field's range is 0 to the duration in its timebase minus one; a duration of 250
        // units gives positions 0 to 249. The start timestamp depends on the "zeroBasedTimeCode"
        // setting. Any failure during setup is rethrown unchecked, so later calls try again.
        if( positionField == null ) {
            try {
                MediaSource source = player.getMediaSource();
                TimeBase timeField = TimecodeUtils.getTimebase( source );
                log.debug( "initializing position field with timebase {}", timeField );
                long currentTimestamp = TimecodeUtils.getStartTimestamp( timeField, source.getStartTime(), config.getSettings().getBoolean( "zeroBasedTimeCode" ) );
                positionField = new PositionField( this, currentTimestamp, 0, timeField, 0, timeField.convert( source.getDuration().value ) - 1 );
                PositionUpdater changeListener = new PositionUpdater( this );
                // When the player reaches INITIALIZED the field is reset to position zero on the
                // Swing thread.
                de.lanteno.base.ValueListener<PlayerState> stateListener = (source2, state) -> {
                    if( state == PlayerState.INITIALIZED ) {
                        SwingUtilities.invokeLater( () -> {
                            positionField.setPosition( 0 );
                        } );
                    }
                };
                subscriptions.add( player.addPositionListener( changeListener ) );
                subscriptions.add( player.addStateListener( stateListener ) );
            } catch( Exception e ) {
                throw new RuntimeException( e );
            }
        }
        return positionField;
    }

    /**
     * Lazily creates and returns a read-only position field that follows the player position.
     */
    public ReadOnlyPositionField getReadOnlyPositionField() {
        // Uses the same timebase and start timestamp rules as the editable field. On INITIALIZED
        // it shows the start timestamp again, and this listener, unlike the one for the editable
        // field, updates the field directly without invokeLater.
        if( readOnlyPositionField == null ) {
            try {
                MediaSource source = player.getMediaSource();
                TimeBase timebase = TimecodeUtils.getTimebase( source );
                long timestamp = TimecodeUtils.getStartTimestamp( timebase, source.getStartTime() , config.getSettings().getBoolean( "zeroBasedTimeCode" ) );
                log.debug( "initializing read only position field with timebase {}", timebase );
                readOnlyPositionField = new ReadOnlyPositionField( timebase, timestamp, player.getTimeFormat() );
                readOnlyPositionField.setForeground( de.lanteno.swing.Theme.SURFACE_COLOR );
                readOnlyPositionField.setFont( de.lanteno.swing.ButtonFonts.TIMECODE );
                readOnlyPositionField.setFocusable( false );
                ReadOnlyPositionUpdater changeListener = new ReadOnlyPositionUpdater( this, timebase, timestamp );
                de.lanteno.base.ValueListener<PlayerState> stateListener = (source2, state) -> {
                    if( state == PlayerState.INITIALIZED ) {
                        readOnlyPositionField.setTimestamp( timebase.convert( timestamp ) );
                    }
                };
                subscriptions.add( player.addPositionListener( changeListener ) );
                subscriptions.add( player.addStateListener( stateListener ) );
            } catch( Exception e ) {
                throw new RuntimeException( e );
            }
        }
        return readOnlyPositionField;
    }

    public ReadOnlyPositionField getDurationField() {
        // Shows the media duration converted to the source timebase and is not updated afterwards;
        // no listener is registered for it.
        if( durationField == null ) {
            TimeBase timeField = TimecodeUtils.getTimebase( player.getMediaSource() );
            long currentTimestamp = timeField.convert( player.getMediaSource().getDuration().value );
            durationField = new ReadOnlyPositionField( timeField, currentTimestamp, player.getTimeFormat() );
            durationField.setForeground( de.lanteno.swing.Theme.SURFACE_COLOR );
            durationField.setFont( de.lanteno.swing.ButtonFonts.TIMECODE );
            durationField.setFocusable( false );
        }
        return durationField;
    }

}
