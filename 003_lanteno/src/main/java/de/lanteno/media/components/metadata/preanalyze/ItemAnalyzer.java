/*
 * Analyzes one file as a Callable in a fixed order: a cancellation check, a size lookup that skips
 * empty files, a content type lookup, then the optional metadata, thumbnail, keyframe and proxy
 * steps chosen by AnalyzeOptions. Each optional step catches and logs its own failures so later
 * steps still run. Progress goes to the supplied listener in units of the file's byte size, split
 * by weight: keyframes weigh BASE_WEIGHT and each proxy preset PROXY_WEIGHT, so a file whose
 * weighted steps all complete reports its full size. Proxy creation blocks per preset until its
 * transcode activity reports ENDED or FAILED.
 */
package de.lanteno.media.components.metadata.preanalyze;

import com.google.common.util.concurrent.AtomicDouble;

import de.lanteno.base.Holder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ContentType2;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.av.BufferReleaser;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.stream.Channel2;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.EventWaiter;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEvent;
import de.lanteno.media.components.activity.ActivityEventType;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.KeyFrameGenerator;
import de.lanteno.media.components.metadata.CallbackResult;
import de.lanteno.media.components.metadata.CancellableCallback;
import de.lanteno.media.components.metadata.ExtractedFrame;
import de.lanteno.media.components.metadata.KeyFrameRequest;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.proxystorage.ProxyStorageRegistry;
import de.lanteno.media.components.proxystorage.ProxyStoragePolicy;
import de.lanteno.media.components.transcode.Preset;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ItemAnalyzer implements Callable {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final RegularFile item;
    /**
     * Polled before starting and on every keyframe delivery; true means the run was asked to stop.
     */
    private final Supplier<Boolean> cancelled;
    /**
     * Receives byte-scaled progress deltas, not percentages; PreAnalyzer turns their sum into a
     * percentage.
     */
    private final Function<Double, Void> progressListener;
    private final AnalyzeOptions options;
    private final MediaMetadataCache extractor;
    private final IndexControl provider;
    private final EventBroker eventBus;
    private final ProxyStorageRegistry activityRegistry;
    /**
     * Sum of the weights of the enabled weighted steps, set at the start of analyze; scaleProgress
     * divides by it.
     */
    private double totalWeight = 0.0;
    /**
     * Stays 0 if the size could not be read, which makes every progress delta for this file 0.
     */
    private double itemSize = 0.0;

    private static final int BASE_WEIGHT = 1;
    private static final int PROXY_WEIGHT = 10;


    public ItemAnalyzer(RegularFile item, Supplier<Boolean> cancelled, Function<Double, Void> progressListener, AnalyzeOptions options, MediaMetadataCache extractor, IndexControl provider, EventBroker eventBus, ProxyStorageRegistry activityRegistry) {
        this.item = item;
        this.cancelled = cancelled;
        this.progressListener = progressListener;
        this.options = options;
        this.extractor = extractor;
        this.provider = provider;
        this.eventBus = eventBus;
        this.activityRegistry = activityRegistry;
    }


    /**
     * Returns false when cancelled before starting, when the file is empty or when its content
     * type cannot be read, and true otherwise, even if single steps failed.
     */
    public Boolean analyze() {

        if (cancelled.get()) {
            return false;
        }

        totalWeight = computeWeight();

        // The playable variant is used for size, type, thumbnails and keyframes, while metadata
        // and proxies also use the original item.
        RegularFile playable = extractor.getPlayableItem(item);

        ContentType2 mimeType;

        // Ignore zero byte files
        try {

            long size = playable.getSize();
            if (size == 0) {
                logger.warn("ignoring zero byte file {}", ObjectLabels.label(playable));
                return false;
            }
            this.itemSize = size;
        }
        catch (Exception e) {
            // A failed size lookup is only logged; analysis continues with itemSize 0.
            logger.warn("Failed to obtain item size for item {}", ObjectLabels.label(playable), e);
        }


        try {
            mimeType = playable.getContentType();
        }
        catch (IOException e) {
            logger.warn("Failed to obtain item type for item {}, cannot obtain metadata or key frames", ObjectLabels.label(playable), e);
            return false;
        }


        // Extract metadata
        if (options.isDetectTypes()) {
            try {
                // Audio and video get metadata for the original item and, when the extractor
                // returned a different object, for the playable one too; != compares references.
                if (mimeType.isVideo() || mimeType.isAudio()) {
                    extractor.getMetadata(item, MediaFile.class);

                    if (playable != item) {

                        extractor.getMetadata(playable, MediaFile.class);
                    }
                }
                else if (mimeType.isImage()) {
                    playable.adaptTo(Channel2.class);
                }
            }
            catch (Exception e) {
                logger.warn("failed to extract technical metadata from {}", ObjectLabels.label(playable), e);
            }
        }

        // Compute thumbnail
        if (options.isComputeThumbnails()) {
            try {
                if (extractor.supportsThumbnails(playable)) {

                    // The returned thumbnail is released right away; only the extraction call
                    // itself matters here.
                    extractor.getOrExtractThumbnail(playable, options.getThumbnailSize().getWidth(),
                            options.getThumbnailSize().getHeight(), ScaleMode.BOXFIT_KEEP_ASPECT_RATIO).release();
                }
            }
            catch (Exception e) {
                logger.warn("failed to extract thumbnail from {}", ObjectLabels.label(playable), e);
            }
        }

        // Compute keyframes
        if (options.isExtractKeyframes()) {
            try {

                // Other types, and video the extractor cannot thumbnail, go to the else branch,
                // which reports the whole keyframe share at once so the file's progress still adds
                // up to its size.
                if (mimeType.isVideo() && extractor.supportsThumbnails(playable)) {

                    MediaFile mediaFile = extractor.getMetadata(playable, MediaFile.class);
                    VideoTrack videoTrack = mediaFile.getVideoTrack();

                    final int keyframeCount;
                    if (options.getNumKeyframes() > 0) {
                        keyframeCount = options.getNumKeyframes();
                    }
                    else {
                        // If the images get rotated later on re-adjust the
                        // thumbnail dimensions
                        Dimension2 targetDimensions = KeyFrameGenerator.adjustDimensionForRotation(options.getTargetSize(), videoTrack);
                        Dimension2 gridSize = options.getGridSize();
                        // Frames per axis, multiplied, with integer division on each axis: a
                        // 1024x768 grid and a 256x192 target give 4 * 4 = 16 keyframes, and
                        // leftover space is dropped.
                        keyframeCount = gridSize.getWidth() / targetDimensions.getWidth() * (gridSize.getHeight() / targetDimensions.getHeight());
                    }

                    RationalTime[] keyFrames = KeyFrameGenerator.generateKeyFrames(keyframeCount, videoTrack);

                    // Called once per delivered frame: it frees the frame's image buffer, cancels
                    // the extraction if a stop was requested, and reports 1/keyframeCount of the
                    // keyframe share, so all frames together add one BASE_WEIGHT share.
                    CancellableCallback<ExtractedFrame> callback = new CancellableCallback<>() {
                        @Override
                        public void deliver(CallbackResult<ExtractedFrame> event) {

                            if (event.getValue() != null) {
                                BufferReleaser.release(event.getValue().getImage());
                            }

                            if (cancelled.get()) {
                                cancel();
                            }

                            progressListener.apply(scaleProgress(1d / keyframeCount, BASE_WEIGHT));
                        }
                    };

                    TimeValue[] timestamps = new TimeValue[keyFrames.length];
                    for (int i = 0; i < keyFrames.length; i++) {
                        timestamps[i] = TimeValue.of(keyFrames[i].ticks, keyFrames[i].timebase);
                    }
                    // Frames are requested at 512x512 regardless of targetSize, which only decides
                    // the count.
                    KeyFrameRequest thumbOpts = KeyFrameRequest.forItem(playable).setDimension(512, 512).setTimestamps(timestamps).build();
                    extractor.extractKeyFramesAndNotify(callback, thumbOpts);
                }
                else {
                    progressListener.apply(scaleProgress(1d, BASE_WEIGHT));
                }
            }
            catch (Exception e) {
                logger.warn("failed to extract key frames from {}", ObjectLabels.label(playable), e);
            }
        }

        // Compute video proxies
        if (options.isProxyItems() && !options.getItems().isEmpty()) {

            try {

                // The original item's type decides here, not the playable variant's.
                if (item.getContentType().isVideo()) {

                    var presets = options.getItems();

                    ProxyStoragePolicy filter = options.getFilter();
                    if (filter == null) {
                        filter = activityRegistry.getDefaultPolicy();
                    }
                    for (var preset : presets) {
                        try {
                            // Presets run one after another, each blocking until its activity
                            // ends; a failure for one is logged and the loop goes on with the
                            // next.
                            createProxy(filter, preset);
                        }
                        catch (InterruptedException | IOException e) {
                            logger.error("Could not create proxy for item '{}'. {}, {}", item, filter, preset, e);
                        }
                    }
                }
                else {
                    // Non-video items report every preset's share at once: with 3 presets that is
                    // 3 * PROXY_WEIGHT weights' worth of bytes.
                    progressListener.apply(scaleProgress(options.getItems().size(), PROXY_WEIGHT));
                }
            }
            catch (IOException e) {
                logger.warn("Failed to obtain content type of item '{}'", ObjectLabels.label(item), e);
            }
        }

        // With no weighted step enabled scaleProgress is never called, so the whole file size is
        // reported here in one step.
        if (totalWeight == 0)
            progressListener.apply(itemSize);

        return true;
    }


    /**
     * Starts a transcode for one preset and waits until its activity ends or fails, forwarding the
     * activity's percentage as byte-scaled progress. Both listeners are registered before
     * transcodeProxy is called so no event from the new activity can be missed.
     */
    private void createProxy(ProxyStoragePolicy filter, Preset preset) throws InterruptedException, IOException {

        // Filled only after transcodeProxy returns. Until then the progress listener ignores every
        // event, and the waiter only records which activities reported a terminal event.
        Holder<ActivityDescriptor> activityHolder = new Holder<>();
        Set<Object> endedEarly = new HashSet<>();

        // Matches only ENDED or FAILED events for the activity in activityHolder; terminal events
        // seen before the holder is filled are remembered in endedEarly, under the same lock used
        // when the holder is set.
        EventWaiter<ActivityEvent> eventWaiter = new EventWaiter<ActivityEvent>(eventBus, ActivityEvent.class, event -> {
            if (event == null || !Set.of(ActivityEventType.ENDED, ActivityEventType.FAILED).contains(event.getType()))
                return false;

            ActivityDescriptor activity;
            synchronized (endedEarly) {
                activity = activityHolder.get();
                if (activity == null) {
                    if (event.getActivityId() != null)
                        endedEarly.add(event.getActivityId());
                    return false;
                }
            }

            return activity.getId().equals(event.getActivityId());

        }, 1);

        AtomicDouble progressPercent = new AtomicDouble();
        // Turns each status change of this activity into the difference from the last seen
        // percentage: going from 40 to 70 reports 0.3 of this preset's PROXY_WEIGHT share, and
        // ENDED or FAILED jump to 100 so a finished or failed preset completes its share.
        eventBus.subscribe(event -> {

            ActivityDescriptor activity = activityHolder.get();

            if (event == null || activity == null)
                return;

            if (!activity.getId().equals(event.getActivityId()))
                return;

            // A negative stored value counts as 0 when computing the difference.
            double old = Math.max(progressPercent.get(), 0);

            switch (event.getType()) {
            case STARTED:
                progressPercent.set(0.0);
                break;
            case PROGRESS:
                progressPercent.set(event.getProgressPercent());
                break;
            case ENDED, FAILED:
                progressPercent.set(100.0);
                break;
            default:
                return;
            }

            var percent = (progressPercent.get() - old) / 100.0;
            var progress = scaleProgress(percent, PROXY_WEIGHT);
            progressListener.apply(progress);

        }, ActivityEvent.class);

        ActivityDescriptor descriptor = activityRegistry.transcodeProxy(item, filter, preset);

        // With no descriptor the waiter's predicate can never match, so it is counted down
        // directly and await returns at once.
        if (descriptor == null) {
            eventWaiter.countDown();
            logger.debug("No activity descriptor received for proxy creation. A proxy for {} might already exist", ObjectLabels.label(item));
        }

        // Setting the holder and checking endedEarly under the lock the predicate takes means an
        // end event arriving in between is either recorded in endedEarly or matched against the
        // descriptor, never lost.
        synchronized (endedEarly) {
            activityHolder.setValue(descriptor);
            if (descriptor != null && endedEarly.contains(descriptor.getId()))
                eventWaiter.countDown();
        }
        eventWaiter.await();
    }


    /**
     * Example: keyframes on and two presets give 1 + 2 * 10 = 21.
     */
    private double computeWeight() {
        double weight = 0;

        if (options.isExtractKeyframes()) {
            weight += BASE_WEIGHT;
        }

        if (options.isProxyItems()) {
            weight += options.getItems().size() * PROXY_WEIGHT;
        }

        return weight;
    }


    /**
     * Converts a fraction of a step into bytes: with itemSize 2100 and totalWeight 21, finishing
     * one preset (progress 1, weight 10) yields 2100 / 21 * 1 * 10 = 1000.
     */
    private double scaleProgress(double progress, int weight) {

        return itemSize / totalWeight * progress * weight;
    }


    @Override
    public Object call() {
        return analyze();
    }


}
