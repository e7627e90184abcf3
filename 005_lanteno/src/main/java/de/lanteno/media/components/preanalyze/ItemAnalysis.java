/*
 * Runs the per-item part of a pre-analysis. For one media item it can fetch metadata, render a
 * thumbnail, extract keyframes and start proxy creation; a failing step is logged and the next
 * step still runs. Progress goes to progressListener in units of the item's size. computeWeight
 * splits that size over weighted work units (one for keyframes, ten per proxy target), and
 * scaleProgress converts finished work into those units. Proxy creation blocks in createProxy
 * until a bus event reports that the started activity ended or failed. call() delegates to
 * analyze(), so instances can be handed to an executor.
 */
package de.lanteno.media.components.preanalyze;

import com.google.common.util.concurrent.AtomicDouble;

import de.lanteno.events.bus.EventBus;
import de.lanteno.base.Holder;
import de.lanteno.resource.Digest;
import de.lanteno.resource.MediaItem;
import de.lanteno.diagnostics.Diagnostics;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.ScalingStrategy;
import de.lanteno.media.av.metadata.ImageMetadata;
import de.lanteno.media.av.metadata.VideoInfo;
import de.lanteno.media.av.metadata.VideoMetadata;
import de.lanteno.media.av.value.MediaValue;
import de.lanteno.media.components.ActivityAwaiter;
import de.lanteno.media.components.activity.Activity;
import de.lanteno.media.components.activity.ActivityStatus;
import de.lanteno.media.components.activity.TaskEvent;
import de.lanteno.media.components.cache.Keyframes;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.cache.TransformOptions;
import de.lanteno.media.components.proxy.ActivityFactory;
import de.lanteno.media.components.proxy.ProxyDescriptor;
import de.lanteno.media.components.target.ProxyTarget;
import de.lanteno.media.components.mediamanager.ProviderRegistry;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ItemAnalysis implements Callable {

    //<editor-fold desc="Fields">
    ////////////////////////////////////////////////////////////////////////////////
    //   f i e l d s
    ////////////////////////////////////////////////////////////////////////////////

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final MediaItem item;

    /**
     * Polled only once, at the start of analyze(). A cancel that arrives later does not stop the
     * remaining steps.
     */
    final Supplier<Boolean> cancelRequested;

    /**
     * Receives increments, not running totals. PreAnalyzer's reportProgress adds each one to a
     * shared counter.
     */
    final Function<Double, Void> progressListener;

    private final AnalysisOptions options;

    private final MetadataCache resolver;

    private final ProviderRegistry itemProvider;

    private final EventBus eventBus;

    private final ActivityFactory activityFactory;

    /**
     * Total work units for this item. analyze() sets it before any progress is reported, and
     * scaleProgress uses it as the divisor.
     */
    private double weight = 0;

    /**
     * Stays 0 when the size cannot be read. All progress reported for this item is then zero.
     */
    private double itemSize = 0;

    private static final int SINGLE_STEP = 1;

    private static final int TEN_STEP = 10;

    //</editor-fold>

    public ItemAnalysis(MediaItem item, Supplier<Boolean> cancelRequested,
            Function<Double, Void> progressListener,
            AnalysisOptions options, MetadataCache resolver, ProviderRegistry itemProvider,
            EventBus eventBus, ActivityFactory activityFactory) {
        this.item = item;
        this.cancelRequested = cancelRequested;
        this.progressListener = progressListener;
        this.options = options;
        this.resolver = resolver;
        this.itemProvider = itemProvider;
        this.eventBus = eventBus;
        this.activityFactory = activityFactory;
    }


    public Boolean analyze() {

        // Cancellation is checked only here, before any work starts. A cancelled item reports no
        // progress.
        if (cancelRequested.get()) {
            return false;
        }

        this.weight = computeWeight();

        // Metadata, thumbnails and keyframes use the playable item that the cache resolves, which
        // may be a different object from item. Proxies are still made from item itself.
        MediaItem playableItem = resolver.getPlayableItem(item);

        try {
            long size = playableItem.getSize();
            // Empty files are skipped entirely and return false without reporting progress.
            if (size == 0) {
                log.warn("ignoring zero byte file {}", Diagnostics.describe(playableItem));
                return false;
            }
            itemSize = size;
        } catch (IOException e) {
            // After a failed size read the analysis continues with itemSize left at 0.
            log.warn("Failed to obtain item size for item {}", Diagnostics.describe(playableItem), e);
        }

        Digest type;
        try {
            type = playableItem.getContentType();
        } catch (IOException e) {
            log.warn("Failed to obtain item type for item {}, cannot obtain metadata or key frames",
                    Diagnostics.describe(playableItem), e);
            // Without a content type, the item is abandoned before any step runs and reports no
            // progress.
            return false;
        }

        if (options.extractMetadata()) {
            try {

                if (type.isVideo() || type.isAudio()) {
                    // The returned metadata is not used; only the lookup itself matters. When the
                    // playable item differs from item, the original's metadata is fetched as well.
                    resolver.getMetadata(playableItem, VideoMetadata.class);
                    if (playableItem != item) {
                        resolver.getMetadata(item, VideoMetadata.class);
                    }
                } else if (type.isImage()) {
                    // Image metadata is read from the item directly rather than through the
                    // resolver.
                    playableItem.readMetadata(ImageMetadata.class);
                }

            } catch (Exception e) {
                log.warn("failed to extract technical metadata from {}", Diagnostics.describe(playableItem), e);
            }
        }

        if (options.computeThumbnails()) {
            try {

                if (resolver.supportsThumbnails(playableItem)) {
                    // The size comes from the options. The constructor guaranteed it is non-null
                    // because computeThumbnails is set.
                    resolver
                        .createThumbnail(playableItem, options.thumbnailSize().getWidth(),
                                options.thumbnailSize().getHeight(),
                                ScalingStrategy.BOXFIT_KEEP_ASPECT_RATIO).load();
                }

            } catch (Exception e) {
                log.warn("failed to extract thumbnail from {}", Diagnostics.describe(playableItem), e);
            }
        }

        if (options.extractKeyframes()) {
            try {

                if (type.isVideo() && resolver.supportsThumbnails(playableItem)) {

                    VideoInfo videoInfo = resolver.getMetadata(playableItem, VideoMetadata.class)
                        .getVideoInfo();

                    int nFrames;
                    // An explicit positive count takes precedence over the grid calculation.
                    if (options.numKeyframes() > 0) {
                        nFrames = options.numKeyframes();
                    } else {
                        Dimension2 thumbSize = Keyframes
                            .computeThumbnailSize(options.targetSize(),
                                    videoInfo);
                        Dimension2 gridSize = options.gridSize();
                        // Integer division counts how many thumbnails fit along each grid axis.
                        // For example, a 1920x1080 grid with 320x180 thumbnails gives 6 * 6 = 36
                        // frames. A thumbnail wider than the grid yields 0.
                        nFrames =
                                (gridSize.getWidth() / thumbSize.getWidth()) * (gridSize.getHeight() / thumbSize
                                    .getHeight());
                    }

                    MediaValue[] mediaValues = Keyframes
                        .computePositions(nFrames, videoInfo);

                    // Extracted frames arrive through this callback, which is given this analysis
                    // and nFrames.
                    KeyframeCallback callback = new KeyframeCallback(this, nFrames);

                    // Frames are requested at 512x512 at the computed positions. The thumbnail and
                    // target sizes from the options do not change this size.
                    TransformOptions transformOptions = TransformOptions.builder()
                        .size(512, 512)
                        .positions(mediaValues)
                        .build();

                    resolver.extractFrames(playableItem, transformOptions, callback);

                } else { // things which drop in this category are not analyzable. we counted on this in #computeWeight
                    // Items that cannot be keyframed still complete their one keyframe unit, so
                    // this item's progress can add up to its size. An exception in this block
                    // reports nothing.
                    progressListener.apply(scaleProgress(1, SINGLE_STEP));
                }

            } catch (Exception e) {
                log.warn("failed to extract key frames from {}", Diagnostics.describe(playableItem), e);
            }
        }

        if (options.createProxies()) {

            // With no targets, computeWeight counted no proxy units, so nothing is reported here.
            // The weight == 0 check below covers the case where no other step was counted either.
            if (!options.proxyTargets().isEmpty()) {

                try {
                    // Uses item's own type, not the playable item's. A non-video item reports all
                    // its proxy units at once in the else branch.
                    if (item.getContentType().isVideo()) {
                        Set<ProxyTarget> targets = options.proxyTargets();
                        // This local shadows the options field for the rest of the block.
                        ProxyDescriptor options = this.options.proxyDescriptor();
                        if (options == null) {
                            options = activityFactory.defaultProxyDescriptor();
                        }
                        // Targets are processed one after another. Each createProxy call blocks
                        // until its activity finishes, and a failure for one target is logged
                        // without stopping the rest.
                        for (ProxyTarget target : targets) {
                            try {
                                createProxy(options, target);
                            } catch (InterruptedException | IOException e) {
                                log.error("Could not create proxy for item '{}'. {}, {}", item,
                                        options, target, e);
                            }
                        }

                    } else {
                        // item is not a video
                        progressListener.apply(scaleProgress(options.proxyTargets().size(), TEN_STEP));
                    }

                } catch (IOException e) {
                    log.warn("Failed to obtain content type of item '{}'", Diagnostics.describe(item), e);
                }
            }
        }

        // Weight 0 means no scaled progress was reported, so the whole item size is reported at
        // once. For example, with only extractMetadata set, a 4000-byte item reports 4000 here.
        if (weight == 0) {
            // nothing was done, e.g. createProxies was true, but no targets were defined
            progressListener.apply(itemSize);
        }

        return true;
    }


    /**
     * Starts a proxy activity for one target and blocks until that activity ends. Meanwhile it
     * turns the activity's 0-100 progress events into scaled increments for progressListener.
     */
    private void createProxy(ProxyDescriptor proxyOptions, ProxyTarget target)
            throws InterruptedException, IOException {

        // A holder because the activity is only known after the listeners below are registered;
        // until it is set the progress listener ignores every event, and the awaiter only records
        // which activities ended.
        Holder<Activity> activityH = new Holder<>();
        // Holds IDs of activities that ended before their activity was known. Synchronizing on
        // this set guards it together with activityH, so an end event cannot slip between the
        // factory call and the assignment below.
        Set<Object> endedEarly = ConcurrentHashMap.newKeySet();

        // The predicate returns true only for an ENDED or FAILED event from the known activity.
        // Before the activity is set, it records the ID of any ended activity instead. The awaiter
        // is built with a count of 1.
        ActivityAwaiter awaiter = new ActivityAwaiter<>(eventBus, TaskEvent.class, evt -> {
            boolean ended = evt != null && Set.of(ActivityStatus.ENDED, ActivityStatus.FAILED).contains(evt.getStatus());
            synchronized (endedEarly) {
                Activity activity = activityH.get();
                if (activity == null && ended && evt.getActivityId() != null)
                    endedEarly.add(evt.getActivityId());
                return activity != null && ended && activity.getId().equals(evt.getActivityId());
            }
        }, 1);

        // Holds the last seen percentage, so each event reports only the difference from the
        // previous one.
        AtomicDouble progress = new AtomicDouble();

        eventBus.subscribe(event -> {
                    Activity activity = activityH.get();
                    if (event != null && activity != null) {
                        if (activity.getId().equals(event.getActivityId())) {

                            // Math.max treats a stored negative progress value as 0, so the next
                            // difference starts from zero.
                            double oldProgress = Math.max(progress.get(), 0);
                            switch (event.getStatus()) {
                                case STARTED:
                                    progress.set(0);
                                    break;
                                case PROGRESS:
                                    progress.set(event.getProgress());
                                    break;
                                case ENDED:
                                case FAILED:
                                    progress.set(100);
                                    break;
                                // Statuses other than these four report nothing.
                                default:
                                    return;
                            }

                            double eventProgress = progress.get();
                            // For example, moving from 40 to 65 percent gives a relative step of
                            // 0.25. With a 100-byte item and weight 21 that reports 100 / 21 *
                            // 0.25 * 10 ≈ 11.9.
                            double relativeProgress = (eventProgress - oldProgress) / 100;

                            double scaledProgress = scaleProgress(relativeProgress, TEN_STEP);
                            // Progress is increased by scaledProgress but reported as the new relative progress value.
                            progressListener.apply(scaledProgress);

                        }
                    }
                },
                TaskEvent.class);

        // Both listeners are registered before the activity is created, so none of its events are
        // missed.
        Activity activity = activityFactory.createProxy(item, proxyOptions, target);

        // A null activity means no proxy job started. Counting down lets the await below return at
        // once, and the target's ten units are never reported.
        if (activity == null) {
            awaiter.countDown();
            log.debug(
                    "No activity descriptor received for proxy creation. A proxy for {} might already exist",
                    Diagnostics.describe(item));
        }

        // Setting the activity and checking endedEarly under the same lock as the predicate covers
        // an activity that ended before activityH was set.
        synchronized (endedEarly) {
            activityH.set(activity);
            if (activity != null && endedEarly.contains(activity.getId()))
                awaiter.countDown();
        }

        // May throw InterruptedException, which the loop in analyze logs before moving on to the
        // next target.
        awaiter.await();
    }


    /**
     * For example, keyframes enabled with two proxy targets gives 1 + 2 * 10 = 21 units.
     */
    private double computeWeight() {

        double w = 0;

        // one unit for key frames, ten units per proxy target
        if (options.extractKeyframes()) {
            w = w + SINGLE_STEP;
        }

        if (options.createProxies()) {
            w = w + options.proxyTargets().size() * TEN_STEP;
        }

        return w;
    }


    /**
     * itemSize / weight is the size share of one unit. For example, a 2100-byte item with weight
     * 21 that completes its keyframe step reports 100 * 1 * 1 = 100.
     */
    private double scaleProgress(double relativeProgress, int stepsTaken) {
        // multiply by step size
        return (itemSize / weight) * relativeProgress * stepsTaken;
    }


    @Override
    public Object call() {
        return analyze();
    }

}
