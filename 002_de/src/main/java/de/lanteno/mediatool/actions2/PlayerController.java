package de.lanteno.mediatool.actions2;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import de.lanteno.collect.IterableUtils;
import de.lanteno.content.RegularFile;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.components.index.MediaEventUtils;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.index.VolumeProviderResourceEvent;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.components.metadata.MarkerFilters;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.FieldOrder;
import de.lanteno.media.player.FieldOrderHolder;
import de.lanteno.media.player.ListenerList;
import de.lanteno.media.player.MediaPlayer;
import de.lanteno.media.player.PlaybackController;
import de.lanteno.media.player.PlaybackEngine;
import de.lanteno.media.player.PlaybackFlags;
import de.lanteno.media.player.PlayerState;
import de.lanteno.media.player.osx.AudioQueuePlayer;
import de.lanteno.media.player.osx.CanvasMouseHandler;
import de.lanteno.media.player.osx.GLVideoCanvas;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.PlayerService;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.storage.AppStorage;
import de.lanteno.swing2.AbstractEventHandler;
import de.lanteno.swing2.SwingApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ActionMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Player for a single media source. When a source is set, the source's {@link MediaItem}
 * is loaded and the audio renderer and, for video, a {@link GLVideoCanvas} are created
 * if none are set yet.
 * <p>
 * The player manages the markers, the in- and outpoints and the poster frame of the
 * media item and notifies listeners about their changes.
 */
public class PlayerController extends MediaPlayer {

	/**
	 * Action identifiers in a fixed block; the existing comments show the resulting values.
	 */
	public static final long FIRST_ACTION_ID = 1L + 6000L;		// => 6001
	public static final long SECOND_ACTION_ID = 2L + 6000L;		// => 6002
	public static final long THIRD_ACTION_ID = 3L + 6000L;		// => 6003
	public static final long FOURTH_ACTION_ID = 4L + 6000L;		// => 6004	
	public static final long SINGLE_ID = 1L;					// => 1	
	
	Logger log = LoggerFactory.getLogger(getClass());
	
	private MediaItem metaData;
	/**
	 * lastLookupTime and lastFoundMarker back the half-second stepping in
	 * findMarkerBeforePlayhead.
	 */
	private long lastLookupTime;
	private Marker2 lastFoundMarker;
	
	private ActionMap actionMap;	
	private PlayerToolbar markerActions;	
	
	private ListenerList<Marker2> markerListeners = new ListenerList<>();
	private ListenerList<Marker2> currentMarkerListeners = new ListenerList<>();
	private ListenerList<Timestamp2> inPointListeners = new ListenerList<>();
	private ListenerList<Timestamp2> outPointListeners = new ListenerList<>();
	
	private MediaManager mmResource;
	private EventBus eventBus;
	
	private PresetManager scheduler;
	private FeatureToggles configStore;
	private SwingApplication resources;
	private PlayerService resourceHandler;	
	private AppStorage preferences;
	
	private AbstractEventHandler<VolumeProviderResourceEvent> resourceListener;
	

	/** All locally managed markers. */	
	private final List<Marker2> markers = new CopyOnWriteArrayList<>();		
	/** Marker under the playhead. */		
	private Marker2 currentMarker;
	
	private boolean flag;
	
	private String rateText;
	private float lastRate;
	
	
	public PlayerController(
			SwingApplication resources,
			FeatureToggles configStore,
			MediaManager mmResource,
			SchedulerService schedulerService,
			EventBus eventBus,
			MediaCache mediaCache,
			PlayerService resourceHandler,
			PresetManager preset,
			AppStorage preferences) {
		
		// configStore is not checked here, and schedulerService is never stored.
		Preconditions.checkNotNull(mediaCache);
		Preconditions.checkNotNull(resources);
		Preconditions.checkNotNull(resourceHandler);
		Preconditions.checkNotNull(preset);
		Preconditions.checkNotNull(mmResource);
		Preconditions.checkNotNull(eventBus);
		Preconditions.checkNotNull(preferences);		

		this.mmResource = mmResource;
		this.eventBus = eventBus;
		this.scheduler = preset;
		this.resources = resources;
		this.configStore = configStore;
		this.resourceHandler = resourceHandler;
		this.preferences = preferences;
		
		resourceListener = new PlayerMetadataListener(this);		
		eventBus.subscribe(resourceListener, VolumeProviderResourceEvent.class);

		// Every position change re-evaluates the marker under the playhead.
		addPositionListener((oldValue, newValue) -> updateCurrentMarker());
		
		addStateListener((oldState, newState) -> {
			
			if (newState == PlayerState.INITIALIZED) {				
				// Markers are loaded on INITIALIZED only if the list is still empty, so an already
				// loaded list is kept.
				if (!hasMarkers()) {					
					refreshMarkers();
				}	
			}
			
			else if (oldState == PlayerState.PLAYING && newState == PlayerState.READY) {				
				// The current marker is null while playing, so it is looked up again when playback
				// stops.
				updateCurrentMarker();	
			}
		});
	}
	
	
	/**
	 * Load the media item of the new source and create the audio renderer and, for video,
	 * a {@link GLVideoCanvas} if none are set.
	 */
	@Override
	public void onSourceSet() {
		
		try {
			
			// Any checked failure while loading metadata aborts the call as a RuntimeException.
			MediaItem meta = source.adaptTo(MediaItem.class);
			setAudioStream(meta);
		} 
		catch (Exception e) {
			throw new RuntimeException(e);
		}

		// metaData is assigned inside setAudioStream, so this fails when the source returned null
		// metadata.
		Preconditions.checkState(metaData != null, "null DescriptiveMetaData returned for " + source);

		// set the audio renderer if none is set
		if (getAudioRenderer() == null) {	

			setAudioRendererImpl(new AudioQueuePlayer());
		}

		// create the video canvas if none is set
		if (hasVideo() && getVideoRenderer() == null) {	

			GLVideoCanvas canvas = new GLVideoCanvas();
			setVideoRendererImpl(canvas);
			VideoTrack vStr = getVideoStream();
			
			CanvasMouseHandler mouseHandler = new CanvasMouseHandler(this);		
			canvas.addMouseListener(mouseHandler);	
			canvas.addMouseMotionListener(mouseHandler);
			canvas.addMouseWheelListener(mouseHandler);
			canvas.setFocusable(false);
			
			// interlaced material: top field first
			if (vStr.getScanType() != ScanType.PROGRESSIVE) {	

				// Non-progressive material is rendered top field first.
				FieldOrderHolder fieldOrderHolder = canvas.getService(FieldOrderHolder.class);
				fieldOrderHolder.setFieldOrder(FieldOrder.TOP_FIELD);				
			}

			// Only an exact frame rate of 180 turns on both flips. If the canvas lacks the
			// flags service, nothing changes.
			if (vStr.getFrameRate() == 180) {
				
				PlaybackFlags pbFlags = canvas.getService(PlaybackFlags.class);
				
				if (pbFlags != null) {
				
					pbFlags.setFlipHorizontal(true);				
					pbFlags.setFlipVertical(true);
				}
			}
		} 
	}
	
	
	/**
	 * Create and initialize the action map.
	 */
	public ActionMap initStreams() {
		
		// Created once; later calls return the same map.
		if (actionMap == null) {
			actionMap = new MarkerActionMap(this, resources);
		}		
		return actionMap;		
	}
	
	
	public PlayerToolbar buildPipeline() {
		
		// build UI
		if (markerActions == null) {
			markerActions = new PlayerToolbar(this, resources, resourceHandler, scheduler, configStore);
		}	
		return markerActions;
	}
	

	/**
	 * Set the media item, reload the markers and pass the media item to the
	 * toolbar's zoom panel.
	 */
	void setAudioStream(MediaItem metaData) {	
		
		// Must be assigned before refreshMarkers, which reads it.
		this.metaData = metaData;
		refreshMarkers();
		
		PlayerToolbar actions = buildPipeline();
		actions.getZoomPanel().setMediaItem(this.metaData);
	}

	
	private void refreshMarkers() {
		
		// Cleared first, so null metadata leaves an empty marker list.
		markers.clear();		
		if (metaData != null) {
			
			// Markers named "subclip" are kept out of the local list. findSubclip searches the
			// metadata items instead.
			markers.addAll(metaData.findItems(Predicates.not(MarkerFilters.nameEquals("subclip"))));
			updateCurrentMarker();
		}
	}

	
	private void updateCurrentMarker() {
		
		// Outside READY and PLAYING there is no current marker; listeners are notified once when
		// it is cleared.
		if (!isState(PlayerState.READY) && !isState(PlayerState.PLAYING)) {
			
			if (currentMarker != null) {
				
				Marker2 oldMarker = currentMarker;
				currentMarker = null;
				currentMarkerListeners.notifyChanged(oldMarker, null);
			}
		}
		else {
			
			Marker2 oldVal = currentMarker;
			// when playing, don't query for a marker
			currentMarker = isState(PlayerState.PLAYING) ? null : findMarkerAtPosition();			
			// notify listeners only on change
			if (currentMarker == null || oldVal == null) {
				if (currentMarker != oldVal) {
					currentMarkerListeners.notifyChanged(oldVal, currentMarker);
				}
			}
			else if (!currentMarker.equals(oldVal)){
				currentMarkerListeners.notifyChanged(oldVal, currentMarker);
			}
		}		
	}

	
	/**
	 * Check the next marker to see if it begins at the current playback position and
	 * return it or <code>null</code> otherwise.
	 * 
	 * @return a marker or <code>null</code>
	 */
	private Marker2 findMarkerAtPosition() {
		
		Marker2 candidate = null;
		long position = getPosition().getDefaultTicks();
		
		for(Marker2 marker : getMarkers()) {
			
			long markerTime = marker.getStart().getDefaultTicks();			
			
			// Only the first marker in list order whose start is not before position - 1 is
			// checked, and the loop stops there. Example: position 100 matches a start of 99 to
			// 101; a first start of 102 gives null.
			if (markerTime >= position - 1) {
				if (markerTime <= position + 1) {
					candidate = marker;
				}
				break;
			}
		}		
		return candidate;
	}
	

	/**
	 * Return the start offset of the chroma location for interlaced video,
	 * zero otherwise.
	 * 
	 * @return the start offset or zero
	 */
	public Timestamp2 clearPendingSeek() {
		
		VideoTrack vStr = getVideoStream();
		boolean offset = vStr != null && vStr.isInterlaced();		
		return offset ? vStr.getChromaLocation().getStartOffset() : Timestamp2.ZERO; 
	}
	
	
	/** 
	 * Return the subclip marker matching the current in/out points if defined.
	 * 
	 * @return a marker or <code>null</code>
	 */
	public Marker2 findSubclip() {
		
		Timestamp2 start = getInPoint();
		Timestamp2 product = getOutPoint();
		
		if (start != null && product != null) {
			
			// Same duration formula as createSubclip, so a subclip created there is found here.
			// Example: in 10s and out 20s with zero offset give 10s.
			Timestamp2 duration = product.minus(start).plus(clearPendingSeek());
			
			// see if matching marker exists
			for (Marker2 marker : metaData.getItems()) {
				// metaData must be set; there is no null check here.
				if ("subclip".equals(marker.getType()) && 
						marker.getStart().equals(start) && marker.getDuration().equals(duration)) {
					
					return marker;
				}
			}
		}
		return null;
	}
	

	/**
	 * Return the current marker under the playhead or <code>null</code>.
	 * 
	 * @return a marker or <code>null</code>
	 */
	public Marker2 getCurrentMarker() {
		return currentMarker;
	}

	
	/**
	 * Check if a current marker exists.
	 * 
	 * @return <code>true</code> if a marker exists
	 */
	public boolean hasCurrentMarker() {		
		return currentMarker != null;
	}

	
	/**
	 * Return a non-null marker list.
	 * 
	 * @return list of available markers
	 */
	public List<Marker2> getMarkers() {
		// Throws IllegalStateException without a source. The returned list is the live field,
		// which only refreshMarkers changes.
		requireContent();
		return markers;
	}
	
	
	/**
	 * Check if markers are available at the moment.
	 * 
	 * @return <code>true</code> if there is at least one marker
	 */
	public boolean hasMarkers() {
		return !markers.isEmpty();
	}
	

	/**
	 * Add a marker and notify listeners.
	 * <p>
	 * Note that this operation also writes the metadata.
	 * 
	 * @param marker
	 */
	public void addMarker(Marker2 marker) {
		requireContent();

		log.debug("setting marker {}", marker);
		
		metaData.addItem(marker);		
		// Every marker is saved, but only "default" markers reach the marker listeners.
		if ("default".equals(marker.getType())) {
			markerListeners.notifyChanged(null, marker);
		}
		publishMetadata();
	}
	
	
	/**
	 * Remove existing marker.
	 * <p>
	 * Note that this operation also writes the metadata. 
	 * 
	 * @param marker marker to remove
	 */
	public void removeMarker(Marker2 marker) {
		requireContent();
		// Marker listeners are not notified of removals.
		metaData.removeItem(marker);	
		
		publishMetadata();		
	}
	

	/**
	 * Remove all markers.
	 * <p>
	 * Note that this operation also writes the metadata. 
	 */
	public void removeAllMarkers() {
		requireContent();		
		
		// The copy-on-write list iterates a snapshot, so removing items from the metadata during
		// the loop is unaffected.
		for (Marker2 m : getMarkers()) {
			metaData.removeItem(m);
		}
		
		publishMetadata();
	}

	
	public void addMarkerListener(ChangeListener2<Marker2> listener) {
		this.markerListeners.addListener(listener);
	}
	
	
	/**
	 * Listeners attached here are notified when the marker under the playhead changes.
	 * 
	 * @param listener
	 */
	public void addMarkerRemovedListener(ChangeListener2<Marker2> listener) {
		this.currentMarkerListeners.addListener(listener);
	}		

	
	/**
	 * Find the next marker that begins after the current playback position.
	 * 
	 * @return the marker or <code>null</code>
	 */
	public Marker2 findMarkerAtPlayhead() {
		
		return IterableUtils.find(getMarkers(), new Predicate<Marker2>() {
			
			// Returns the first marker in list order whose start is strictly after the playhead.
			public boolean apply(Marker2 m) {
				return m.getStart().isAfter(getPosition());
			}
		}); 

	}
	
	
	/**
	 * Search for the last marker that begins before the current playback position.
	 * <p>
	 * The previous search result is cached for half a second, so repeated invocations
	 * step backwards through the markers list instead of returning the marker right
	 * before the current position every time.
	 * 
	 * @return marker or <code>null</code>
	 */
	public Marker2 findMarkerBeforePlayhead() {
		
		// Within 500 ms of a successful lookup, the search continues from the last result.
		// Example: markers at 2s, 5s and 8s with the playhead at 9s yield 8, 5, 2, then null.
		// lastLookupTime is 0 after a miss, so lastFoundMarker is never null inside the window.
		Timestamp2 curPos = System.currentTimeMillis() - lastLookupTime < 500 ?
				lastFoundMarker.getStart() : getPosition();

		Marker2 result = IterableUtils.findLast(getMarkers(), new Predicate<Marker2>() {
			
			public boolean apply(Marker2 m) {				
				return m.getStart().isBefore(curPos);
			}			
		});
		
		lastLookupTime = result != null ? System.currentTimeMillis() : 0;
		lastFoundMarker = result;
		
		return result;
	}
	
	
	/**
	 * Return the in point of the current media item or <code>null</code>.
	 */
	public Timestamp2 getInPoint() {	
		return metaData.getFormat();
	} 
	
	
	/**
	 * Set the in point. If no outpoint or one not after the in point is set,
	 * the outpoint is set to the end of the media.
	 */
	public void setInPoint(Timestamp2 inPoint) {
		requireContent();
		
		log.debug("setting inpoint {}", inPoint);
		
		Timestamp2 outPoint = metaData.getAudioFormat();
		// Invalid only when both points exist and the out point is at or before the in point. A
		// null in point keeps an existing out point.
		boolean valid = !(outPoint != null &&  inPoint != null && outPoint.compareWith(inPoint) <= 0);			
		
		if (outPoint == null || !valid) {
			// The fallback is the media duration, minus the chroma start offset for interlaced
			// video. Example: duration 60s, in 30s, out 20s gives out 60s.
			outPoint = getMediaInfo().getDuration();
			if (hasVideo()) {
				VideoTrack vStr = getVideoStream();
				if (vStr.isInterlaced()) {
					outPoint = outPoint.minus(vStr.getChromaLocation().getStartOffset());
				}
			}
		}
		setInOutPoints(inPoint, outPoint);
	}
	
	
	public void addInPointListener(ChangeListener2<Timestamp2> listener) {
		this.inPointListeners.addListener(listener);		
	}
	
	
	/**
	 * Return the outpoint of the current media item or <code>null</code>.
	 */
	public Timestamp2 getOutPoint() {	
		return metaData.getAudioFormat();
	} 
	
	
	/**
	 * Set the outpoint. If no in point or one not before the outpoint is set,
	 * the in point is set to the start of the media.
	 */
	public void setOutPoint(Timestamp2 outPoint) {
		requireContent();
	
		log.debug("setting outpoint {}", outPoint);

		Timestamp2 inPoint = metaData.getFormat();
		
		// An in point at or after the out point, or a missing one, is reset to zero with no offset
		// applied.
		boolean valid = !(inPoint != null && outPoint != null && inPoint.compareWith(outPoint) >= 0);		
		if (inPoint == null || !valid) {
			inPoint = Timestamp2.ZERO;
		}	
		setInOutPoints(inPoint, outPoint);
	}
	
	
	public void setPosterFrame() {

		// There is no requireContent check here, unlike the marker methods.
		metaData.setDefaultFormat(getPosition());
		publishMetadata();
	}
	
	
	public void addOutPointListener(ChangeListener2<Timestamp2> listener) {
		this.outPointListeners.addListener(listener);
	}
	
	
	/**
	 * Remove the in/out points and trigger notification. 
	 */
	public void clearInOutPoints() {
		setInOutPoints(null, null);
	}
	
	
	private void setInOutPoints(Timestamp2 inPoint, Timestamp2 outPoint) {

		metaData.setFormat(inPoint);
		metaData.setAudioFormat(outPoint);
		// Listeners always receive null as the old value and are notified even when nothing
		// changed. The metadata is saved once, after both points are set.
		inPointListeners.notifyChanged(null, inPoint);
		outPointListeners.notifyChanged(null, outPoint);
		
		publishMetadata();
	}
	
	
	public boolean hasInOutPoints() {
		// True if either point is set.
		return getInPoint() != null || getOutPoint() != null;
	}
	
	
	/**
	 * Build a subclip from the current track's in- and outpoints.
	 * 
	 * @return a subclip marker as defined by the current in- and outpoints 
	 */
	public Marker2 createSubclip() {
		
		Timestamp2 start = getInPoint();
		Timestamp2 product = getOutPoint();
		
		// Both points must be set; a null out point throws NullPointerException here. Duration is
		// out - in + chroma offset, matching findSubclip.
		Timestamp2 duration = product.minus(start).plus(clearPendingSeek()); 	
		
		return new MarkerBuilder()
		.setType("subclip")
		.setStart(start)
		.setDuration(duration)
		.build();
	}
	

	/**
	 * Return whether the user prefers drop-frame timecodes.	
	 * @return <code>true</code> to use drop-frame timecodes
	 */
	public boolean usesDropFrame() {
		return preferences.getDataStore().getBoolean("useDropFrame");
	}
	
	
	/** Jump to the start of a marker. */
	public void seekToMarker(Marker2 marker) {
		seek(marker.getStart());
	}


	/** Jump to the start of the current media stream. */
	public void seekToBegin() {		
		seek(Timestamp2.ZERO);
	}


	/** Jump to the end of the media stream. */
	public void seekToDefaultPoint() {

		Timestamp2 seekPos = getMediaInfo().getDuration();
		if (hasVideo()) {
			
			VideoTrack vStr = getVideoStream();		
			seekPos =  seekPos.minus(vStr.getChromaLocation().getStartOffset());
		}
		seek(seekPos);
	}

	
	/** 
	 * Remove the listener from all listener lists.
	 */
	@Override	
	public void removeListener(ChangeListener2<?> listener) {
		
		// A listener registered in several lists is removed from all of them.
		super.removeListener(listener);
		
		markerListeners.removeListener(listener);
		currentMarkerListeners.removeListener(listener);
		inPointListeners.removeListener(listener);
		outPointListeners.removeListener(listener);		
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		
		super.dispose();
		
		log.debug("Disposing player for {}", source);
		// Unsubscribing stops further metadata reloads after the player is disposed.
		eventBus.unsubscribe(resourceListener);
		
		PlaybackEngine audioRenderer = getAudioRenderer();
		if (audioRenderer != null) {
			audioRenderer.dispose();
		}
		
		PlaybackController videoRenderer = getVideoRenderer();
		if (videoRenderer != null) {
			log.debug("Disposing renderer for {}", source);
			videoRenderer.dispose();
		}
	}
	

	/**
	 * Save the metadata and publish a modification event for the current source.
	 */
	private void publishMetadata() {

		try {
			
			// Saved before the modification event is published, so handlers reload the stored
			// state.
			metaData.save();
		
			RegularFile rootFileOfVolume = (RegularFile) getSource();
			MediaEventUtils.publishModification(mmResource, rootFileOfVolume, log);	
		}
		catch(Exception e) {
			// Failures, including a source that is not a RegularFile, are only logged. Callers are
			// not told.
			log.warn("Error publishing updates metadata: " + e.getMessage(), e);
		}
	}
	
	
	private void requireContent() {		
		if (getSource() == null) {
			throw new IllegalStateException("No content set!");
		}
	}
	

	/**
	 * Set the cached rate text and the rate it belongs to.
	 */
	public void setPlaybackRateText(String rateText, float lastRate) {
		
		this.rateText = rateText;
		this.lastRate = lastRate;
	}
	
	
	/** 
	 * Return the text displaying the player playback rate. The text is cached
	 * as long as the rate does not change.
	 * 
	 * @return rate text
	 */
	public String getPlaybackRateText() {
		
		float currentRate = getRate();
		
		// Rebuilt when no text is cached or the rate differs exactly as a float.
		// setPlaybackRateText can seed the cache.
		if (rateText == null || currentRate != lastRate) {
			
			lastRate = currentRate;
			rateText = Resources.formatText("Player.Actions.PlaybackRate.Rate", currentRate);
		}
		
		return rateText;
	}

}
