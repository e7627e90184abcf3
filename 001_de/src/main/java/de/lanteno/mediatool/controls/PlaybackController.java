/*
 * A player for one RegularFile, built on AbstractMediaPlayer. The constructor checks its
 * dependencies, subscribes to ResourceEvent, binds the loop setting, loads DescriptiveMetaData
 * from the content and then calls prepare(). The metadata holds the in/out points, poster frame
 * and markers, and every edit to them is saved through publishMetadata. Non-subclip markers are
 * copied into a local list, and position and state listeners use that list to track a current
 * marker near the playhead. The video renderer is built on the Swing event thread, helper objects
 * are created lazily, and dispose releases them before the base class.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.actions2.PlayerMetadataListener;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;

import de.lanteno.support.events.EventBus;
import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.EdtEventHandler;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.ListenerList;
import de.lanteno.listeners.ListenerGroup;
import de.lanteno.content.ContentType2;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPath;
import de.lanteno.media.components.index.ResourceEvent;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.components.metadata.MarkerPredicates;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.media.player.AbstractMediaPlayer;
import de.lanteno.media.player.FieldOrder;
import de.lanteno.media.player.Listenable;
import de.lanteno.media.player.Rotatable;
import de.lanteno.media.player.Rotation;
import de.lanteno.media.player.StreamSink;
import de.lanteno.media.player.render.PanZoomHandler;
import de.lanteno.media.player.render.Toggleable;
import de.lanteno.media.player.osx.CGLVideoComponent;
import de.lanteno.media.player.windows.Win32GLVideoCanvas;
import de.lanteno.mediatool.PlayerLauncher;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.PlaybackSettings;
import de.lanteno.mediatool.filter.PlaybackSettingsStore;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.mediatool.services.PlaybackResult;
import de.lanteno.process.Platform;
import de.lanteno.red.decode.RedClipSource;
import de.lanteno.ui.action.ContextMenuBuilder;

import java.awt.Component;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaybackController extends AbstractMediaPlayer
{

    public static final long defaultRepeatCount = 1L;
    
    /**
     * Replaced only through setMetadata; the constructor rejects a null result, so later code
     * reads it without null checks.
     */
    private DescriptiveMetaData metadata;
    private final DescriptiveMetadataStore metadataWriter;
    /**
     * Non-subclip markers copied from metadata by refreshMarkers. The list is copy-on-write, so
     * listener callbacks iterating it keep a stable snapshot while it is cleared and refilled.
     */
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    /**
     * Set true on READY and false on any state except INITIALIZED, which leaves it as it is;
     * updateCurrentMarker searches for a marker only while it is true.
     */
    private final AtomicBoolean playerReady = new AtomicBoolean();
    /**
     * Starts true and is flipped once by clearRange, so auto play can start at most once per
     * controller.
     */
    private final AtomicBoolean initialPlayPending = new AtomicBoolean(true);
    private ListenerGroup loopBinding = null;
    public Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Together with lastMarker, records the last findPreviousMarker result and when it was found,
     * so quick repeated calls step back from marker to marker.
     */
    private long lastMarkerTime;
    private Marker lastMarker;

    private ContextMenuBuilder actionRegistration;
    private MediaPlayerControls playerActions;
    private PlayerViewControls viewHelper;
    /**
     * Fired with a null old value, only by addMarker and only for markers of type "default".
     */
    private ListenerList<Marker> defaultMarkerEvents = new ListenerList<>();
    /**
     * Fired by updateCurrentMarker with the old and new current marker, only when they differ.
     */
    private ListenerList<Marker> currentMarkerEvents = new ListenerList<>();
    private ListenerList<TimeValue> inPointEvents = new ListenerList<>();
    private ListenerList<TimeValue> outPointEvents = new ListenerList<>();
    private ListenerList<DescriptiveMetaData> metadataEvents = new ListenerList<>();

    private IndexControl mediaStore;
    private EventBus eventBus;
    private PresetManager playbackTarget;
    private AppStore settingsStore;
    private SwingApplication scheduler;
    private PlayerLauncher playerLauncher;
    private CustomConfigLoader projectSettings;
    private LutManager displayConfig;
    private LutMenuFactory sessionState;
    private EdtEventHandler<ResourceEvent> playerListener;
    private PlaybackSettings playbackModel;
    /**
     * The marker within about a second of the playhead, or null when none is near or the player is
     * not READY.
     */
    private Marker currentMarker;
    /**
     * Cached text for lastRate; getRateLabel rebuilds it only when the rate changes.
     */
    private String rateLabel;
    private float lastRate;

    private RegularFile content;
    /**
     * Stays null until afterPrepare finds a video stream, so helpers built earlier receive null.
     */
    @Nullable
    private LutController overlayController;

    @SuppressWarnings("unchecked")
    public PlaybackController(SwingApplication scheduler,
                              AppStore settingsStore,
                              IndexControl mediaStore,
                              EventBus eventBus,
                              PlayerLauncher playerLauncher,
                              PresetManager playbackTarget,
                              CustomConfigLoader projectSettings,
                              LutManager displayConfig,
                              LutMenuFactory sessionState,
                              DescriptiveMetadataStore metadataWriter,
                              PlaybackSettingsStore settings,
                              RegularFile content)
    {
        Preconditions.checkNotNull(scheduler);
        Preconditions.checkNotNull(playerLauncher);
        Preconditions.checkNotNull(playbackTarget);
        Preconditions.checkNotNull(mediaStore);
        Preconditions.checkNotNull(eventBus);
        Preconditions.checkNotNull(projectSettings);
        Preconditions.checkNotNull(metadataWriter);
        Preconditions.checkNotNull(displayConfig);
        Preconditions.checkNotNull(sessionState);
        Preconditions.checkNotNull(content);

        this.content = content;
        this.mediaStore = mediaStore;
        this.eventBus = eventBus;
        this.playbackTarget = playbackTarget;
        this.scheduler = scheduler;
        this.settingsStore = settingsStore;
        this.playerLauncher = playerLauncher;
        this.projectSettings = projectSettings;
        this.displayConfig = displayConfig;
        this.sessionState = sessionState;
        this.metadataWriter = metadataWriter;
        // The settings object is read once here and shared with the loop binding, afterPrepare and
        // the action helpers.
        this.playbackModel = settings.getSettings();

        // The listener is given this controller and is unsubscribed in dispose.
        playerListener = new PlayerMetadataListener(this);
        eventBus.subscribe(playerListener, ResourceEvent.class);

        // The loop property maps true to loopForever and false to 0; setLoopCount then writes the
        // same boolean back into playbackModel.
        loopBinding = ListenerGroup.addChangeListener(loopBinding, playbackModel.loopProperty(), (observable, oldValue, newValue) -> {
            boolean loop = newValue;
            long repeatCount = loop ? loopForever : 0;
            logger.debug("Toggling loop mode. Repeat count now {}", repeatCount);
            setLoopCount(repeatCount);
        });

        // Every position update re-checks which marker lies near the playhead.
        addPositionListener((player, timestamp) -> {
            updateCurrentMarker();
        });

        addStateListener((player, state) -> {
            switch (state) {
                case INITIALIZED:
                    // Markers are loaded here only if the list is still empty, so an already
                    // populated list is kept.
                    if (!hasMarkers()) {
                        refreshMarkers();
                        updateCurrentMarker();
                    }
                    break;
                case READY:
                    // Readiness is set before the marker update, because updateCurrentMarker does
                    // nothing until this flag is true.
                    playerReady.set(true);
                    updateCurrentMarker();
                    break;
                default:
                    // Clearing readiness makes the next updateCurrentMarker drop the current
                    // marker and fire (old, null).
                    playerReady.set(false);
                    break;
            }
        });

        try {
            // A failure while adapting the content is rethrown unchecked, so the constructor fails
            // instead of running without metadata.
            setMetadata(content.adaptTo(DescriptiveMetaData.class));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        Preconditions.checkState(metadata != null, "null DescriptiveMetaData returned for " + content);

        // prepare() comes last, after the metadata and all listeners are in place.
        prepare();
    }

    @Override
    protected void afterPrepare() {
        // Reapplies the saved loop setting after preparation.
        if (playbackModel.isLoop()) {
            setLoopCount(loopForever);
        }

        if (hasVideo()) {
            VideoCodec codec = getVideoStream().getCodec();
            // Decode modes are looked up by the codec's string form; if there is no entry, the
            // current mode is kept.
            DecodeResolution mode = playbackModel.decodeResolutions().get(codec.toString());
            if (mode != null) {
                setMode(mode);
            }

            // Built only for media with video, and at most once even if preparation runs again.
            if (overlayController == null) {
                overlayController = new LutController(eventBus, mediaStore,
                        metadataWriter, displayConfig, sessionState, content);
            }
        }
    }

    @Override
    protected void onPrepared()
    {
        // Runs on the event thread and initializes the overlay only once a renderer exists and
        // only if it is not initialized yet.
        SwingUtilities.invokeLater(() -> {
            if (overlayController != null && !overlayController.isInitialized() && getRenderer() != null) {
                overlayController.initialize(getRenderer());
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    protected PipelineNode createSourcePipeline()
    {
        boolean isRed = false;
        try {
            // RED content gets a RedClipSource pipeline and everything else gets FfmpegDemuxer. If
            // reading the content type fails, the warning is logged and FFmpeg is used.
            isRed = ContentType2.RED.equals(content.getContentType());
        }
        catch (IOException e) {
            logger.warn("Failed to get type from {}", content, e);
        }
        return isRed ?
                PipelineNode.create(i -> RedClipSource.create(i), content) :
                PipelineNode.create(FfmpegDemuxer::create, content);
    }

    @Deprecated
    public RegularFile reset() {
        // Returns the content given to the constructor; publishMetadata and ensureContentSet
        // obtain it through this method.
        return content;
    }

    /** Starts playback on the first call if auto play is enabled.
     */
    public void clearRange() {
        // getAndSet makes this one-shot: later calls do nothing, even if the auto play settings
        // change.
        if (initialPlayPending.getAndSet(false)) {
            if (playbackModel.isAutoPlay() || playbackModel.isTransientAutoPlay()) {
                play();
            }
        }
    }

    @Override
    public void setLoopCount(long loopCount)
    {
        super.setLoopCount(loopCount);
        // Any nonzero count, including loopForever, is stored as loop enabled, and 0 as disabled.
        playbackModel.setLoop(loopCount != 0);
    }

    @Override
    protected StreamSink createRenderer(VideoStream videoStream)
    {
        // Carries the renderer out of the Runnable, which may run on another thread; it stays null
        // if there is no video or a renderer already exists.
        AtomicReference<StreamSink> sink = new AtomicReference<>();
        Runnable init = () -> {
            if (hasVideo() && getRenderer() == null) {
                StreamSink videoRenderer;
                Component renderer;
                // macOS gets a CGL component and every other platform gets the Win32 GL canvas;
                // both are cast to StreamSink.
                if (Platform.isMac()) {
                    renderer = new CGLVideoComponent(videoStream);
                }
                else {
                    renderer = new Win32GLVideoCanvas(videoStream);
                }
                videoRenderer = (StreamSink)renderer;

                // One handler receives click, drag and wheel events for pan and zoom.
                PanZoomHandler panZooomer = new PanZoomHandler(renderer);
                renderer.addMouseListener(panZooomer);
                renderer.addMouseMotionListener(panZooomer);
                renderer.addMouseWheelListener(panZooomer);

                // The full-screen controller watches mouse motion and is also the toggle listener
                // of the renderer.
                FullScreenController fullscreenController = new FullScreenController(this, renderer);
                renderer.addMouseMotionListener(fullscreenController);
                ((Toggleable)renderer).setChangeListener(fullscreenController);

                renderer.setFocusable(false);

                // Any scan type other than progressive (interlaced) is shown top field first.
                if (videoStream.getScanType() != ScanType.PROGRESSIVE) {
                    videoRenderer.unwrap(Listenable.class).setMode(FieldOrder.TOP_FIELD);
                }

                Rotatable rotator = videoRenderer.unwrap(Rotatable.class);
                float rotationAngle = videoStream.getRotationAngle();
                // A zero rotation angle leaves the rotation unchanged.
                if (rotator != null && rotationAngle != 0f) {
                    rotator.setRotation(Rotation.fromAngle(videoStream.getRotationAngle()));
                }

                sink.set(videoRenderer);
            }
        };

        // Swing components must be built on the event thread. Off that thread, the call blocks
        // until the build finishes; on it, the build runs inline to avoid a deadlock in
        // invokeAndWait.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(init);
            }
            catch (Exception e) {
                throw new RuntimeException("Failed to initialize video renderer", e);
            }
        }
        else {
            init.run();
        }

        return sink.get();
    }

    public ContextMenuBuilder initActions(@Nonnull PlaybackResult analyzeResult)
    {
        // initActions may run only once; getActionRegistration throws until it has run.
        if (actionRegistration != null) {
            throw new IllegalStateException("ActionRegistration can only be initialized once");
        }

        actionRegistration = new PlayerActionRegistry(this, scheduler, playbackModel, analyzeResult);
        return actionRegistration;
    }

    public ContextMenuBuilder getActionRegistration()
    {
        if (actionRegistration == null) {
            throw new IllegalStateException("ActionRegistration must be initialized with PlayabilityAnalysisResult first");
        }
        
        return actionRegistration;
    }

    public MediaPlayerControls getPlayerActions() {
        // Built on first call with the overlayController as it is at that moment, null if
        // afterPrepare has not yet seen video.
        if (playerActions == null) {
            playerActions = new MediaPlayerControls(this, scheduler, playerLauncher,
                    playbackTarget, settingsStore, projectSettings, playbackModel, true, displayConfig,
                    sessionState, overlayController);
        }
        return playerActions;
    }

    public ChangeListener2<?> addMetadataListener(ChangeListener2<DescriptiveMetaData> listener) {
        metadataEvents.add(listener);
        // Returns the listener so the caller can later pass it to removeListener.
        return listener;
    }

    public PlayerViewControls getViewHelper()
    {
        if (viewHelper == null) {
            // The renderer is cast to Component; before createRenderer has produced one, this
            // passes null.
            viewHelper = new PlayerViewControls((Component)getRenderer(),
                    overlayController, scheduler, settingsStore, displayConfig, sessionState, content);
        }

        return viewHelper;
    }

    public void setMetadata(DescriptiveMetaData newMetadata) {
        DescriptiveMetaData oldMetadata = metadata;
        // The swap and the marker refresh happen before listeners fire, so listeners already see
        // the new markers.
        metadata = newMetadata;
        refreshMarkers();
        metadataEvents.fire(oldMetadata, metadata);
    }

    private void refreshMarkers()
    {
        markers.clear();
        if (metadata != null) {
            // Subclip markers are left out here; findSubclip reads them straight from metadata.
            markers.addAll(metadata.findMarkers(Predicates.not(MarkerPredicates.byType("subclip"))));
            updateCurrentMarker();
        }
    }

    private void updateCurrentMarker() {
        if (playerReady.get()) {
            Marker oldMarker = currentMarker;
            currentMarker = findMarkerNearPlayhead();
            // When both markers are present they are compared with equals; when either is null,
            // the reference test below catches a change from or to null.
            if (currentMarker != null && oldMarker != null) {
                if (!currentMarker.equals(oldMarker)) {
                    currentMarkerEvents.fire(oldMarker, currentMarker);
                }
            }
            else if (currentMarker != oldMarker) {
                currentMarkerEvents.fire(oldMarker, currentMarker);
            }
        }
        else if (currentMarker != null) {
            Marker oldMarker = currentMarker;
            currentMarker = null;
            currentMarkerEvents.fire(oldMarker, null);
        }

    }

    private Marker findMarkerNearPlayhead() {
        // Works in whole seconds and returns the first marker with time - 1 <= t <= time + 1. At
        // 12 s with markers at 10, 11 and 14 s, 10 is skipped and 11 is returned. The loop stops
        // at the first marker past the window, so it relies on the list being in ascending time
        // order.
        long time = getCurrentPosition().toSeconds();
        for (Marker marker : getMarkers()) {
            long minTime = marker.getTimestamp().toSeconds();
            if (minTime < time - 1) {
                continue;
            }
            if (minTime <= time + 1) {
                return marker;
            }
            else {
                break;
            }
        }

        return null;
    }

    public TimeValue getMediaOffset()
    {
        VideoStream videoStream = getVideoStream();
        // Only fixed-frame-rate video contributes an
        // offset, one frame, so an out point is its last frame. Everything else uses zero.
        boolean fixedFrameRate = videoStream != null && videoStream.isFixedFrameRate();
        return fixedFrameRate ? TimeValue.ofRate(1, videoStream.getFrameRate()) : TimeValue.ZERO;
    }

    public Marker findSubclip() {
        TimeValue inPoint = getInPoint();
        TimeValue outPoint = getOutPoint();

        if (inPoint == null || outPoint == null) {
            return null;
        }

        // Computed as in createSubclip, so a subclip created there is found again. For example, in
        // 10 s, out 20 s and offset 0 give a 10 s duration; at 25 fps, in 1 s and out 2.96 s (its
        // last frame) give 2 s.
        TimeValue duration = outPoint.minus(inPoint).plus(getMediaOffset());

        // Searches all markers in metadata, because the cached list has no subclips; returns the
        // first marker matching type, start and duration, or null.
        return metadata.getMarkers().stream()
                .filter(m -> "subclip".equals(m.getType()) && m.getTimestamp().equals(inPoint) && m.getDuration().equals(duration))
                .findFirst().orElse(null);
    }

    // Marker related

    public Marker getCurrentMarker() {
        return currentMarker;
    }
    public boolean hasCurrentMarker() {
        return currentMarker != null;
    }
    public List<Marker> getMarkers() {
        // Callers get the shared live list, not a copy.
        ensureContentSet();
        return markers;
    }
    public boolean hasMarkers() {
        return !markers.isEmpty();
    }
    public void addMarker(Marker marker) {
        ensureContentSet();
        logger.debug("setting marker {}", marker);
        // The cached markers list is left unchanged here; it changes only when refreshMarkers
        // runs.
        metadata.addMarker(marker);
        if ("default".equals(marker.getType())) {
            defaultMarkerEvents.fire(null, marker);
        }
        publishMetadata();
    }
    public void removeMarker(Marker marker) {
        ensureContentSet();
        metadata.removeMarker(marker);
        publishMetadata();
    }
    public void seekToMarker(Marker marker) {
        seek(marker.getTimestamp());
    }
    public void removeAllMarkers() {
        ensureContentSet();
        // Only the cached non-subclip markers are removed, so subclips stay in the metadata;
        // metadata is saved once after the loop.
        for (Marker marker : getMarkers()) {
            metadata.removeMarker(marker);
        }
        publishMetadata();
    }
    public ChangeListener2<?> addDefaultMarkerListener(ChangeListener2<Marker> listener) {
        defaultMarkerEvents.add(listener);
        return listener;
    }
    public ChangeListener2<?> addCurrentMarkerListener(ChangeListener2<Marker> listener) {
        currentMarkerEvents.add(listener);
        return listener;
    }

    /** Returns first marker after current playhead. */
    public Marker findMarkerAfterPlayhead()
    {
        // Returns the first marker in list order that lies strictly after the playhead, or null.
        return getMarkers().stream().filter(marker -> marker.getTimestamp().isGreaterThan(getCurrentPosition())).findFirst().orElse(null);
    }

    /** Returns marker before current playhead. */
    public Marker findPreviousMarker()
    {
        TimeValue time;
        // A call within 500 ms of a successful one searches before the last found marker instead
        // of the playhead. At 30 s with markers at 10, 20 and 29 s, quick calls return 29, then
        // 20, then 10.
        if (System.currentTimeMillis() - lastMarkerTime < 500) {
            time = lastMarker.getTimestamp();
        }
        else {
            time = getCurrentPosition();
        }

        // reduce keeps the last match in list order, which is the nearest earlier marker when the
        // list is sorted.
        Marker marker = getMarkers().stream().filter(m -> m.getTimestamp().isLessThan(time)).reduce((first, second) -> second).orElse(null);

        // After a miss the time is reset to 0, so the next call starts again from the playhead.
        lastMarkerTime = marker != null ? System.currentTimeMillis() : 0;
        lastMarker = marker;

        return marker;
    }

    // InOut Point

    // The descriptive metadata keeps its points as RationalTime; the player works in TimeValue.
    private static TimeValue toTimeValue(RationalTime time) {
        // A null value passes through as null, which stands for an unset point.
        return time == null ? null : TimeValue.of(time.ticks, time.timebase);
    }

    /** Half a frame at the stream's rate, e.g. 1/50 s at 25 fps; a timeline click rounds by it. */
    static TimeValue halfFrame(FrameRate rate) {
        // At 30000/1001 fps the time base is 1001/60000, so one tick is half of one 1001/30000 s
        // frame.
        return TimeValue.of(1, TimeBase.of(rate.getDenominator(), 2L * rate.getNumerator()));
    }

    private static RationalTime toRationalTime(TimeValue time) {
        // A null value passes through, so clearing a point stores null in metadata.
        return time == null ? null : RationalTime.of(time);
    }


    public TimeValue getInPoint() {
        return toTimeValue(metadata.getInPoint());
    }
    public void setInPoint(TimeValue inpoint) {
        ensureContentSet();

        logger.debug("setting inpoint {}", inpoint);

        TimeValue outPoint = toTimeValue(metadata.getOutPoint());
        // If there is no out point, or the out point is not after the new in point, the out point
        // moves to the media end. For example, with out at 5 s, setting in to 8 s on 60 s media
        // gives out = 60 s, less one frame for fixed-rate video (its last frame).
        boolean inPointIsLater = outPoint != null && inpoint != null && outPoint.compareTo(inpoint) <= 0;
        if (outPoint == null || inPointIsLater) {
            outPoint = getMediaFormat().getDuration();
            if (hasVideo()) {
                VideoStream stream = getVideoStream();
                if (stream.isFixedFrameRate()) {
                    outPoint = outPoint.minus(TimeValue.ofRate(1, stream.getFrameRate()));
                }
            }
        }

        // Both points are written together, so listeners for both points fire and metadata is
        // saved once.
        setInOutPoints(inpoint, outPoint);
    }
    public ChangeListener2<?> addInPointListener(ChangeListener2<TimeValue> listener) {
        inPointEvents.add(listener);
        return listener;
    }
    public TimeValue getOutPoint() {
        return toTimeValue(metadata.getOutPoint());
    }
    public void setOutPoint(TimeValue outpoint) {
        ensureContentSet();

        logger.debug("setting outpoint {}", outpoint);

        TimeValue inPoint = toTimeValue(metadata.getInPoint());
        // If there is no in point, or it is not before the new out point, the in point resets to
        // zero. With in at 8 s, setting out to 5 s gives in 0 and out 5 s.
        boolean outPointisEarlier = inPoint != null && outpoint != null && inPoint.compareTo(outpoint) >= 0;
        if (inPoint == null || outPointisEarlier) {
            inPoint = TimeValue.ZERO;
        }

        setInOutPoints(inPoint, outpoint);
    }
    public ChangeListener2<?> addOutPointListener(ChangeListener2<TimeValue> listener) {
        outPointEvents.add(listener);
        return listener;
    }
    public void setPosterFrame() {
        // Stores the current playhead as the poster frame and saves it.
        metadata.setDisplayFrameTimecode(toRationalTime(getCurrentPosition()));
        publishMetadata();
    }
    public void clearInOutPoints() {
        setInOutPoints(null, null);
    }
    public void setInOutPoints(TimeValue inPoint, TimeValue outPoint)
    {
        // Metadata is updated before the events fire, so listeners that read getInPoint see the
        // new values; the old value passed to them is always null.
        metadata.setInPoint(toRationalTime(inPoint));
        metadata.setOutPoint(toRationalTime(outPoint));
        inPointEvents.fire(null, inPoint);
        outPointEvents.fire(null, outPoint);
        publishMetadata();
    }
    public boolean hasInOutPoints() {
        // True if either point is set, even when the other is missing.
        return getInPoint() != null || getOutPoint() != null;
    }
    public Marker createSubclip() {

        TimeValue inPoint = getInPoint();
        TimeValue outPoint = getOutPoint();

        if (inPoint == null || outPoint == null) {
            return null;
        }

        // The marker is only built here, not added; the caller must pass it to addMarker for it to
        // be stored.
        TimeValue duration = outPoint.minus(inPoint).plus(getMediaOffset());

        return new MarkerBuilder().setType("subclip")
                .setTimestamp(inPoint)
                .setDuration(duration)
                .build();
    }

    public boolean usesDropFrame() {
        // Read from the project settings on each call, so changes apply without a restart.
        return projectSettings.getSettings().getBoolean("useDropFrame");
    }

    // Navigation

    public void seekToStart() {
        seek(TimeValue.ZERO);
    }

    public void seekToEnd() {
        // Seeks to the media end, less one frame (the last frame) whenever video is present.
        TimeValue pos = getMediaFormat().getDuration();
        if (hasVideo()) {
            pos = pos.minus(TimeValue.ofRate(1, getVideoStream().getFrameRate()));
        }
        seek(pos);
    }

    public String getRateLabel() {
        float rate = getRate();
        if (rateLabel == null || rate != lastRate) {
            lastRate = rate;
            // Rebuilt when there is no cached text or the rate differs from the rate it was built
            // for.
            rateLabel = Resources.formatText("Player.Actions.PlaybackRate.Rate", rate);
        }
        return rateLabel;
    }
    public void setRateLabel(String label, float rate)
    {
        // The given text is used until getRateLabel sees a different rate.
        rateLabel = label;
        lastRate = rate;
    }

    @Override
    public void removeListener(ChangeListener2<?> listener)
    {
        // The listener is removed from the base lists and from each list of this class, so callers
        // need not know which list holds it.
        super.removeListener(listener);
        defaultMarkerEvents.remove(listener);
        currentMarkerEvents.remove(listener);
        inPointEvents.remove(listener);
        outPointEvents.remove(listener);
        metadataEvents.remove(listener);
    }

    @Override
    public void dispose()
    {
        logger.debug("Disposing player for {}", content);

        // Helpers are released before super.dispose, while the player they use still exists.
        eventBus.unsubscribe(playerListener);
        if (overlayController != null) {
            overlayController.unsubscribe();
        }
        if (playerActions != null) {
            playerActions.dispose();
        }
        if (viewHelper != null) {
            viewHelper.removeLutListeners();
        }

        super.dispose();
    }

    private void publishMetadata() {
        try {
            IoSource ioSource = reset();
            // The content is saved only when the metadata store reports metadata for its
            // MountPath; a change event is then sent to the media index.
            if (metadataWriter.hasMetadata(ioSource.adaptTo(MountPath.class))) {
                metadataWriter.saveMetadataForContext(reset(), metadata);
                TransferEvents.publishMetadataChanged(mediaStore, reset(), logger);
            }
            else {
                logger.info("Not writing descriptive metadata for {} because no writable metadata location found", ioSource);
            }
        }
        catch (Exception e) {
            // Errors are logged and not rethrown, so edits stay in memory even when saving fails.
            logger.warn("Error publishing updates metadata: " + e.getMessage(), e);
        }
    }

    private void ensureContentSet(){
        //noinspection DeprecatedIsStillUsed
        if (reset() == null) {
            throw new IllegalStateException("No content set!");
        }
    }
}
