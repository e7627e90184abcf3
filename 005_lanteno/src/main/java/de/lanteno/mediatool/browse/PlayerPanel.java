package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;

import de.lanteno.base.DebugDumps;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FsException;
import de.lanteno.media.av.opengl.GlException;
import de.lanteno.media.av.opengl.VersionException;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.player.windows.ComponentPanel;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.controls.ExtensionFilter;
import de.lanteno.mediatool.controls.MediaPlayerControls;
import de.lanteno.mediatool.controls.PlaybackController;
import de.lanteno.mediatool.controls.PlayerViewControls;
import de.lanteno.mediatool.events.PlayerStateEvent;
import de.lanteno.mediatool.filter.AVMetaDataPanel;
import de.lanteno.mediatool.filter.OverviewItem;
import de.lanteno.process.Platform;
import de.lanteno.ui.EdgeShadowBorder;
import de.lanteno.ui.action.ContextMenuBuilder;
import de.lanteno.swing.ButtonBar;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.IconName;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.ProgressBarStyle;
import de.lanteno.swing.Size;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.plaf.dark.DarkGradientPainter;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXPanel;

/**
 * Hosts the player for owner.metadataSource and shows one of three views: a spinner while a
 * player is being prepared, the full player UI once it is ready, or a message when the item cannot
 * be played. All methods must run on the event thread.
 */
public class PlayerPanel extends JPanel {

    /**
     * Set by showItem and cleared by reset even when no player gets created. While true,
     * further showItem calls do nothing.
     */
    private boolean active; // the player switch

    /**
     * The player UI is built only when this is true and owner.player is set. It is set only when
     * prepare succeeds while the panel is still active.
     */
    private boolean playerReady;

    /**
     * True from player creation until the prepare callback finishes. It blocks a second concurrent
     * creation and makes refresh show the spinner.
     */
    private boolean creating;

    final AVMetaDataPanel owner;

    public PlayerPanel(AVMetaDataPanel owner) {
        // Five rows, with the second one growing. The spinner and the video component use it to
        // take the remaining height.
        super(new MigLayout("insets 0, gap 0, wmin 545, fill", "", "[][grow][][][]"));
        this.owner = owner;
        setBackground(UIManager.getColor("nimbusBlueGrey"));
        setBorder(BorderFactory.createEmptyBorder());
        refresh();
    }

    /**
     * Creating a player is asynchronous: this returns at once and the prepare callback installs
     * the player later. Nothing is created when owner.technicalMetadata is null, the item is not
     * playable, or a creation is already pending. active still stays true in those cases.
     */
    public void showItem(OverviewItem request) {
        ThreadChecks.assertEventDispatchThread();
        AVMetaDataPanel.LOG.debug("Activating player for {}, panel {}", request.getSource(), System.identityHashCode(owner));

        if (AVMetaDataPanel.LOG.isTraceEnabled()) {
            AVMetaDataPanel.LOG.trace("Call stack: " + DebugDumps.getCurrentStackTraceString(1, 5));
        }

        if (active) {
            return;
        }
        active = true;
        if (owner.technicalMetadata == null || !isPlayable() || creating) {
            return;
        }
        creating = true;
        AVMetaDataPanel.LOG.debug("Creating player for {}, player instance count {}", request.getSource(), AVMetaDataPanel.instanceCount.get());
        final PlaybackController player = owner.services2.createOpenWithTask(request.getSource());
        // Counted right after creation. Every path that drops this instance decrements the count
        // again, so it stays balanced.
        AVMetaDataPanel.instanceCount.incrementAndGet();
        // cause is null on success. The finally block calls refresh, which checks the event
        // thread, so this callback has to arrive on that thread.
        player.prepareAsync(cause -> {
            try {
                if (cause != null) {
                    AVMetaDataPanel.LOG.error("VideoPlayer.prepare() failed while activating player", cause);
                    // the catch block below disposes the player and updates the count
                    throw new RuntimeException("Initializing player failed", cause);
                }
                // after this point we have an active player here!
                if (active) {
                    playerReady = true;
                    owner.player = player;
                    player.initActions(owner.featureFlags);
                } else {
                    AVMetaDataPanel.LOG.debug("player deactivated while player instance was built");
                    player.dispose();
                    AVMetaDataPanel.instanceCount.decrementAndGet();
                }
            } catch (Exception e) {
                AVMetaDataPanel.LOG.error("Error initializing player for " + request.getSource(), e);
                if (owner.player == player) {
                    owner.player = null;
                    playerReady = false;
                }
                player.dispose();
                AVMetaDataPanel.instanceCount.decrementAndGet();
            } finally {
                // Cleared before refresh so the spinner is replaced by either the player UI or an
                // empty panel.
                creating = false;
                refresh();
                // Skipped when preparation failed or the panel was deactivated in the meantime.
                if (owner.player != null) {
                    // bind the requested renderers
                    if (request.rendererClasses != null) {
                        for (Class rendererFactoryClass : request.rendererClasses) {
                            new ExtensionFilter(owner.player.getViewHelper(), rendererFactoryClass).setActive(true);
                        }
                        owner.player.getViewHelper().refreshFilters();
                    }

                    MediaContainer currentInfo = owner.player.getMediaFormat();
                    MediaContainer requestInfo = request.mediaInfo;

                    // first set the view state
                    if (currentInfo != null && requestInfo != null) {

                        VideoStream currentStream = currentInfo.getMainVideoStream();
                        VideoStream requestStream = requestInfo.getMainVideoStream();
                        // In/out points and position are restored only when the stream ids match,
                        // since positions taken from another stream would not apply. The in/out
                        // points are set before the position.
                        if (currentStream != null && requestStream != null &&
                                currentStream.getTrackId() == requestStream.getTrackId()) {
                            owner.player.setInOutPoints(request.inOut, request.position);
                            owner.player.seek(request.position);
                        }

                        // The requested audio track index is honoured only when both sides have
                        // the same number of audio tracks. request.audioParams must be non-null to
                        // get past this point.
                        if (!currentInfo.getAudioStreams().isEmpty() &&
                                currentInfo.getAudioStreams().size() == requestInfo.getAudioStreams().size()) { // same audio stream sizes

                            // The first entry of getAudioStreams is taken as the track currently in
                            // use. A switch happens only if a track with the requested index
                            // exists.
                            if (owner.player.getAudioStreams().getFirst().getTrackIndex() != request.audioParams.getTrackIndex()) { // select the requested audio track
                                currentInfo.getAudioStreams().stream().filter(ap -> ap.getTrackIndex() == request.audioParams.getTrackIndex()).findFirst()
                                        .ifPresent(ap -> owner.player.setAudioStream(ap));
                            }

                            ChannelLayout playerFormat = owner.player.getAudioStreams().getFirst().getChannelLayout();
                            // The audio channel is switched only when the player's channel layout is
                            // DISCRETE at its first channel and has the same channel count as the
                            // request.
                            if (ChannelType.DISCRETE.equals(playerFormat.getChannelTypes().getFirst()) &&
                                    playerFormat.getChannelCount() == request.audioParams.getChannelLayout().getChannelCount() &&
                                    owner.player.getAudioOutput().getLoopCount() != request.videoTrack) {
                                owner.player.getAudioOutput().setLoopCount(request.videoTrack);
                            }

                        }
                    }

                    // post new state
                    owner.eventBus2.publish(new PlayerStateEvent(owner.player, owner.player.getState()));

                    // forward player state changes to the event bus
                    owner.player.addStateListener((o, n) -> owner.eventBus2.publish(new PlayerStateEvent(player, n)));
                    // play video once
                    owner.player.clearRange();
                }
            }
        });
    }

    /**
     * Safe to call repeatedly. If a creation is still pending, owner.player is null here, and the
     * prepare callback disposes the new instance once it sees active is false.
     */
    public void reset() {
        ThreadChecks.assertEventDispatchThread();
        AVMetaDataPanel.LOG.debug("Deactivating player for {}, panel {}", owner.metadataSource, System.identityHashCode(owner));

        if (AVMetaDataPanel.LOG.isTraceEnabled()) {
            AVMetaDataPanel.LOG.trace("Call stack: " + DebugDumps.getCurrentStackTraceString(1, 5));
        }

        if (!active) {
            AVMetaDataPanel.LOG.debug("Player already inactive for {}, panel {}", owner.metadataSource, System.identityHashCode(owner));
            return;
        }
        active = false;

        if (owner.player != null) {
            AVMetaDataPanel.LOG.debug("Getting rid of player for {}, panel {}", owner.metadataSource, System.identityHashCode(owner));
            // The owner clears its player before disposing it, counts it down and posts the
            // DISPOSED state.
            owner.disposePlayer();
            refresh();
        } else {
            AVMetaDataPanel.LOG.debug("No player to dispose for {}, panel {}", owner.metadataSource, System.identityHashCode(owner));
            refresh();
        }
    }

    private boolean isPlayable() {
        return owner.featureFlags.isVideoPlayable() || owner.featureFlags.isAudioPlayable();
    }

    /**
     * Discards all children and rebuilds them from creating, playerReady and owner.player. The
     * method is final because the constructor calls it. When no branch applies, for example a
     * playable item that is inactive, the panel is left empty.
     */
    public final void refresh() {
        ThreadChecks.assertEventDispatchThread();

        AVMetaDataPanel.LOG.debug("rebuilding representation canvas UI for {}, player active = {}", owner.metadataSource, active);
        if (AVMetaDataPanel.LOG.isTraceEnabled()) {
            AVMetaDataPanel.LOG.trace("Call stack: " + DebugDumps.getCurrentStackTraceString(1, 5));
        }

        removeAll();

        // The empty label fills the first row so the spinner lands in the growing second row and
        // is centred there.
        if (creating) {
            add(new JLabel(), "wrap");
            add(ComponentUtils.createProgressBar(ProgressBarStyle.BARS), "center, pushy, ay center");

        } else if (owner.player != null && playerReady) {
            AVMetaDataPanel.LOG.debug("Building player UI for {}", owner.metadataSource);

            // player controls
            MediaPlayerControls controls = owner.player.getPlayerActions();

            // content type of the item
            ContentType2 dig;
            try {
                dig = owner.metadataSource.getContentType();
                // A missing type becomes an IllegalStateException, and an IOException is
                // rethrown as FsException. Either one aborts the rebuild after removeAll.
                Preconditions.checkState(dig != null, "Content type could not be determined for " + owner.metadataSource);
            } catch (IOException e) {
                throw new FsException("Error determining content type for " + owner.metadataSource, e);
            }

            // Only video or audio content gets a player UI.
            Preconditions.checkState(dig.isVideo() || dig.isAudio(), "Invalid content type for " + owner.metadataSource);

            // re-bind shortcuts

            // overall actions for browse mode
            owner.player.getActionRegistration().bind(owner, 1).build();

            // player actions for browse mode
            ContextMenuBuilder.forComponent(owner, 2)
                    .add("PlayerUnsetInOutMode", controls.getCloneAction())
                    .build();

            // add viewer controls
            if (owner.player.hasVideo()) {
                // player viewer
                PlayerViewControls viewer = owner.player.getViewHelper();

                JXPanel viewerControlsPanel = new JXPanel(new MigLayout(
                        DpiScaler.insets(4, 0, 4, 0) + ", gap 0, fill",
                        // columns
                        "push[][]"));
                viewerControlsPanel.setBackgroundPainter(new DarkGradientPainter());
                viewerControlsPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ThemeConstants.SHADOW_STRONG));

                List<JComponent> comps = new ArrayList<>();

                // The resolution combo appears only when there are several decode resolutions,
                // and then it opens the button bar.
                if (owner.player.getSupportedModes().size() > 1) {
                    JComboBox resolutionCombo = controls.getDecodeResolutionBox(true);
                    StyleClasses.addStyleClasses(resolutionCombo, StyleClass.BUTTON_BAR, StyleClass.FIRST);
                    resolutionCombo.addActionListener(owner.focusRequester);
                    comps.add(resolutionCombo);
                }

                JComboBox sizeCombo = viewer.getSizeCombo(true);
                // The size combo carries the FIRST style only when it is the leftmost item, that
                // is, when no resolution combo was added.
                if (owner.player.getSupportedModes().size() > 1) {
                    StyleClasses.addStyleClasses(sizeCombo, StyleClass.BUTTON_BAR);
                } else {
                    StyleClasses.addStyleClasses(sizeCombo, StyleClass.BUTTON_BAR, StyleClass.FIRST);
                }
                sizeCombo.addActionListener(owner.focusRequester);
                comps.add(sizeCombo);

                JButton actionButton = viewer.getViewOptionsButton(owner.popupListener);
                StyleClasses.addStyleClasses(actionButton, StyleClass.BUTTON_BAR);
                comps.add(actionButton);

                JButton closeButton = viewer.getFullScreenButton();
                StyleClasses.addStyleClasses(closeButton, StyleClass.BUTTON_BAR, StyleClass.LAST);
                comps.add(closeButton);
                // Button bar order: resolution, size, view options, full screen. FIRST and LAST
                // mark its two ends.
                viewerControlsPanel.add(new ButtonBar(1, comps));

                add(viewerControlsPanel, "growx, wrap");
            }

            // embed viewer
            if (owner.player.hasVideo()) {
                Component videoPlayerComponent = (Component) owner.player.getRenderer();
                // A null component means there is nothing to render, so an audio icon takes its
                // place.
                if (videoPlayerComponent == null) {
                    // show an audio symbol when there is no video component
                    JLabel audioIconLabel = new JLabel(
                            SwingResources.getIcon(IconName.AUDIO.onHoverStart(), Size.XXX_LARGE, ThemeConstants.BLACK_SOFT));
                    audioIconLabel.setHorizontalAlignment(JLabel.CENTER);
                    videoPlayerComponent = audioIconLabel;
                }
                // forward mouse events on the player to the owner
                videoPlayerComponent.addMouseListener(owner.mouseListener);
                // Adding the component can raise GlException. The error branch returns early,
                // which skips the playback controls and the final revalidate.
                try {
                    // on Windows the component is wrapped in a panel
                    add(Platform.isWindows()
                            ? new ComponentPanel(videoPlayerComponent)
                            : videoPlayerComponent, "grow, wrap, hmin 240");


                } catch (GlException e) {
                    String errorMessage;
                    if (e instanceof VersionException ex) {
                        errorMessage = Resources.formatText("AVMetaDataPanel.Overview.Labels.GLVersionNotSupported", ex.getRequired(), ex.getFound());
                    } else {
                        errorMessage = Resources.formatText("AVMetaDataPanel.Overview.Labels.GLFailed", e.getMessage());
                    }
                    // Drops the viewer controls bar that was already added, so only the error
                    // message remains.
                    removeAll();
                    // error message
                    owner.addPlaceholder(this, errorMessage);
                    revalidate();
                    return;
                }
            } else {
                // no video: the empty top area pushes the playback controls down
                add(Box.createGlue(), "h 100%, grow, push, wrap");
            }

            Color panelBackground = ThemeConstants.LEVEL_COLORS[2];

            // panel for playback controls
            JPanel controlsPanel = new JPanel(new MigLayout("insets " + (owner.player.hasVideo() ? LayoutConstants.MEDIUM_GAP - 3 : LayoutConstants.MEDIUM_GAP + 1) + " 0 " + LayoutConstants.MEDIUM_GAP + " 0, gapy 0", "[grow]"));
            controlsPanel.setBackground(panelBackground);
            if (owner.player.hasVideo()) {
                controlsPanel.setBorder(new EdgeShadowBorder(5, 1, true, true));
            } else {
                controlsPanel.setBorder(new EdgeShadowBorder(1, 1, true, false));
            }
            add(controlsPanel, "growx");

            // top playback controls
            JXPanel topControlsPanel = new JXPanel(new MigLayout("insets 0 " + LayoutConstants.ICON_GAP + " 0 " + LayoutConstants.ICON_GAP, "[][grow][]"));
            topControlsPanel.setBackground(panelBackground);

            // clip/in/out
            JXPanel clipSubPanel1 = new JXPanel(new MigLayout("insets 0, gapx 0"));
            clipSubPanel1.setBackground(panelBackground);
            clipSubPanel1.add(owner.registerFocusAction(controls.getMarkerButton()), "gapleft 0");

            clipSubPanel1.add(owner.registerFocusAction(controls.getInPointButton()), "gapleft 5");
            clipSubPanel1.add(owner.registerFocusAction(controls.getOutPointButton()), "gapleft 0");

            clipSubPanel1.add(controls.getFrameMenuButton(owner.player.hasVideo(), owner.popupListener), "gapleft 5");
            // The left and right groups share the sizegroup "leftright" and so get equal widths,
            // which keeps the play controls centred in the middle column.
            topControlsPanel.add(clipSubPanel1, "sizegroup leftright");

            // jump and play/pause
            JPanel clipSubPanel2 = new JPanel(new MigLayout("insets 0, gapx 0, aligny center"));
            clipSubPanel2.setBackground(panelBackground);
            // The sizegroup "playctrl" gives every transport button the same size.
            clipSubPanel2.add(owner.registerFocusAction(controls.getSkipBackwardButton()), "sizegroup playctrl");

            clipSubPanel2.add(owner.registerFocusAction(controls.getStepBackwardButton()), "sizegroup playctrl");
            clipSubPanel2.add(owner.registerFocusAction(controls.getPlayButton()), "gapleft 7, sizegroup playctrl");
            clipSubPanel2.add(owner.registerFocusAction(controls.getStopButton()), "gapright 5, sizegroup playctrl");

            clipSubPanel2.add(owner.registerFocusAction(controls.getStepForwardButton()), "sizegroup playctrl");
            clipSubPanel2.add(owner.registerFocusAction(controls.getSkipForwardButton()), "sizegroup playctrl");
            topControlsPanel.add(clipSubPanel2, "alignx center");

            // volume/dbs and playback rate
            JPanel clipSubPanel3 = new JPanel(new MigLayout("insets 0, gapx 0, alignx right, aligny center"));
            clipSubPanel3.setBackground(panelBackground);


            clipSubPanel3.add(owner.registerFocusAction(controls.getLoopButton()), "gapright 4");

            if (owner.player.hasVideo() || owner.player.hasAudio()) {
                clipSubPanel3.add(controls.createVolumeButton(owner.featureFlags, owner.popupListener));
            }

            // The rate button needs audio.
            if (owner.player.hasAudio()) {
                clipSubPanel3.add(controls.createPlaybackRateButton(owner.technicalMetadata, owner.popupListener), "gapleft 5");
            }
            topControlsPanel.add(clipSubPanel3, "sizegroup leftright, alignx right");

            controlsPanel.add(topControlsPanel, "growx, wrap");

            // timeline
            JPanel timeSubPanel = new JXPanel(new MigLayout("insets 0 " + (LayoutConstants.ICON_GAP + 3) + " 0 " + (LayoutConstants.ICON_GAP + 3), "[]6[grow]6[]"));
            timeSubPanel.setBackground(panelBackground);
            JComponent positionField = controls.getPositionField();
            JComponent durationField = controls.getDurationField();
            JComponent timeline = controls.getTimelineBar();
            timeline.addMouseListener(owner.mouseListener);

            timeSubPanel.add(positionField, "ax left");
            timeSubPanel.add(timeline, "growx, growy, alignx center");
            timeSubPanel.add(durationField, "ax right");
            controlsPanel.add(timeSubPanel, "growx, wrap, gaptop 2");

        } else if (!isPlayable()) {
            owner.addPlaceholder(this, Resources.getText("AVMetaDataPanel.Overview.Labels.PlaybackNotSupported"));
        }

        // Needed after removeAll and add so the layout is recomputed.
        revalidate();
    }

}
