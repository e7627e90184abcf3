package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;

import de.lanteno.base.CallStack;
import de.lanteno.base.Disposer;
import de.lanteno.content.ContentTypeException;
import de.lanteno.content.Digest;
import de.lanteno.media.av.AudioFormat;
import de.lanteno.media.av.TimeMode;
import de.lanteno.media.av.info.AudioParams;
import de.lanteno.media.av.info.MediaInfo;
import de.lanteno.media.av.info.StreamInfo;
import de.lanteno.media.av.opengl.GLException;
import de.lanteno.media.av.opengl.GLVersionException;
import de.lanteno.media.player.PlayerState;
import de.lanteno.media.player.VideoTrackInfo;
import de.lanteno.media.player.windows.ComponentPanel;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.events.PlayerEvent;
import de.lanteno.mediatool.playback.DurationField;
import de.lanteno.mediatool.playback.PlayerControls;
import de.lanteno.mediatool.playback.PositionField;
import de.lanteno.mediatool.playback.TimelinePlayer;
import de.lanteno.mediatool.playback.Viewer;
import de.lanteno.mediatool.playback.ViewerClassBinding;
import de.lanteno.process.Platform;
import de.lanteno.ui.PanelBorder;
import de.lanteno.ui.action.ActionSet;
import de.lanteno.swing.ButtonBar;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.LayoutSizes;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.SpinnerStyle;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXPanel;

/**
 * Hosts the player for owner.item and shows one of three views: a spinner while a player is being
 * prepared, the full player UI once it is ready, or a message when the item cannot be played. All
 * methods must run on the event thread.
 */
class PlayerPanel extends JPanel {

    /**
     * Set by activate and cleared by deactivate even when no player gets created. While true,
     * further activate calls do nothing.
     */
    private boolean active; // the player switch

    /**
     * The player UI is built only when this is true and owner.player is set. It is set only when
     * prepare succeeds while the panel is still active.
     */
    private boolean playerReady;

    /**
     * True from player creation until the prepare callback finishes. It blocks a second concurrent
     * creation and makes rebuild show the spinner.
     */
    private boolean creating;

    final MediaPanel owner;

    PlayerPanel(MediaPanel owner) {
        // Five rows, with the second one growing. The spinner and the video component use it to
        // take the remaining height.
        super(new MigLayout("insets 0, gap 0, wmin 545, fill", "", "[][grow][][][]"));
        this.owner = owner;
        setBackground(UIManager.getColor("nimbusBlueGrey"));
        setBorder(BorderFactory.createEmptyBorder());
        rebuild();
    }

    /**
     * Creating a player is asynchronous: this returns at once and the prepare callback installs
     * the player later. Nothing is created when owner.volume is null, the item is unsupported, or
     * a creation is already pending. active still stays true in those cases.
     */
    public void activate(PlayerRequest request) {
        ThreadChecks.assertEventDispatchThread();
        MediaPanel.log.debug("Activating player for {}, panel {}", owner.item, System.identityHashCode(owner));

        if (MediaPanel.log.isTraceEnabled()) {
            MediaPanel.log.trace("Call stack: " + CallStack.capture(1, 5));
        }

        if (active) {
            return;
        }
        active = true;
        if (owner.volume == null || !owner.playbackSupport.isSupported(owner.item) || creating) {
            return;
        }
        creating = true;
        MediaPanel.log.debug("Creating player for {}, player instance count {}", owner.item, MediaPanel.playerCount.get());
        final TimelinePlayer player = owner.playerFactory.create(owner.item);
        // Counted right after creation. Every path that drops this instance decrements the count
        // again, so it stays balanced.
        MediaPanel.playerCount.incrementAndGet();
        // cause is null on success. The finally block calls rebuild, which checks the event
        // thread, so this callback has to arrive on that thread.
        player.prepare(cause -> {
            try {
                if (cause != null) {
                    MediaPanel.log.error("VideoPlayer.prepare() failed while activating player", cause);
                    // the catch block below disposes the player and updates the count
                    throw new RuntimeException("Initializing player failed", cause);
                }
                if (owner.playerCallback != null) {
                    owner.playerCallback.playerCreated(player);
                }
                // after this point we have an active player here!
                if (active) {
                    playerReady = true;
                    owner.player = player;

                } else {
                    MediaPanel.log.debug("player deactivated while player instance was built");
                    Disposer.dispose(player);
                    MediaPanel.playerCount.decrementAndGet();
                }
            } catch (Exception e) {
                MediaPanel.log.error("Error initializing player for " + owner.item, e);
                Disposer.dispose(player);
                MediaPanel.playerCount.decrementAndGet();
            } finally {
                // Cleared before rebuild so the spinner is replaced by either the player UI or an
                // empty panel.
                creating = false;
                rebuild();
                // Skipped when preparation failed or the panel was deactivated in the meantime.
                if (owner.player != null) {
                    // bind the requested renderers
                    if (request.rendererClasses != null) {
                        for (Class rendererFactoryClass : request.rendererClasses) {
                            new ViewerClassBinding(owner.player.getViewer(), rendererFactoryClass).enable(true);
                        }
                        owner.player.getViewer().refresh();
                    }

                    MediaInfo currentInfo = owner.player.getMediaInfo();
                    MediaInfo requestInfo = request.mediaInfo;

                    // first set the view state
                    if (currentInfo != null && requestInfo != null) {

                        StreamInfo currentStream = currentInfo.getStreamInfo();
                        StreamInfo requestStream = requestInfo.getStreamInfo();
                        // In/out points and position are restored only when the stream ids match,
                        // since positions taken from another stream would not apply. The in/out
                        // points are set before the position.
                        if (currentStream != null && requestStream != null &&
                                currentStream.getId().equals(requestStream.getId())) {
                            owner.player.setInOutPoints(request.inOut, request.position);
                            owner.player.setPosition(request.position);
                        }

                        // The requested audio track index is honoured only when both sides have
                        // the same number of audio tracks. request.audioParams must be non-null to
                        // get past this point.
                        if (!currentInfo.getAudioParams().isEmpty() &&
                                currentInfo.getAudioParams().size() == requestInfo.getAudioParams().size()) { // same audio stream sizes

                            // The first entry of getAudioTracks is taken as the track currently in
                            // use. A switch happens only if a track with the requested index
                            // exists.
                            if (((AudioParams) owner.player.getAudioTracks().getFirst()).getIndex() != request.audioParams.getIndex()) { // select the requested audio track
                                currentInfo.getAudioParams().stream().filter(ap -> ap.getIndex() == request.audioParams.getIndex()).findFirst()
                                        .ifPresent(ap -> owner.player.setAudioTrack(ap));
                            }

                            AudioFormat playerFormat = ((AudioParams) owner.player.getAudioTracks().getFirst()).getFormat();
                            // The video track is switched only when the player's audio format is
                            // DISCRETE at its first mode and has the same channel count as the
                            // request.
                            if (TimeMode.DISCRETE.equals(playerFormat.getModes().getFirst()) &&
                                    playerFormat.getChannels() == request.audioParams.getFormat().getChannels() &&
                                    owner.player.getVideoTrack().getIndex() != request.videoTrack) {
                                owner.player.getVideoTrack().setVideoTrack(request.videoTrack);
                            }

                        }
                    }

                    // post new state
                    owner.eventBus.post(new PlayerEvent(owner.player, owner.player.getState()));

                    // forward player state changes to the event bus
                    owner.player.subscribeStateChange((o, n) -> owner.eventBus.post(new PlayerEvent(player, n)));
                    // play video once
                    owner.player.playOnce();
                }
            }
        });
    }

    /**
     * Safe to call repeatedly. If a creation is still pending, owner.player is null here, and the
     * prepare callback disposes the new instance once it sees active is false.
     */
    void deactivate() {
        ThreadChecks.assertEventDispatchThread();
        MediaPanel.log.debug("Deactivating player for {}, panel {}", owner.item, System.identityHashCode(owner));

        if (MediaPanel.log.isTraceEnabled()) {
            MediaPanel.log.trace("Call stack: " + CallStack.capture(1, 5));
        }

        if (!active) {
            MediaPanel.log.debug("Player already inactive for {}, panel {}", owner.item, System.identityHashCode(owner));
            return;
        }
        active = false;

        if (owner.player != null) {
            MediaPanel.log.debug("Getting rid of player for {}, panel {}", owner.item, System.identityHashCode(owner));
            TimelinePlayer player = owner.player;
            // Cleared before disposing so that a rebuild or other code never reaches a disposed
            // player.
            owner.player = null;
            MediaPanel.log.debug("Stopping/Disposing player for {}, panel {}", owner.item, System.identityHashCode(owner));
            try {
                player.dispose();
            } catch (Exception e) {
                MediaPanel.log.error("Error disposing player", e);
            }
            // Decremented outside the try so the count stays balanced even when dispose throws.
            MediaPanel.playerCount.decrementAndGet();
            rebuild();
            owner.eventBus.post(new PlayerEvent(owner.player, PlayerState.DISPOSED));
        } else {
            MediaPanel.log.debug("No player to dispose for {}, panel {}", owner.item, System.identityHashCode(owner));
            rebuild();
        }
    }

    /**
     * Discards all children and rebuilds them from creating, playerReady and owner.player. The
     * method is final because the constructor calls it. When no branch applies, for example a
     * supported item that is inactive, the panel is left empty.
     */
    final void rebuild() {
        ThreadChecks.assertEventDispatchThread();

        MediaPanel.log.debug("rebuilding representation canvas UI for {}, player active = {}", owner.item, active);
        if (MediaPanel.log.isTraceEnabled()) {
            MediaPanel.log.trace("Call stack: " + CallStack.capture(1, 5));
        }

        removeAll();

        // The empty label fills the first row so the spinner lands in the growing second row and
        // is centred there.
        if (creating) {
            add(new JLabel(), "wrap");
            add(ComponentUtils.createSpinningProgressBar(SpinnerStyle.BARS), "center, pushy, ay center");

        } else if (owner.player != null && playerReady) {
            MediaPanel.log.debug("Building player UI for {}", owner.item);

            // player controls
            PlayerControls controls = owner.player.getActionBar();
            // player viewer
            Viewer viewer = owner.player.getViewer();

            // content type of the item
            Digest dig;
            try {
                dig = owner.item.getDigest();
                // A missing digest becomes an IllegalStateException, and an IOException is
                // rethrown as ContentTypeException. Either one aborts the rebuild after removeAll.
                Preconditions.checkState(dig != null, "Content type could not be determined for " + owner.item);
            } catch (IOException e) {
                throw new ContentTypeException("Error determining content type for " + owner.item, e);
            }

            // Only video or audio content gets a player UI.
            Preconditions.checkState(dig.isVideo() || dig.isAudio(), "Invalid content type for " + owner.item);

            // re-bind shortcuts

            // overall actions for browse mode
            owner.player.createActions(owner.features).bind(owner, 1).build();

            // player actions for browse mode
            ActionSet.of(owner, 2)
                    .add("PlayerUnsetInOutMode", controls.getClipAction())
                    .build();

            // add viewer controls
            if (owner.features.hasVideo()) {

                JXPanel viewerControlsPanel = new JXPanel(new MigLayout(
                        DpiScaler.insets(4, 0, 4, 0) + ", gap 0, fill",
                        // columns
                        "push[][]"));
                viewerControlsPanel.setBackground(Theme.DARK_36);
                viewerControlsPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.WHITE_50));

                List<JComponent> comps = new ArrayList<>();

                // The resolution combo appears only when there are several streams, and then it
                // opens the button bar.
                if (owner.player.getStreams().size() > 1) {
                    JComboBox resolutionCombo = controls.getResolutionCombo(true);
                    StyleClassUtils.addStyleClasses(resolutionCombo, StyleClass.BUTTON_BAR, StyleClass.FIRST);
                    resolutionCombo.addActionListener(owner.comboListener);
                    comps.add(resolutionCombo);
                }

                JComboBox sizeCombo = viewer.getSizeCombo(true);
                // The size combo carries the FIRST style only when it is the leftmost item, that
                // is, when no resolution combo was added.
                if (owner.player.getStreams().size() > 1) {
                    StyleClassUtils.addStyleClasses(sizeCombo, StyleClass.BUTTON_BAR);
                } else {
                    StyleClassUtils.addStyleClasses(sizeCombo, StyleClass.BUTTON_BAR, StyleClass.FIRST);
                }
                sizeCombo.addActionListener(owner.comboListener);
                comps.add(sizeCombo);

                JButton actionButton = viewer.getActionButton(owner.actionContext);
                StyleClassUtils.addStyleClasses(actionButton, StyleClass.BUTTON_BAR);
                comps.add(actionButton);

                JButton closeButton = viewer.getCloseButton();
                StyleClassUtils.addStyleClasses(closeButton, StyleClass.BUTTON_BAR, StyleClass.LAST);
                comps.add(closeButton);
                // Button bar order: resolution, size, action, close. FIRST and LAST mark its two
                // ends.
                viewerControlsPanel.add(new ButtonBar(1, comps));

                add(viewerControlsPanel, "growx, wrap");
            }

            // embed viewer
            if (owner.features.hasVideo()) {
                Component videoPlayerComponent = (Component) owner.player.getComponent();
                // A null component means there is nothing to render, so an audio icon takes its
                // place.
                if (videoPlayerComponent == null) {
                    // show an audio symbol when there is no video component
                    JLabel audioIconLabel = new JLabel(
                            SwingResources.getIcon(IconName.AUDIO.getName(), IconSize.XXX_LARGE, Theme.DARK_BACKGROUND));
                    audioIconLabel.setHorizontalAlignment(JLabel.CENTER);
                    videoPlayerComponent = audioIconLabel;
                }
                // forward mouse events on the player to the owner
                videoPlayerComponent.addMouseListener(owner.mouseListener);
                // Adding the component can raise GLException. The error branch returns early,
                // which skips the playback controls and the final revalidate.
                try {
                    // on Windows the component is wrapped in a panel
                    add(Platform.isWindows()
                            ? new ComponentPanel(videoPlayerComponent)
                            : videoPlayerComponent, "grow, wrap, hmin 240");


                } catch (GLException e) {
                    String errorMessage;
                    if (e instanceof GLVersionException ex) {
                        errorMessage = Resources.formatText("AVMetaDataPanel.Overview.Labels.GLVersionNotSupported", ex.getRequired(), ex.getFound());
                    } else {
                        errorMessage = Resources.formatText("AVMetaDataPanel.Overview.Labels.GLFailed", e.getMessage());
                    }
                    // Drops the viewer controls bar that was already added, so only the error
                    // message remains.
                    removeAll();
                    // error message
                    owner.setPanelContent(this, errorMessage, false);
                    revalidate();
                    return;
                }
            } else {
                owner.setPanelContent(this, null, false);
            }

            Color panelBackground = Theme.PALETTE[2];

            // panel for playback controls
            JPanel controlsPanel = new JPanel(new MigLayout("insets " + (owner.features.hasVideo() ? LayoutSizes.gap - 3 : LayoutSizes.gap + 1) + " 0 " + LayoutSizes.gap + " 0, gapy 0", "[grow]"));
            controlsPanel.setBackground(panelBackground);
            if (owner.features.hasVideo()) {
                controlsPanel.setBorder(new PanelBorder(5, 1, true, true));
            } else {
                controlsPanel.setBorder(new PanelBorder(1, 1, true, false));
            }
            add(controlsPanel, "growx");

            // top playback controls
            JXPanel topControlsPanel = new JXPanel(new MigLayout("insets 0 " + LayoutSizes.border + " 0 " + LayoutSizes.border, "[][grow][]"));
            topControlsPanel.setBackground(panelBackground);

            // clip/in/out
            JXPanel clipSubPanel1 = new JXPanel(new MigLayout("insets 0, gapx 0"));
            clipSubPanel1.setBackground(panelBackground);
            clipSubPanel1.add(owner.createControl(controls.getMarkerButton()), "gapleft 0");

            clipSubPanel1.add(owner.createControl(controls.getInPointButton()), "gapleft 5");
            clipSubPanel1.add(owner.createControl(controls.getOutPointButton()), "gapleft 0");

            clipSubPanel1.add(controls.getFrameButton(owner.features.hasVideo(), owner.actionContext), "gapleft 5");
            // The left and right groups share the sizegroup "leftright" and so get equal widths,
            // which keeps the play controls centred in the middle column.
            topControlsPanel.add(clipSubPanel1, "sizegroup leftright");

            // jump and play/pause
            JPanel clipSubPanel2 = new JPanel(new MigLayout("insets 0, gapx 0, aligny center"));
            clipSubPanel2.setBackground(panelBackground);
            // The sizegroup "playctrl" gives every transport button the same size.
            clipSubPanel2.add(owner.createControl(controls.getSkipBackButton()), "sizegroup playctrl");

            clipSubPanel2.add(owner.createControl(controls.getStepBackButton()), "sizegroup playctrl");
            clipSubPanel2.add(owner.createControl(controls.getPlayButton()), "gapleft 7, sizegroup playctrl");
            clipSubPanel2.add(owner.createControl(controls.getStopButton()), "gapright 5, sizegroup playctrl");

            clipSubPanel2.add(owner.createControl(controls.getStepForwardButton()), "sizegroup playctrl");
            clipSubPanel2.add(owner.createControl(controls.getSkipForwardButton()), "sizegroup playctrl");
            topControlsPanel.add(clipSubPanel2, "alignx center");

            // volume/dbs and playback rate
            JPanel clipSubPanel3 = new JPanel(new MigLayout("insets 0, gapx 0, alignx right, aligny center"));
            clipSubPanel3.setBackground(panelBackground);


            clipSubPanel3.add(owner.createControl(controls.getLoopButton()), "gapright 4");

            if (owner.features.hasVideo() || owner.features.hasAudio()) {
                clipSubPanel3.add(controls.getVolumeButton(owner.volume, owner.actionContext));
            }

            VideoTrackInfo videoState = owner.player.getVideoTrack();
            // The rate button needs audio and a supported video track state.
            if (owner.features.hasAudio() && VideoTrackInfo.isSupported(videoState)) {
                clipSubPanel3.add(controls.getRateButton(owner.features, owner.actionContext), "gapleft 5");
            }
            topControlsPanel.add(clipSubPanel3, "sizegroup leftright, alignx right");

            controlsPanel.add(topControlsPanel, "growx, wrap");

            // timeline
            JPanel timeSubPanel = new JXPanel(new MigLayout("insets 0 " + (LayoutSizes.border + 3) + " 0 " + (LayoutSizes.border + 3), "[]6[grow]6[]"));
            timeSubPanel.setBackground(panelBackground);
            PositionField positionField = controls.getPositionField();
            DurationField durationField = controls.getDurationField();
            JComponent timeline = controls.getTimeline();
            timeline.addMouseListener(owner.mouseListener);

            timeSubPanel.add(positionField, "ax left");
            timeSubPanel.add(timeline, "growx, growy, alignx center");
            timeSubPanel.add(durationField, "ax right");
            controlsPanel.add(timeSubPanel, "growx, wrap, gaptop 2");

        } else if (!owner.playbackSupport.isSupported(owner.item)) {
            owner.setPanelContent(this, Resources.getText("AVMetaDataPanel.Overview.Labels.PlaybackNotSupported"), true);
        }

        // Needed after removeAll and add so the layout is recomputed.
        revalidate();
    }

}
