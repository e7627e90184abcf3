/*
 * Plays one content item on top of AbstractPlayer and keeps that item's markers and in/out points
 * in a DescriptiveMetaData, which the constructor looks up from the content descriptor. A cached
 * list of non-subclip markers is rebuilt from the metadata. The current marker is recomputed on
 * each position change and on each state change, and changes are reported through ChangeNotifier
 * fields. Marker and in/out edits go into the metadata first, and publishMetadata then writes them
 * to the store when the location is writable. Loop and volume are kept in step with the
 * PlaybackModel in both directions. The action registration, controls, viewer and previewer are
 * created lazily and released in dispose.
 */
package de.lanteno.mediatool.playback;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;

import de.lanteno.actions.registry.ActionRegistration;
import de.lanteno.app.commands.CommandRegistry;
import de.lanteno.app.desktop.AbstractEventListener;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.events.EventBus;
import de.lanteno.base.ChangeNotifier;
import de.lanteno.base.ValueListener;
import de.lanteno.binding.ListenerBinding;
import de.lanteno.collect.CollectionUtil;
import de.lanteno.content.ContentAccessException;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.StreamKey;
import de.lanteno.media.av.StreamSettings;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.stream.VideoStream;
import de.lanteno.media.av.time.MediaTime;
import de.lanteno.media.components.PipelineFactory;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.MediaRecord;
import de.lanteno.media.components.cache.MediaRecordBuilder;
import de.lanteno.media.components.cache.RecordPredicates;
import de.lanteno.media.components.config.ApplicationContext;
import de.lanteno.media.components.media.MediaFactory;
import de.lanteno.media.components.mediamanager.MediaChangedEvent;
import de.lanteno.media.components.mediamanager.MediaUpdates;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.media.components.mediamanager.SystemIdItem;
import de.lanteno.media.components.timeline.TimelineConfiguration;
import de.lanteno.media.player.AbstractPlayer;
import de.lanteno.media.player.FieldOrder;
import de.lanteno.media.player.FieldOrderControl;
import de.lanteno.media.player.PlayerState;
import de.lanteno.media.player.Rate;
import de.lanteno.media.player.RateControl;
import de.lanteno.media.player.VideoRenderer;
import de.lanteno.media.player.input.MouseEventForwarder;
import de.lanteno.media.player.input.MouseListenerHost;
import de.lanteno.media.player.osx.CGLVideoComponent;
import de.lanteno.media.player.windows.Win32GLVideoCanvas;
import de.lanteno.mediatool.PlayerDialogLauncher;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.PlaybackModel;
import de.lanteno.mediatool.browse.PlaybackModelProvider;
import de.lanteno.mediatool.context.AppContext;
import de.lanteno.mediatool.services.PlaybackChecker;
import de.lanteno.mediatool.services.PlaybackResult;
import de.lanteno.process.Platform;
import de.lanteno.swing.SwingHelper;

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

/**
 *	Player for a single content item that maintains markers and in/out points in its descriptive metadata.
 *
 */
public class TimelinePlayer extends AbstractPlayer {
	
	public static final long VERSION = 1;

	private final MediaItemService metadataStore;
	/**
	 * Holds the non-subclip markers copied from the metadata by refreshMarkers. Because the list
	 * is copy-on-write, loops over it see a fixed snapshot even if the list is rebuilt during
	 * iteration.
	 */
	private final List<MediaRecord> markers = new CopyOnWriteArrayList<>();
	/**
	 * True only while the most recent state event was READY. While it is false,
	 * updateCurrentMarker reports no current marker.
	 */
	private final AtomicBoolean ready = new AtomicBoolean(false);
	/**
	 * The first playOnce call clears this flag, so the auto-play decision is made at most once per
	 * player.
	 */
	private final AtomicBoolean initialPlayPending = new AtomicBoolean(true);
	private ListenerBinding listenerBinding = null;

	final Logger log = LoggerFactory.getLogger(getClass());

	private DescriptiveMetaData metadata;

	/**
	 * Wall-clock milliseconds of the last findNextMarker call that found a marker. Zero means the
	 * next search starts from the playhead.
	 */
	private long lastMarkerTime;

	private MediaRecord lastMarker;

	private ActionRegistration actionRegistration;
	private PlayerControls actionBar;
	private Viewer viewer;

	
	/**
	 * Fired only when a marker of type "default" is added, with null as the old value.
	 */
	private final ChangeNotifier<MediaRecord> defaultMarkerListeners = new ChangeNotifier<>();
	/**
	 * Fired by updateCurrentMarker whenever currentMarker changes, including changes to or from
	 * null.
	 */
	private final ChangeNotifier<MediaRecord> markerChangeNotifier = new ChangeNotifier<>();
	private final ChangeNotifier<MediaTime> inPointNotifier = new ChangeNotifier<>();
	private final ChangeNotifier<MediaTime> outPointNotifier = new ChangeNotifier<>();
	private final ChangeNotifier<DescriptiveMetaData> metadataNotifier = new ChangeNotifier<>();

	private final ProviderRegistry timeline;

	private final EventBus eventBus;

	private final MediaFactory viewModel;

	private final CommandRegistry commandRegistry;

	private final SwingApplication executor;

	private final PlayerDialogLauncher services;

	private final ApplicationContext configuration;

	private final TimelineConfiguration timelineConfig;

	private final AppContext appContext;

	/**
	 * Registered on the event bus in the constructor and unregistered first thing in dispose.
	 */
	private final AbstractEventListener<MediaChangedEvent> markerEventHandler;
	private final PlaybackModel playbackModel;
	/**
	 * Holds the marker within 1 ms of the playhead while the player is ready, and null otherwise.
	 */
	private MediaRecord currentMarker;
	/**
	 * Cached label for the playback rate, valid only while the player rate equals rateValue.
	 */
	private String rateLabel;
	private float rateValue;
	/**
	 * If this flag or ignoreVolumeUpdates is set, player volume changes are not copied back into
	 * the playback model.
	 */
	private boolean suppressVolumeUpdates;
	private boolean ignoreVolumeUpdates;
	private final RegularFile contentDescriptor;
	
	/**
	 * Created in restoreSettings, and only when the content has video. Until then, and for
	 * audio-only content, it stays null and is passed to the controls and viewer as null.
	 */
	@Nullable 
	private Previewer previewer;

	/**
	 * Every collaborator except commandRegistry, playbackChecker and modelProvider is
	 * null-checked. modelProvider is dereferenced immediately to fetch the playback model.
	 */
	public TimelinePlayer(SwingApplication executor,
			CommandRegistry commandRegistry,
			PlaybackChecker playbackChecker, 
			ProviderRegistry timeline, 
			EventBus eventBus,
			PlayerDialogLauncher services,
			MediaFactory viewModel,
			ApplicationContext configuration,
			TimelineConfiguration timelineConfiguration,
			AppContext appContext, 
			MediaItemService metadataStore, 
			PlaybackModelProvider modelProvider,
			RegularFile contentDescriptor) {

		Preconditions.checkNotNull(executor);
		Preconditions.checkNotNull(services);
		Preconditions.checkNotNull(viewModel);
		Preconditions.checkNotNull(timeline);
		Preconditions.checkNotNull(eventBus);
		Preconditions.checkNotNull(configuration);
		Preconditions.checkNotNull(metadataStore);
		Preconditions.checkNotNull(timelineConfiguration);
		Preconditions.checkNotNull(appContext);
		Preconditions.checkNotNull(contentDescriptor);
		
		this.contentDescriptor = contentDescriptor;
		this.timeline = timeline;
		this.eventBus = eventBus;
		this.viewModel = viewModel;
		this.executor = executor;
		this.commandRegistry = commandRegistry;
		this.services = services;
		this.configuration = configuration; 
		this.timelineConfig = timelineConfiguration;
		this.appContext = appContext;
		this.metadataStore = metadataStore;
		this.playbackModel = modelProvider.getPlaybackModel();
		
		markerEventHandler = new MarkerEventHandler(this);

		eventBus.register(markerEventHandler, MediaChangedEvent.class);
		
		// Each bind receives the previous binding, and its result replaces the field, which
		// dispose passes to ListenerBinding.dispose. A true loop flag maps to LOOP_FOREVER and
		// false maps to 0.
		listenerBinding = ListenerBinding.bind(listenerBinding, playbackModel.loopProperty(), 
				(observable, oldValue, newValue) -> { 
					if (getState() == PlayerState.DISPOSED) {
						return; // player already disposed
					}
					long loopCount = newValue ? LOOP_FOREVER : 0;
					log.debug("Toggling loop mode. Repeat count now {}", loopCount);
					setRepeatCount(loopCount);
				});
		
		// Copies the model volume into the player, but not after the player has been disposed.
		listenerBinding = ListenerBinding.bind(listenerBinding, playbackModel.volumeProperty(), 
				(observable, oldValue, newValue) -> { 
					if (getState() == PlayerState.DISPOSED) {
						return; // player already disposed
					}
					float volume = newValue.floatValue();
					log.debug("Setting volume to {}", volume);
					setVolume(volume);
				});
		
		// Copies player volume changes back into the playback model unless either suppression flag
		// is set.
		addVolumeListener((o, n) -> {
			if (suppressVolumeUpdates || ignoreVolumeUpdates) {
				return;
			}
			playbackModel.setVolume(n.floatValue());
		});
		
		// Each playhead move recomputes which marker, if any, sits at the playhead.
		addPositionListener((o, n) -> updateCurrentMarker());
		
		// INITIALIZED loads the markers if the list is empty, and READY enables marker tracking.
		// Any other state clears ready, so the next updateCurrentMarker call reports null.
		addStateListener((caller, event) -> {
			switch (event) {
			case INITIALIZED:
				if (!hasMarkers()) {
					refreshMarkers();
					updateCurrentMarker();
				}
				break;
			case READY:
				ready.set(true);
				updateCurrentMarker();
				break;
			default:
				ready.set(false);
				break;
			}
		});
		
		// A lookup failure is rethrown unchecked and aborts construction. setMetadata also fills
		// the marker list.
		try {
			setMetadata(contentDescriptor.lookup(DescriptiveMetaData.class));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// A null result has already passed through setMetadata, which leaves the marker list
		// empty, before this check rejects it.
		Preconditions.checkState(metadata != null, "null DescriptiveMetaData returned for " + contentDescriptor);
		
		initialize();
	}
	
	/**
	 * Restore loop mode, volume and stream settings after opening
	 */
	@Override
	protected void restoreSettings() {
		
		// Only a true loop flag is applied here. A false flag leaves the current repeat count
		// unchanged.
		if (playbackModel.isLoop()) {
			setRepeatCount(LOOP_FOREVER); // also updates the loop flag of the playback model
		}
		setVolume(playbackModel.getVolume()); 
		if (hasVideo()) {
			StreamKey key = getVideoStream().getKey();
			// Stream settings are keyed by the string form of the video stream key, and any stored
			// value is cast to StreamSettings.
			StreamSettings state = (StreamSettings) playbackModel.getStreamSettings().get(key.toString());
			if (state != null) {
				applySettings(state);
			}
			// The previewer is created once, the first time settings are restored for content with
			// video.
			if (previewer == null) {
				previewer = new Previewer(eventBus, timeline, metadataStore, timelineConfig, appContext, contentDescriptor);
			}
		}
		
	}
	

	/**
	 * Initializes the previewer with the video component once it is available
	 */
	@Override
	protected void onContentLoaded() {
		
		// The previewer is initialized on the event dispatch thread, at most once, and only if a
		// video component already exists at that point. Otherwise it stays uninitialized until a
		// later call finds one.
		SwingHelper.runOnEdt(() -> {
			if (previewer != null && !previewer.isInitialized()) {
				if (getVideoComponent() != null) {
					previewer.initialize(getVideoComponent());
				}
			}
		});
	}
	


	/**
	 * Creates the media pipeline for the content
	 */
	@Override
	protected PipelineNode createPipeline() {
		try {
			// An IOException from building the pipeline is rethrown as ContentAccessException.
			return PipelineFactory.create(contentDescriptor);
		} catch (IOException e) {
			throw new ContentAccessException(e);
		}
	}

	@Deprecated
	public RegularFile getContentDescriptor() {
		return contentDescriptor;
	}

	/**
	 * Starts playback on the first call if the playback model asks for it.
	 */
	public void playOnce() {

		// getAndSet clears the flag atomically, so concurrent callers cause at most one play. The
		// flag is cleared even when neither autoPlay nor playOnOpen is set, so later calls never
		// start playback.
		if (initialPlayPending.getAndSet(false)) {
			if (playbackModel.isAutoPlay() || playbackModel.isPlayOnOpen()) {
				play();
			}
		}
	}

	@Override
	public void setRepeatCount(long count) {
		// After the player's repeat count is set, the model loop flag follows it: 0 gives false,
		// and any other value, including LOOP_FOREVER, gives true.
		super.setRepeatCount(count);
		playbackModel.setLoop(count != 0);
	}

	/**
	 * Add a new graphics component showing the video
	 *
	 * @see AbstractPlayer
	 */
	@Override
	protected VideoRenderer createVideoRenderer(VideoStream stream) {

		// Carries the renderer out of the lambda, which may run on the event dispatch thread
		// rather than the calling thread.
		AtomicReference<VideoRenderer> videoRendererComponent = new AtomicReference<>();
		
		Runnable initRunnable = () -> {
			// only for the first video stream
			if (hasVideo() && getVideoComponent() == null) {
				
				// Mac gets a CGL component, and every other platform gets the Win32 GL canvas.
				Component rendererComponent = 
						Platform.isMac() ?
								new CGLVideoComponent(stream)
								: new Win32GLVideoCanvas(stream);

				// The forwarder receives clicks, motion and wheel events from the component.
				MouseEventForwarder mouseListener = new MouseEventForwarder(rendererComponent);
				rendererComponent.addMouseListener(mouseListener);
				rendererComponent.addMouseMotionListener(mouseListener);
				rendererComponent.addMouseWheelListener(mouseListener);

				VideoMouseListener videoMouseListener = new VideoMouseListener(this, rendererComponent);
				rendererComponent.addMouseMotionListener(videoMouseListener);
				((MouseListenerHost) rendererComponent).addVideoMouseListener(videoMouseListener);
				rendererComponent.setFocusable(false);

				// Any scan type other than progressive is rendered with the top field first.
				if (stream.getScanType() != ScanType.PROGRESSIVE) {
					((VideoRenderer) rendererComponent)
					.getControl(FieldOrderControl.class)
					.setFieldOrder(FieldOrder.TOP_FIELD);
				}
				
				RateControl speedControl = ((VideoRenderer) rendererComponent).getControl(RateControl.class);
				float initialRate = stream.getFrameRate();
				// The rate is set only when the renderer offers a RateControl and the stream
				// reports a non-zero frame rate.
				if (speedControl != null && initialRate != 0.0f) {
					speedControl.setRate(Rate.of(stream.getFrameRate()));
				}

				videoRendererComponent.set((VideoRenderer) rendererComponent);
				
			}
		};
		
		// invokeAndWait blocks until the component has been built on the event dispatch thread. On
		// that thread itself the runnable is called directly, because invokeAndWait throws an
		// Error there.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(initRunnable);
			} catch (Exception e) {
				throw new RuntimeException("Failed to initialize video renderer", e);
			}
		} else {
			initRunnable.run();
		}
		
		return videoRendererComponent.get();
	}

	/**
	 * Should be called once in the beginning of the player lifecycle
	 * @throws IllegalStateException if it was already called before
	 * @return registered actions
	 */
	public ActionRegistration initActionRegistration(@Nonnull PlaybackResult playbackAnalysis) {
		// A second call throws, so exactly one ActionRegistrar exists per player.
		if (actionRegistration != null) {
			throw new IllegalStateException("ActionRegistration can only be initialized once");
		}
		this.actionRegistration = new ActionRegistrar(this, executor, playbackModel, playbackAnalysis);
		return actionRegistration;
	}

	/**
	 * @throws IllegalStateException if not initialized before
	 * @see #initActionRegistration(PlaybackResult)
	 * @return registered actions
	 */
	public ActionRegistration getActionRegistration() {
		if (actionRegistration == null) { 
			throw new IllegalStateException("ActionRegistration must be initialized with PlayabilityAnalysisResult first");
		}
		return actionRegistration;
	}
	
	/**
	 * Provide the transport control actions
	 */
	public PlayerControls getActionBar() {
		// Built on first use with whatever previewer exists at that moment, which may still be
		// null.
		if (actionBar == null) {
			actionBar = new PlayerControls(
					this, 
					executor, 
					services, 
					viewModel, 
					commandRegistry, 
					configuration, 
					playbackModel,  
					true, 
					timelineConfig, 
					appContext, 
					previewer);
		}
		return actionBar;
	}

	/**
	 * Returns the listener itself as the handle to pass to removeListener.
	 */
	public ValueListener<?> subscribeMetadata(ValueListener<DescriptiveMetaData> listener) {
		metadataNotifier.addListener(listener);
		return listener;
	}

	/**
	 * Returns the viewer built around the video component.
	 */
	public Viewer getViewer() {
		if (viewer == null) {
			
			// Wraps the current video component, which must be a Component, and the previewer as
			// it is at first call.
			viewer = new Viewer((Component) getVideoComponent(), 
					previewer,
					executor,
					commandRegistry, 
					timelineConfig,
					appContext,
					contentDescriptor);
		}
		return viewer;
	}

	/**
	 * @param metadata may be <code>null</code> to unset
	 */
	private void setMetadata(DescriptiveMetaData metadata) {
		// Markers are rebuilt before listeners are notified, so a metadata listener already sees
		// the new marker list.
		DescriptiveMetaData previous = this.metadata;
		this.metadata = metadata;
		refreshMarkers();
		metadataNotifier.fireChange(previous, this.metadata);
	}
	
	private void refreshMarkers() {
		// With null metadata the list simply stays empty. Markers of type "subclip" are excluded.
		markers.clear();
		if (metadata != null) {
			markers.addAll(metadata.getMarkers(
					Predicates.not(RecordPredicates.hasType("subclip"))));
			// update needed if metadata pointing to playhead already
			updateCurrentMarker();
		}
	}
	
	/**
	 * Update current marker if new playhead position points to a marked position.
	 */
	private void updateCurrentMarker() {
		
		// Notifies only on a real change. The first branch handles a null on either side by
		// reference comparison, and the second compares two non-null markers with equals.
		if (ready.get()) {
			MediaRecord oldCurrent = currentMarker;
			currentMarker = findMarkerNearPlayhead();
			if (currentMarker == null || oldCurrent == null) {
				if (currentMarker != oldCurrent) {
					markerChangeNotifier.fireChange(oldCurrent, currentMarker);
				}
			} else if (!currentMarker.equals(oldCurrent)) {
				markerChangeNotifier.fireChange(oldCurrent, currentMarker);
			}
		} else { // not ready, no current marker
			if (currentMarker != null) {
				MediaRecord oldCurrent = currentMarker;
				currentMarker = null;
				markerChangeNotifier.fireChange(oldCurrent, null);
			}
		}
	}
	
	/**
	 * Scans in list order and stops at the first marker no earlier than playhead − 1 ms, so the
	 * result is correct only if markers are in ascending position. For example, with the playhead
	 * at 5000 ms and markers at 3000 and 5001, 5001 is returned. With markers at 3000 and 6000,
	 * null is returned.
	 */
	private MediaRecord findMarkerNearPlayhead() {
		long playhead = getPosition()
				.toMillis(); // ms
		for (MediaRecord record : getMarkers()) {
			long recordPosnMs = record
					.getPosition()
					.toMillis();
			if (recordPosnMs >= playhead - 1) { // after or near playhead
				if (recordPosnMs <= playhead + 1) { // near playhead
					return record;
				} else {
					return null;
				}
				 
			}
		}
		return null;
	}
	
	/**
	 * Uses the video timecode start as the offset. Without video or without a timecode the offset
	 * is zero.
	 */
	public MediaTime getMediaOffset() {
		VideoStream handler = getVideoStream();
		return (handler != null && handler.hasTimecode()) 
				? handler.getTimecode().getStart()
				: MediaTime.ZERO;
	}

	/**
	 * @return subclip marker at current in/out point or null
	 */
	public MediaRecord findSubclip() {
		// Computes the duration exactly as createSubclip does, so a stored subclip created from
		// the same in/out points matches. For example, in 10 s, out 25 s and timecode start 1 h
		// give a duration of 1 h 15 s. It searches getAllMarkers because the cached list excludes
		// subclips.
		MediaTime inPoint = getInPoint();
		MediaTime outPoint = getOutPoint();
		if (inPoint == null || outPoint == null) {
			return null;
		}
		final MediaTime duration = outPoint
				.subtract(inPoint)
				.add(getMediaOffset());
		return metadata
				.getAllMarkers()
				.stream()
				.filter(marker -> "subclip".equals(marker.getType()) &&
						marker.getPosition().equals(inPoint) &&
						marker.getDuration().equals(duration))
				.findFirst()
				.orElse(null);
	}
	

	public MediaRecord getCurrentMarker() {
		return currentMarker;
	}

	public boolean hasCurrentMarker() {
		return currentMarker != null;
	}

	/**
	 * Returns the field itself rather than a copy, so callers see later refreshes.
	 */
	public List<MediaRecord> getMarkers() {
		requireContentSet();
		return markers;
	}

	public boolean hasMarkers() {
		return !markers.isEmpty();
	}

	/**
	 * Only the metadata changes here. The cached markers list is rebuilt by refreshMarkers, which
	 * this method does not call.
	 */
	public void addMarker(MediaRecord descriptiveMarker) {
		requireContentSet();
		log.debug("setting marker {}", descriptiveMarker);
		metadata.addMarker(descriptiveMarker);
		if ("default".equals(descriptiveMarker.getType())) {
			defaultMarkerListeners.fireChange(null, descriptiveMarker);
		}
		publishMetadata();
	}

	public void removeMarker(MediaRecord descriptiveMarker) {
		requireContentSet();
		metadata.removeMarker(descriptiveMarker);
		publishMetadata();
	}

	/**
	 * Removes only the markers in the cached list, so subclip markers in the metadata remain.
	 */
	public void clearMarkers() {
		requireContentSet();
		for (MediaRecord marker : getMarkers()) {
			metadata.removeMarker(marker);
		}
		publishMetadata();
	}

	public ValueListener<?> subscribeDefaultMarker(ValueListener<MediaRecord> listener) {
		defaultMarkerListeners.addListener(listener);
		return listener;
	}

	public ValueListener<?> subscribeMarkerChange(ValueListener<MediaRecord> listener) {
		markerChangeNotifier.addListener(listener);
		return listener;
	}

	/**
	 * Useful for UI representation
	 * @return marker at exactly current player posn, or <code>null</code>
	 */
	public MediaRecord findMarkerAtPlayhead() {
		// Requires an exact isAt match, unlike the ±1 ms tolerance used for the current marker.
		return CollectionUtil.find(getMarkers(),
				input -> input
				.getPosition()
				.isAt(getPosition()));
	}

	/**
	 * Retrieve the next marker after playhead or after last marker jumped to <br>
	 * Updates {@link #lastMarker} and {@link #lastMarkerTime}.
	 */
	public MediaRecord findNextMarker() {
		// Within 500 ms of the last successful jump, the search starts from the last marker's
		// position instead of the playhead, so rapid repeated calls step from marker to marker.
		// For example, a call 200 ms after jumping to a marker at 10 s looks for the first marker
		// after 10 s.
		MediaTime playhead;
		// within 500 ms of the last jump, continue from the last marker
		if (System.currentTimeMillis() - lastMarkerTime < 500) {
			playhead = lastMarker
					.getPosition();
		} else {
			playhead = getPosition();
		}
		
		MediaRecord next = CollectionUtil.findFirst(getMarkers(),
				input -> input.getPosition().isAfter(playhead)); // take first marker after that position
		// A failed search resets the time to 0, so the next call measures from the playhead.
		lastMarkerTime = next != null ? System.currentTimeMillis() : 0;
		lastMarker = next;
		return next;
	}

	public MediaTime getInPoint() {
		return metadata.getInPoint();
	}

	/**
	 * If no out point exists, or the out point is at or before the new in point, the out point
	 * becomes the media end: duration minus timecode start. For example, with out at 5 s, setting
	 * in to 8 s moves out to the end. A null posn keeps the existing out point.
	 */
	public void setInPoint(MediaTime posn) {
		requireContentSet();
		log.debug("setting inpoint {}", posn);
		MediaTime out = metadata.getOutPoint();
		boolean outIsLower = posn != null && out != null && out.compareWith(posn) <= 0;
		if (out == null || outIsLower) {
			out = getMediaInfo()
					.getDuration();
			if (hasVideo()) {
				VideoStream stream = getVideoStream();
				if (stream.hasTimecode()) {
					out = out
							.subtract(stream.getTimecode().getStart());
				}
			}
		}
		
		setInOutPoints(posn, out);
	}

	public ValueListener<?> subscribeInPoint(ValueListener<MediaTime> listener) {
		inPointNotifier.addListener(listener);
		return listener;
	}

	public MediaTime getOutPoint() {
		return metadata.getOutPoint();
	}

	/**
	 * If no in point exists, or the in point is at or after the new out point, the in point
	 * becomes zero. For example, with in at 8 s, setting out to 5 s moves in to zero.
	 */
	public void setOutPoint(MediaTime posn) {
		requireContentSet();
		log.debug("setting outpoint {}", posn);
		MediaTime in = metadata.getInPoint();
		boolean inIsGreater = in != null && posn != null && in.compareWith(posn) >= 0;
		if (in == null || inIsGreater) {
			in = MediaTime.ZERO;
		}
		
		setInOutPoints(in, posn);
	}
	
	/**
	 * Writes and publishes the metadata without firing the out-point notifier.
	 */
	public void markOutAtPlayhead() {
		metadata.markOut(getPosition());
		publishMetadata();
	}

	public ValueListener<?> subscribeOutPoint(ValueListener<MediaTime> listener) {
		outPointNotifier.addListener(listener);
		return listener;
	}

	public void clearInOutPoints() {
		setInOutPoints((MediaTime) null, (MediaTime) null);
	}
	
	/**
	 * The in point becomes zero only if an out point exists. Otherwise both stay null, which also
	 * clears the in point.
	 */
	public void setInPointToStart() {
		MediaTime out = metadata.getOutPoint();
		MediaTime in = out != null ? MediaTime.ZERO : null;
		setInOutPoints(in, out);
	}
	
	/**
	 * The out point becomes the media end only if an in point exists. Otherwise both are cleared.
	 */
	public void setOutPointToEnd() {
		MediaTime in = metadata.getInPoint();
		MediaTime out = null;
		if (in != null) {
			out = getMediaInfo()
					.getDuration();
			if (hasVideo()) {
				VideoStream stream = getVideoStream();
				if (stream.hasTimecode()) {
					out = out
							.subtract(stream.getTimecode().getStart());
				}
			}
		}
		setInOutPoints(in, out);
	}

	/**
	 * Apply in/out points
	 * @param in may be <code>null</code> to indicate unset
	 * @param out may be <code>null</code> to indicate unset
	 */
	private void setInOutPoints(MediaTime in, MediaTime out) {
		
		// Both notifiers fire with null as the old value, whether or not the points actually
		// changed.
		metadata.setInPoint(in);
		metadata.setOutPoint(out);
		inPointNotifier.fireChange(null, in);
		outPointNotifier.fireChange(null, out);
		publishMetadata();
	}
	
	public boolean hasInOutPoints() {
		return getInPoint() != null || getOutPoint() != null;
	}

	/**
	 * Returns null unless both points are set. The duration is out − in + media offset.
	 */
	public MediaRecord createSubclip() {
		MediaTime in = getInPoint();
		MediaTime out = getOutPoint();
		if (in == null || out == null) {
			return null;
		}
		MediaTime duration = out
				.subtract(in)
				.add(getMediaOffset());
		return new MediaRecordBuilder()
				.type("subclip")
				.position(in)
				.duration(duration)
				.build();
	}

	public boolean isDropFrame() {
		return configuration.getSettings().getBoolean("useDropFrame");
	}

	public void seekToMarker(MediaRecord marker) {
		seek(marker.getPosition());
	}

	public void seekToStart() {
		seek(MediaTime.ZERO);
	}

	/**
	 * Ends at the same point used for in/out defaults: duration minus timecode start when the
	 * video has a timecode.
	 */
	public void seekToEnd() {
		MediaTime seekpoint = getMediaInfo()
				.getDuration();
		if (hasVideo() && getVideoStream().hasTimecode()) {
			seekpoint = seekpoint
					.subtract(getVideoStream().getTimecode().getStart());
		}
		seek(seekpoint);
	}

	/**
	 * A subscription handle may belong to any notifier, so the listener is removed from all of
	 * them.
	 */
	@Override
	public void removeListener(ValueListener<?> listener) {
		super.removeListener(listener);
		defaultMarkerListeners.removeListener(listener);
		markerChangeNotifier.removeListener(listener);
		inPointNotifier.removeListener(listener);
		outPointNotifier.removeListener(listener);
		metadataNotifier.removeListener(listener);
	}

	/**
	 * Release resources
	 */
	@Override
	public void dispose() {
		// The marker event handler is unregistered before the UI parts, the bindings and the base
		// player are disposed.
		log.debug("Disposing player for {}", contentDescriptor);
		eventBus.unregister(markerEventHandler);
		if (actionRegistration != null) {
			actionRegistration.dispose();
		}
		if (previewer != null) {
			previewer.dispose();
		}
		if (actionBar != null) {
			actionBar.dispose();
		}
		if (viewer != null) {
			viewer.dispose();
		}
		ListenerBinding.dispose(listenerBinding);
		super.dispose();
	}
	
	/**
	 * Writes only when the store reports the location as writable. Any failure is logged and not
	 * thrown, so the in-memory metadata keeps the edit even when the write fails.
	 */
	private void publishMetadata() {
		try {
			RegularFile location = getContentDescriptor();
			if (metadataStore.isWritable(location.lookup(SystemIdItem.class))) {					
				metadataStore.write(getContentDescriptor(), metadata);
				MediaUpdates.publish(timeline, location, log);
			} else {
				log.info("Not writing descriptive metadata for {} because no writable metadata location found", location);
			}
		} catch (Exception e) {
			log.warn("Error publishing updates metadata: " + e.getMessage(), e);
		}
	}
	
	private void requireContentSet() {
		if (getContentDescriptor() == null) {
			throw new IllegalStateException("No content set!");
		}
	}

	public void setSuppressVolumeUpdates(boolean enabled) {
		this.suppressVolumeUpdates = enabled;
	}
	
	public void setIgnoreVolumeUpdates(boolean ignore) {
		ignoreVolumeUpdates = ignore;
	}
	
	/**
	 * getRateLabel returns this label for as long as the player rate equals rate.
	 */
	public void setRateLabel(String label, float rate) {
		this.rateLabel = label;
		this.rateValue = rate;
	}

	/**
	 * Compares floats exactly. On a mismatch it formats a new label and caches it with the current
	 * rate. For example, with "Slow" set for 0.5, a rate of 0.5 returns "Slow", while a rate of
	 * 2.0 produces and stores a new label for 2.0.
	 */
	public String getRateLabel() {
		float rate = getRate();
		if (rateLabel != null && rate == rateValue) {
			return rateLabel;
		} else {
			rateValue = rate;
			rateLabel = Resources.formatText("Player.Actions.PlaybackRate.Rate", rate);
			return rateLabel;
		}
	}
	
}
