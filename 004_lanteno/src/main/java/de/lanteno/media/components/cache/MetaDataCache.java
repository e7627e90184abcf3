package de.lanteno.media.components.cache;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Predicates.and;
import static com.google.common.collect.Lists.newArrayList;
import static java.util.Calendar.ZONE_OFFSET;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

import com.google.common.base.Charsets;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.app.event.EventBus;
import de.lanteno.app.event.ShutdownEvent;
import de.lanteno.app.feature.FeatureChecker;
import de.lanteno.app.settings.SettingsProvider;
import de.lanteno.arriraw.decoder.ArriRawPipelineSource;
import de.lanteno.arriraw.decoder.FrameSource;
import de.lanteno.base.Disposables;
import de.lanteno.base.FileNameFilters;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.collections.ArrayMatcher;
import de.lanteno.collections.CollectionHelper;
import de.lanteno.ffmpeg.Encoders;
import de.lanteno.ffmpeg.pipeline.FfmpegScaler;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.AvProfilers;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.ImageSizes;
import de.lanteno.media.av.MediaFormats;
import de.lanteno.media.av.MediaPixelFormats;
import de.lanteno.media.av.OrientationMode;
import de.lanteno.media.av.ScalingStrategy;
import de.lanteno.media.av.composite.CompositeMediaContainer;
import de.lanteno.media.av.metadata.AvMetadataHolder;
import de.lanteno.media.av.metadata.MediaStream;
import de.lanteno.media.av.metadata.PictureContainer;
import de.lanteno.media.av.metadata.StreamInfo;
import de.lanteno.media.av.pipeline.source.ProfilerSource;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.VideoFramePipeline;
import de.lanteno.media.components.Transform;
import de.lanteno.media.components.cache.avfoundation.AvFoundationMetadata;
import de.lanteno.media.components.cache.avfoundation.AvFoundationMetadataProvider;
import de.lanteno.media.components.cache.xml.MetadataXmlConverter;
import de.lanteno.media.components.cache.xml.VersionException;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.container.EssenceType;
import de.lanteno.media.components.container.FolderMediaContainerInfo;
import de.lanteno.media.components.container.MediaContainer;
import de.lanteno.media.components.container.MediaContainerType;
import de.lanteno.media.components.container.PlayableItem;
import de.lanteno.media.components.encoding.EncoderQuality;
import de.lanteno.media.components.lut.Lut;
import de.lanteno.media.components.lut.LutSpec;
import de.lanteno.media.components.lut.LutType;
import de.lanteno.media.components.lut.StartupLauncher;
import de.lanteno.media.components.mm.Feature;
import de.lanteno.media.components.mm.FolderKey;
import de.lanteno.media.components.mm.ItemKey;
import de.lanteno.media.components.mm.ItemsChangeType;
import de.lanteno.media.components.mm.ItemsChangedEvent;
import de.lanteno.media.components.mm.MediaInfoProvider;
import de.lanteno.media.components.mm.MediaPaths;
import de.lanteno.media.sample.metadata.SampleMetadata;
import de.lanteno.media.sample.metadata.SampleMetadataProvider;
import de.lanteno.storage.CloseableMediaIterator;
import de.lanteno.storage.Closeables;
import de.lanteno.storage.CopyOptionsBuilder;
import de.lanteno.storage.DeletingVisitors;
import de.lanteno.storage.FolderVisitors;
import de.lanteno.storage.MediaFormat;
import de.lanteno.storage.MediaInput;
import de.lanteno.content.RegularFile;
import de.lanteno.storage.MediaType;
import de.lanteno.storage.MetadataNotSupportedException;
import de.lanteno.storage.MoveOption;
import de.lanteno.content.Adaptable;
import de.lanteno.storage.ResourceCollection;
import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;

import de.lanteno.storage.ResourceReader;
import de.lanteno.storage.StandardCopyOption;
import de.lanteno.storage.TargetItem;
import de.lanteno.storage.WriteOption;
import de.lanteno.storage.local.IndexStore;
import de.lanteno.storage.metadata.CachedErrorException;
import de.lanteno.storage.metadata.MetadataCacheException;
import de.lanteno.storage.metadata.MetadataProvider;
import de.lanteno.storage.metadata.MetadataStore;
import de.lanteno.storage.metadata.MetadataStoreSaveWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class MetaDataCache implements MetadataStore, MetadataProvider {

    /**
     * Box of the master thumbnail from which smaller aspect-keeping thumbnails are scaled.
     */
    public static final int MASTER_WIDTH = 512;

    public static final int MASTER_HEIGHT = 512;

    private static final long ONE_HOUR_MILLIS = 60 * 60 * 1000;
    private static final int LOCK_TIMEOUT_SECONDS = 60;

    private static final int CACHE_LIMIT = 50000;
    static final String META_DATA_CACHE_FOLDER = "metaDataCache";
    static final String JPG_SUFFIX = ".jpg";
    static final String THUMBS_FOLDER = "thumbs";
    static final String METADATA_XML_SUFFIX = ".metadata.xml";
    static final String METADATA_ERROR_SUFFIX = ".metadata.error";
    static final String COMPOSITE_CONTAINER = "composite-container";
    static final String JPEG_SUFFIX = ".jpg";
    static final String KEYFRAMES_FOLDER = "keyframes";
    public static final String AUTOMATIC_LUT_THUMBNAILS_KEY = "automaticLutThumbnails";
    private static final String SEPARATOR = "_";
    public static final String SHARED_CACHE_DIRECTORY_KEY = "sharedCacheDirectory";
    /**
     * Guards all cache files. Nested calls rely on reentrancy: cacheMetadata takes the write lock
     * again through invalidateCachedError, and getCachedError takes the read lock again through
     * hasCachedMetadata. A thread holding only the read lock cannot acquire the write lock, so no
     * write may start from inside readLocked.
     */
    private ReadWriteLock cacheLock = new ReentrantReadWriteLock();
    private MetadataXmlConverter xmlConverter = MetadataXmlConverter.getInstance();
    private SceneChangeConverter sceneChangeConverter = new SceneChangeConverter();
    private PreAssignmentsConverter preAssignmentsConverter;

    private final FeatureChecker featureChecker;
    private final SettingsProvider settingsProvider;
    private final CustomConfigLoader componentBuilder;
    final MediaSession mediaSession;
    private final EventBus eventBus;
    private final MediaInfoProvider mediaInfoProvider;
    private final StartupLauncher startupLauncher;
    private Folder cacheRoot;

    private List<MetadataProvider> providers = new ArrayList<>();
    private Set<Class<?>> supportedTypes = new LinkedHashSet<>();
    private MetadataProvider delegateStore;
    private AtomicInteger activeExtractions = new AtomicInteger();
    private volatile boolean shuttingDown = false;

    private Logger log = LoggerFactory.getLogger(MetaDataCache.class);

    private volatile long lastCollectionNanos = 0;
    /**
     * In-memory caches with no size or expiry limit. Paths that delete folder files must
     * invalidate them as well, as clearCache and clearFolderKinds do.
     */
    private LoadingCache<Folder, FolderMediaContainerInfo> folderInfoCache = CacheBuilder.newBuilder()
            .build(new FolderInfoLoader(this));
    private LoadingCache<Folder, PreAssignment> assignmentCache = CacheBuilder.newBuilder().build(new PreAssignmentLoader(this));

    @Inject
    public MetaDataCache(FeatureChecker featureChecker, SettingsProvider settingsProvider, CustomConfigLoader componentBuilder,
                         MediaSession mediaSession, EventBus eventBus, MediaInfoProvider mediaInfoProvider,
                         StartupLauncher startupLauncher) {
        this.featureChecker = featureChecker;
        this.settingsProvider = settingsProvider;
        this.componentBuilder = componentBuilder;
        this.mediaSession = mediaSession;
        this.eventBus = eventBus;
        this.mediaInfoProvider = mediaInfoProvider;
        this.startupLauncher = startupLauncher;
        initialize();
    }

    private void initialize() {
        preAssignmentsConverter = new PreAssignmentsConverter(mediaSession);
        cacheRoot = resolveSharedCacheFolder(componentBuilder.getSettings().getString(SHARED_CACHE_DIRECTORY_KEY));
        registerProvider(mediaSession);
        registerProvider(new TechnicalMetadataProvider());
        registerProvider(new SampleThumbnailProvider(this));
        registerProvider(new SampleMetadataProvider());
        registerProvider(new AvFoundationMetadataProvider());

        delegateStore = new MetadataStoreSaveWrapper(this, this);

        // Changed or removed items lose their whole cache folder. A failure on one path is logged
        // and the loop goes on. An interrupt restores the flag without stopping the loop.
        eventBus.subscribe(event -> {
            if (event.getType().equals(ItemsChangeType.ITEMS_MODIFIED) ||
                    event.getType().equals(ItemsChangeType.ITEMS_REMOVED)) {
                FolderKey folderKey = event.getFolder();
                for (FsPath path : event.getPaths()) {
                    try {
                        clearCache((Adaptable) folderKey.getLocation().getRoot().resolve(path));
                    } catch (IOException e) {
                        log.error("Error clearing cache for {}", path, e);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }, ItemsChangedEvent.class);

        eventBus.subscribe(d -> {
            // Blocks the shutdown event thread until every counted extraction has left its try
            // block. Extraction paths increment activeExtractions before they read shuttingDown,
            // so each one either sees the flag and returns early or is waited for here.
            shuttingDown = true;
            while (activeExtractions.get() > 0) {
                // wait
            }
        }, ShutdownEvent.class);
    }

    /**
     * A configured shared folder is used only if it is an existing, readable and writable
     * directory. Otherwise the cache lives in the application data folder.
     */
    private Folder resolveSharedCacheFolder(String dirName) {
        if (!Strings.isNullOrEmpty(dirName)) {
            Path path = Path.of(dirName);
            if (!Files.isDirectory(path)) {
                log.warn("Shared cache folder '{}' is not a directory. Cache folder is set to default.", LogFormatter.describe((Object) path));
            } else if (!Files.isReadable(path)) {
                log.warn("Shared cache folder '{}' is not readable. Cache folder is set to default.", LogFormatter.describe((Object) path));
            } else if (!Files.isWritable(path)) {
                log.warn("Shared cache folder '{}' is not writable. Cache folder is set to default.", LogFormatter.describe((Object) path));
            } else {
                return IndexStore.folderOf(path.toFile());
            }
        }
        return settingsProvider.getApplicationPaths().getDataFolder().folder(META_DATA_CACHE_FOLDER);
    }

    public <T> T getMetadata(Adaptable item, Class<T> typeToken) {
        log.debug("getting metadata type {} for {}", typeToken, item);
        return delegateStore.getMetadata(item, typeToken);
    }

    public <T> T getCachedMetadata(Adaptable item, Class<T> typeToken) {
        Pair<T, Long> f = readCachedMetadata((TargetItem) item, typeToken);
        return (f != null) ? f.first : null;
    }

    private MediaBuffer getCachedKeyframe(Adaptable item, int maxWidth, int maxHeight, ScalingStrategy scalingStrategy,
                                         OrientationMode orientationMode, long ticks) {
        return readLocked(() -> {
            RegularFile entry = getKeyframeEntry(item, maxWidth, maxHeight, scalingStrategy, orientationMode, ticks);
            if (entry.exists()) {
                return readThumbnail(entry);
            }
            return null;
        });
    }

    /**
     * Runs the action under the shared read lock. Waiting longer than LOCK_TIMEOUT_SECONDS throws
     * IOException, which the metadata methods wrap in MetadataCacheException. If interrupted while
     * waiting, the flag is restored and null is returned without running the action.
     */
    private <T> T readLocked(CacheReadAction<T> retriever) {
        try {
            Lock rl = cacheLock.readLock();
            if (!rl.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IOException("could not acquire cache read lock after " + LOCK_TIMEOUT_SECONDS + " seconds");
            }
            try {
                return retriever.retrieve();
            } finally {
                rl.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Exclusive counterpart of readLocked with the same timeout. On interruption the action is
     * skipped without an error and the interrupt flag is restored.
     */
    private void writeLocked(CacheWriteAction callback) {
        try {
            Lock rl = cacheLock.writeLock();
            if (!rl.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IOException("could not acquire cache write lock after " + LOCK_TIMEOUT_SECONDS + " seconds");
            }
            try {
                callback.execute();
            } finally {
                rl.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Never throws: any failure while reading the format or metadata answers false. ARI sequences
     * are accepted without a stream check. Other video and audio need a video stream, and R3D also
     * needs its feature enabled.
     */
    public boolean supportsThumbnails(Adaptable item) {
        try {
            MediaFormat format = getFormat(item);
            if (format == null) {
                return false;
            }
            MediaType type = format.getType();
            if (type == MediaType.IMAGE) {
                return Sets.newHashSet(MediaFormat.DPX, MediaFormat.TIFF, MediaFormat.EXR, MediaFormat.BMP,
                        MediaFormat.PNG, MediaFormat.PSD, MediaFormat.SGI, MediaFormat.MOV_PRORES_4444,
                        MediaFormat.TARGA, MediaFormat.TGA, MediaFormat.KDENLIVE_PRXL, MediaFormat.AVID_PRXL,
                        MediaFormat.RAW, MediaFormat.DNG, MediaFormat.ARI, MediaFormat.SG,
                        MediaFormat.MOV_PRORES_422LT, MediaFormat.MOV_PRORES_422HQ).contains(format);
            } else if (type == MediaType.VIDEO || type == MediaType.AUDIO) {
                if (MediaFormat.WITHOUT_THUMBNAILS.equals(format)) {
                    return false;
                }
                if (MediaFormat.ARI_SEQUENCE.equals(format)) {
                    return true;
                }
                MediaStream videoStream = item.getMetadata(AvMetadataHolder.class).getVideoStream();
                if (videoStream == null) {
                    return false;
                }
                if (MediaFormats.R3D.equals(videoStream.getCodec()) && !featureChecker.isEnabled(Feature.R3D_SUPPORT)) {
                    return false;
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            log.debug("Error checking thumbnail support for {}:{}", LogFormatter.describe(item), e.getMessage());
            log.debug("Exception was", e);
            return false;
        }
    }

    public MediaBuffer getCachedThumbnail(Adaptable item, int maxWidth, int maxHeight, ScalingStrategy scalingStrategy) {
        return readLocked(() -> {
            RegularFile entry = getThumbnailEntry(item, maxWidth, maxHeight, scalingStrategy);
            if (entry.exists()) {
                if (log.isDebugEnabled()) {
                    log.debug(MarkerFactory.getMarker("thumbnails"), "cache hit for {}, {}x{} {} ",
                            item, maxWidth, maxHeight, scalingStrategy);
                }
                return readThumbnail(entry);
            }
            if (log.isDebugEnabled()) {
                log.debug(MarkerFactory.getMarker("thumbnails"), "cache miss for " + item + ", "
                        + maxWidth + "x" + maxHeight + " " + scalingStrategy + " " + "checking at " + entry);
            }
            return null;
        });
    }

    /**
     * Checks file existence only, so an entry of an outdated version still counts.
     */
    public <T> boolean hasCachedMetadata(Adaptable item, Class<T> typeToken) {
        return hasCachedMetadata((TargetItem) item, typeToken);
    }

    public boolean hasCachedThumbnail(Adaptable item, int maxWidth, int maxHeight, ScalingStrategy scalingStrategy) {
        return readLocked(() -> {
            RegularFile entry = getThumbnailEntry(item, maxWidth, maxHeight, scalingStrategy);
            return entry.exists();
        });
    }

    /**
     * Copies the cache folder and then the last-modified time onto the target. Copied entry names
     * carry the source's cacheKey, and the target finds them only if its own key matches. The
     * copied time provides this as long as size and zone offset agree.
     */
    public void copyMetadata(RegularFile source, RegularFile target) {
        log.debug("Copying Metadata from {} to {}", source, target);
        DescriptiveMetadata targetMetaData = target.getMetadata(DescriptiveMetadata.class);
        targetMetaData.copyFrom(source.getMetadata(DescriptiveMetadata.class));
        mediaSession.setDescriptive(target, targetMetaData);
        copyCache(source, target);
        copyLastModified(source, target);
        if (source.isFile()) {
            SampleMetadata sampleSource = source.getMetadata(SampleMetadata.class);
            if (sampleSource != null && !sampleSource.isEmpty()) {
                SampleMetadata sampleTarget = target.getMetadata(SampleMetadata.class);
                if (sampleTarget != null) {
                    sampleTarget.copyFrom(sampleSource);
                    sampleTarget.save();
                }
            }
        }
    }

    public void moveMetadata(MediaInput source, MediaInput target) {
        log.debug("moving metadata from {} to {}", source.getUri(), target.getUri());
        moveItemMetadata(source.getMetadata(ItemKey.class), target.getMetadata(ItemKey.class));
    }

    /**
     * Moves the cache folder and descriptive metadata first, then sample metadata. The target
     * receives a copy of the descriptive record built before the source entry is cleared.
     */
    public void moveItemMetadata(ItemKey source, ItemKey target) {
        log.debug("moving metadata from {} to {}", source, target);
        moveCache(source, target);
        DescriptiveMetadata d = mediaSession.getDescriptive(source);
        if (d != null) {
            log.debug("moving descriptive metadata from {} to {}", source, target);
            DescriptiveMetadata source2 = new DescriptiveMetadata(d);
            mediaSession.setDescriptive(source, null);
            mediaSession.setDescriptive(target, source2);
        }
        // For a move onto the same file the sample metadata is already in place. Copying it and
        // then deleting the source would remove it.
        if (!source.isSameFile(target)) {
            RegularFile sourceItem = mediaInfoProvider.getItem(source);
            RegularFile targetItem = mediaInfoProvider.getItem(target);
            SampleMetadata sourceMeta = sourceItem.getMetadata(SampleMetadata.class);
            SampleMetadata targetMeta = targetItem.getMetadata(SampleMetadata.class);
            if (sourceMeta != null && !sourceMeta.isEmpty()) {
                if (targetMeta != null) {
                    targetMeta.copyFrom(sourceMeta);
                    targetMeta.save();
                }
                sourceMeta.delete();
            } else if (targetMeta != null) {
                targetMeta.delete();
            }
        } else {
            log.debug("Is move on same file {} -> {}, not moving sample metadata", source, target);
        }
    }

    /**
     * An interruption during extraction yields null instead of an exception.
     */
    public MediaBuffer getThumbnail(Adaptable entry, int maxWidth, int maxHeight, ScalingStrategy scalingStrategy) {
        try {
            return extractThumbnail(null, entry, maxWidth, maxHeight, scalingStrategy);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public List<KeyFrame> extractKeyframes(@Nonnull Adaptable entry, ExportOptions options) {
        return extractKeyframes(entry, options, null);
    }

    /**
     * Timecodes are expected in ascending order: the first uncached code is taken as the earliest,
     * and cached frames are published once extraction passes their position. Listeners thus see
     * frames in timecode order, mixing cache hits and fresh frames. On cancellation, or shutdown
     * during extraction, the frames gathered so far are returned; shutdown seen before the
     * pipeline is built returns null.
     */
    public List<KeyFrame> extractKeyframes(@Nonnull Adaptable entry, ExportOptions options, ProgressListener<KeyFrame> listener) {
        checkNotNull(options.getTimecodes());
        checkArgument(options.getTimecodes().size() > 0, "empty timecodes list");
        checkNotNull(entry, "Item cannot be null");
        MediaFormat format = getFormat(entry);
        checkArgument(format.isVideo(), "non-video content");
        List<AvMetadata> codes = options.getTimecodes();
        List<AvMetadata> uncachedCodes = newArrayList();
        List<AvMetadata> cachedCodes = newArrayList();
        AvMetadataHolder techMeta = entry.getMetadata(AvMetadataHolder.class);
        TimeBase timebase = TimeBase.of(techMeta.getVideoStream().getFrameRate().getValue());
        log.debug("extracting frames {} using timebase {}", codes, timebase);
        // The first pass only classifies codes. Hits are decoded and released here, and read a
        // second time when they are published.
        for (AvMetadata code : codes) {
            long ticks = code.convertTo(timebase).ticks;
            MediaBuffer cachedKeyframe = getCachedKeyframe(entry, options.getWidth(), options.getHeight(),
                    options.getScalingStrategy(), options.getOrientationMode(), ticks);
            if (cachedKeyframe != null) {
                log.debug("cache hit for {}: {}", ticks, cachedKeyframe);
                cachedCodes.add(code);
                cachedKeyframe.release();
            } else {
                log.debug("cache miss for {}", ticks);
                uncachedCodes.add(code);
            }
        }
        log.debug("timecodes: {}, cached: {}, uncached: {}", codes, cachedCodes, uncachedCodes);
        boolean extractionRequired = !uncachedCodes.isEmpty();
        log.debug("extraction required: {}", extractionRequired);
        List<KeyFrame> keyframes = Lists.newArrayList();
        List<AvMetadata> remainingCachedCodes = new LinkedList<>(cachedCodes);
        for (AvMetadata code : cachedCodes) {
            log.debug("checking timecode {}", code);
            // Cached frames before the first uncached code are published now. Later ones wait
            // until extraction reaches their position.
            if (extractionRequired && code.isAfter(uncachedCodes.get(0))) {
                log.debug("stopping after {}", code);
                break;
            }
            long ticks = code.convertTo(timebase).ticks;
            MediaBuffer cachedKeyframe = getCachedKeyframe(entry, options.getWidth(), options.getHeight(),
                    options.getScalingStrategy(), options.getOrientationMode(), ticks);
            log.debug("getting cached key frame for {} at {}, ticks {}", entry, code, ticks);
            KeyFrame keyframe = new KeyFrame(cachedKeyframe, code);
            if (listener != null) {
                notifyListener(listener, new ProgressEvent<>(entry, keyframe, ProgressStatus.COMPLETE, null));
            }
            keyframes.add(keyframe);
            remainingCachedCodes.remove(code);
        }
        if (extractionRequired) {
            Transform pipeline = null;
            if (entry instanceof RegularFile) {
                pipeline = VideoFramePipeline.builder((RegularFile) entry);
            } else if (entry instanceof Folder) {
                Folder container = (Folder) entry;
                // Folder resources are decoded only as ARI sequences; any other format stops here.
                if (!format.equals(MediaFormat.ARI_SEQUENCE)) {
                    throw new IllegalStateException("Only ari image sequences supported for now");
                }
                pipeline = VideoFramePipeline.createSource(ArriRawPipelineSource.create(FrameSource.of(container)));
            }
            // The counter goes up before the shuttingDown check. With the order reversed, shutdown
            // could finish its wait while this extraction still goes on to build a pipeline.
            activeExtractions.incrementAndGet();
            try {
                if (shuttingDown) {
                    log.debug("In shutdown, stopped building keyframe extractor for item {}", LogFormatter.describe(entry));
                    return null;
                }
                VideoFramePipeline p = pipeline.pixelFormat(MediaPixelFormats.BGRA)
                        .size(options.getWidth(), options.getHeight())
                        .scaling(options.getScalingStrategy())
                        .orientation(options.getOrientationMode())
                        .timecodes(uncachedCodes)
                        .keyframeMode(options.getKeyframeMode())
                        .deinterlacing(options.getDeinterlacing())
                        .decodeAudio(options.isDecodeAudio())
                        .frameAccurate(true)
                        .build();
                try {
                    for (MediaBuffer profiler : p) {
                        log.debug("Extracted keyframe {}", profiler);
                        // The cache key comes from the decoded frame's presentation time, so the
                        // frame is stored under the position the pipeline delivered rather than
                        // the requested code.
                        AvMetadata code = profiler.getPresentationTime().toTimecode(techMeta.getTimecodeBase());
                        long ticks = code.convertTo(timebase).ticks;
                        if (options.isCacheResults()) {
                            cacheKeyframe(entry, options.getWidth(), options.getHeight(), options.getScalingStrategy(),
                                    options.getOrientationMode(), ticks, profiler);
                        }
                        // Iterates a copy because matched codes are removed from
                        // remainingCachedCodes inside the loop.
                        List<AvMetadata> immutableRemainingCodes = new ArrayList<>(remainingCachedCodes);
                        for (AvMetadata remainingCode : immutableRemainingCodes) {
                            if (remainingCode.isAfter(code)) {
                                break;
                            } else {
                                long remainingCachedTicks = remainingCode.convertTo(timebase).ticks;
                                MediaBuffer cachedKeyframe = getCachedKeyframe(entry, options.getWidth(),
                                        options.getHeight(), options.getScalingStrategy(),
                                        options.getOrientationMode(), remainingCachedTicks);
                                log.debug("publishing cached key frame for {} at {}, ticks {}", entry,
                                        remainingCode, remainingCachedTicks);
                                // The entry existed in the first pass. If it is missing now, for
                                // example after a concurrent clear, this fails with
                                // IllegalStateException.
                                checkState(cachedKeyframe != null, "cached keyframe not there anyomore");
                                KeyFrame remainingKeyframe = new KeyFrame(cachedKeyframe, remainingCode);
                                if (listener != null) {
                                    notifyListener(listener,
                                            new ProgressEvent<>(entry, remainingKeyframe, ProgressStatus.COMPLETE, null));
                                }
                                keyframes.add(remainingKeyframe);
                                remainingCachedCodes.remove(remainingCode);
                            }
                        }
                        KeyFrame keyframe = new KeyFrame(profiler, code);
                        log.debug("publishing extracted key frame for {} at {}, ticks {}", entry, code, ticks);
                        notifyListener(listener, new ProgressEvent<>(entry, keyframe, ProgressStatus.COMPLETE, null));
                        keyframes.add(keyframe);
                        if (shuttingDown || (listener != null && listener.isCancelled())) {
                            log.debug("keyframe extraction cancelled after {} keyframes", keyframes.size());
                            return keyframes;
                        }
                    }
                    // Publishes the cached frames that lie after the last extracted frame.
                    for (AvMetadata remainingCode : new ArrayList<>(remainingCachedCodes)) {
                        long remainingCachedTicks = remainingCode.convertTo(timebase).ticks;
                        MediaBuffer cachedKeyframe = getCachedKeyframe(entry, options.getWidth(), options.getHeight(),
                                options.getScalingStrategy(), options.getOrientationMode(), remainingCachedTicks);
                        log.debug("publishing cached key frame for {} at {}, ticks {}", entry, remainingCode,
                                remainingCachedTicks);
                        KeyFrame remainingKeyframe = new KeyFrame(cachedKeyframe, remainingCode);
                        if (listener != null) {
                            notifyListener(listener,
                                    new ProgressEvent<>(entry, remainingKeyframe, ProgressStatus.COMPLETE, null));
                        }
                        keyframes.add(remainingKeyframe);
                        remainingCachedCodes.remove(remainingCode);
                    }

                } finally {
                    Disposables.dispose(p);
                }
            } catch (Exception e) {
                log.error("Error extracting keyframes", e);
                throw e;
            } finally {
                activeExtractions.decrementAndGet();
            }

        }
        return keyframes;
    }

    public SceneChanges detectSceneChanges(ProgressListener<SceneChange> listener, RegularFile item, boolean useCache) {
        return detectSceneChanges(listener, item, SceneDetectionMode.DEFAULT, useCache);
    }

    /**
     * useCache only controls reading. A fresh detection always overwrites the cached scene
     * changes.
     */
    public SceneChanges detectSceneChanges(ProgressListener<SceneChange> listener, RegularFile item,
                                           SceneDetectionMode mode, boolean useCache) {
        checkNotNull(item);
        checkArgument(item.getFormat().isVideo(), "non-video content");
        if (useCache) {
            SceneChanges cachedChanges = getCachedMetadata(item, SceneChanges.class);
            if (cachedChanges != null) {
                return cachedChanges;
            }
        }
        List<SceneChange> changes = SceneChangeDetector.detect(listener, item, mode);
        SceneChanges sceneChanges = new SceneChanges(changes);
        cacheMetadata(item, SceneChanges.class, sceneChanges);
        return sceneChanges;
    }

    public void writeImage(MediaBuffer sourceProfiler, ContainerFormat imageformat, MediaInput targetMedia) throws IOException {
        writeImage(sourceProfiler, imageformat, 0, targetMedia);
    }

    /**
     * Encodes only the first frame and writes only its first buffer, replacing the target
     * atomically. A quality of 0 or less keeps the encoder default. Only MJPEG and PNG are
     * accepted.
     */
    public void writeImage(MediaBuffer sourceProfiler, ContainerFormat imageformat, float quality, MediaInput target)
            throws IOException {
        Transform source = VideoFramePipeline.createSource(new ProfilerSource(sourceProfiler));
        if (ContainerFormat.MJPEG.equals(imageformat)) {
            source.encoder(Encoders.MJPEG_VIDEO_ENCODER);
            source.pixelFormat(MediaPixelFormats.YUV420P);
            if (quality > 0) {
                source.quality(EncoderQuality.of(quality));
            }
        } else if (ContainerFormat.PNG.equals(imageformat)) {
            source.encoder(Encoders.PNG_VIDEO_ENCODER);
        } else {
            throw new IllegalArgumentException("Container format " + imageformat + " not supported in writeImage");
        }
        VideoFramePipeline p = source.orientation(OrientationMode.KEEP_ORIENTATION).build();
        MediaBuffer toWrite = null;
        WritableByteChannel channel = null;
        try {
            toWrite = p.iterator().next();
            channel = target.openChannel(WriteOption.OVERWRITE, WriteOption.ATOMIC);
            channel.write(toWrite.getBuffer(0));
        } finally {
            Disposables.dispose(p);
            AvProfilers.release(toWrite);
            Closeables.closeQuietly(channel);
        }
    }

    /**
     * Deletes everything below cacheRoot and empties both in-memory caches.
     */
    public void clearCache() {
        writeLocked(() -> {
            cacheRoot.accept(DeletingVisitors.deleteAll(log));
            folderInfoCache.invalidateAll();
            assignmentCache.invalidateAll();
            log.debug("Successfully cleared cache. All items deleted.");
        });
    }

    /**
     * Deletes the item's whole cache folder. Folder items also drop their in-memory container and
     * pre-assignment info.
     */
    public void clearCache(Adaptable item) {
        FsPath cacheFolder = MediaPaths.of(item);

        writeLocked(() -> {
            Folder cacheFolderContainer = cacheRoot.resolve(cacheFolder);
            if (cacheFolderContainer.exists()) {
                log.debug("clearing cache folder {}", cacheFolderContainer);
                cacheFolderContainer.accept(DeletingVisitors.deleteAll(log));
            }
            if (item.isFolder()) {
                this.folderInfoCache.invalidate(item);
                this.assignmentCache.invalidate(item);
            }
        });
    }

    private void clearMetadataKinds(RegularFile item, MetadataKind... cacheKinds) {
        if (ArrayMatcher.anyMatch(cacheKinds, kind -> kind == MetadataKind.TECHNICAL_METADATA)) {
            // Images keep technical metadata as PictureContainer and everything else as
            // AvMetadataHolder, matching getCachedThumbnailError.
            Class<?> typeToken = item.getFormat().getType() == MediaType.IMAGE ? PictureContainer.class : AvMetadataHolder.class;
            RegularFile technicalEntry = getMetadataEntry(item, typeToken);
            log.debug("Clearing technical metadata of {}", item);
            if (technicalEntry.exists()) {
                technicalEntry.delete();
            }
            RegularFile errorEntry = getErrorEntry(item, typeToken);
            if (errorEntry.exists()) {
                errorEntry.delete();
            }
        }
        if (ArrayMatcher.anyMatch(cacheKinds, kind -> kind == MetadataKind.AVFOUNDATION_METADATA)) {
            RegularFile avfoundationEntry = getMetadataEntry(item, AvFoundationMetadata.class);
            log.debug("Clearing avfoundation metadata of {}", item);
            if (avfoundationEntry.exists()) {
                avfoundationEntry.delete();
            }
        }
        if (ArrayMatcher.anyMatch(cacheKinds, kind -> kind == MetadataKind.THUMBNAILS)) {
            Folder cacheFolder = getThumbnailFolder(item);
            log.debug("Clearing thumbnails of {}", item);
            cacheFolder.accept(DeletingVisitors.deleteAll(log));
        }
        if (ArrayMatcher.anyMatch(cacheKinds, kind -> kind == MetadataKind.KEYFRAMES)) {
            Folder cacheFolder = getKeyframeFolder(item);
            log.debug("Clearing keyframes of {}", item);
            cacheFolder.accept(DeletingVisitors.deleteAll(log));
        }
        if (ArrayMatcher.anyMatch(cacheKinds, kind -> kind == MetadataKind.SCENE_CHANGES)) {
            RegularFile scm = getMetadataEntry(item, SceneChanges.class);
            log.debug("Clearing scene changes for {}", item);
            if (scm.exists()) {
                scm.delete();
            }
        }
    }

    private void clearFolderKinds(Folder folder, MetadataKind... cacheKinds) {
        if (ArrayMatcher.anyMatch(cacheKinds, kind -> kind == MetadataKind.FOLDER_MEDIA_CONTAINER_INFO)) {
            RegularFile fmc = getMetadataEntry(folder, FolderMediaContainerInfo.class);
            log.debug("Clearing folder media container info of {}", folder);
            if (fmc.exists()) {
                fmc.delete();
            }
            this.folderInfoCache.invalidate(folder);
        }
        // Only the in-memory cache is dropped; PreAssignmentInfo files already written stay on
        // disk.
        if (ArrayMatcher.anyMatch(cacheKinds, kind -> kind == MetadataKind.PRE_ASSIGNMENTS)) {
            this.assignmentCache.invalidate(folder);
            log.debug("Clearing pre-assignments cache of {}", folder);
        }
    }

    /**
     * The whole invalidation, including the recursive folder walk, runs under the write lock.
     * Resources that are neither file nor folder are ignored.
     */
    public void invalidateItem(Adaptable item, boolean withSubfolders, Supplier<ResourceCollection> availableItemsSupplier,
                               MetadataKind... cacheKinds) {

        writeLocked(() -> {
            if (item.isFile()) {
                clearMetadataKinds(Adaptable.asFile(item), cacheKinds);
            } else if (item.isFolder()) {
                Folder locator = Adaptable.asFolder(item);
                if (withSubfolders) {
                    invalidateFolder(locator, availableItemsSupplier, cacheKinds);
                } else {
                    clearFolderKinds(locator, cacheKinds);
                }
            }
        });
    }

    public void invalidateItem(Adaptable item, MetadataKind... cacheKinds) {
        this.invalidateItem(item, false, null, cacheKinds);
    }

    private void invalidateFolder(Folder locator, Supplier<ResourceCollection> itemsSupplier, MetadataKind... cacheKinds) {
        locator.accept(new FolderInvalidation(this, cacheKinds, itemsSupplier));
    }

    public void copyCache(Adaptable source, Adaptable target) {
        Folder sourceCacheFolder = cacheRoot.resolve(MediaPaths.of(source));

        writeLocked(() -> {
            // Without a source cache folder nothing is copied and the target folder is not
            // created. Existing target files are overwritten.
            if (!sourceCacheFolder.exists()) {
                log.debug("cache folder {} for {} does not exist", sourceCacheFolder, source);
                return;
            }
            Folder targetCacheFolder = cacheRoot.resolve(MediaPaths.of(target));
            if (!targetCacheFolder.exists()) {
                targetCacheFolder.create();
            }
            log.debug("copying cache from " + source + "(" + sourceCacheFolder + ") to " + target + "("
                    + targetCacheFolder + ")");
            sourceCacheFolder.accept(FolderVisitors.copyTo(targetCacheFolder,
                    FolderVisitors.copyOptions(CopyOptionsBuilder.create().with(StandardCopyOption.REPLACE_EXISTING))));

        });
    }

    public void moveMetadataCache(MediaInput source, MediaInput target) {
        moveCache(mediaInfoProvider.getKey(source), mediaInfoProvider.getKey(target));
    }

    public void moveCache(ItemKey sourceKey, ItemKey targetKey) {
        Folder sourceCache = cacheRoot.resolve(MediaPaths.of(sourceKey));
        writeLocked(() -> {
            if (!sourceCache.exists()) {
                log.debug("cache folder {} for {} does not exist", sourceCache, sourceKey);
                return;
            } else {
                Folder targetCache = cacheRoot.resolve(MediaPaths.of(targetKey));
                log.debug("moving cache from " + sourceKey + "(" + sourceCache + ") to " + targetKey + "("
                        + targetCache + ")");
                // The target folder is emptied and recreated before the move, so nothing of the
                // target's previous cache survives it.
                targetCache.accept(FolderVisitors.clear());
                targetCache.create();
                sourceCache.moveTo(targetCache, MoveOption.REPLACE_EXISTING);
            }
        });
    }

    public MetadataProvider getDelegateStore() {
        return delegateStore;
    }

    @Override
    public List<Class<?>> supportedTypes() {
        return new ArrayList<>(supportedTypes);
    }

    /**
     * Dispatches to the first registered provider that lists the type. Registration order in
     * initialize settles overlaps, with mediaSession first. An unlisted type throws
     * MetadataNotSupportedException.
     */
    @Override
    public <T> T getMetadata(TargetItem item, Class<T> type) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        try {

            MetadataProvider provider = CollectionHelper.find(providers,
                    provider1 -> provider1.supportedTypes().contains(type));
            if (provider == null) {
                throw new MetadataNotSupportedException("Metadata of type " + type + " not supported");
            }
            return provider.getMetadata(item, type);
        } finally {
            log.trace("Extracting metadata of type {} for {} took {}", type, item, stopwatch);
        }
    }

    private boolean hasCachedMetadata(TargetItem item, Class type) {
        return readLocked(() -> {
            RegularFile cacheEntry = getMetadataEntry((Adaptable) item, type);
            return cacheEntry.exists();
        });
    }

    /**
     * Returns the decoded value with the cache file's last-modified time. Returns null on a miss
     * or when the stored version is outdated. The type checks here must mirror those in
     * cacheMetadata.
     */
    @Override
    public <T> Pair<T, Long> readCachedMetadata(TargetItem item, Class<T> type) {
        try {
            return readLocked(() -> {
                RegularFile cacheEntry = getMetadataEntry((Adaptable) item, type);
                if (!cacheEntry.exists()) {
                    return null;
                }
                Element xml = readXml(cacheEntry);
                try {
                    T metaData;
                    if (AvMetadataHolder.class.isAssignableFrom(type)) {
                        metaData = type.cast(xmlConverter.readAvContainer(xml, true));
                    } else if (PictureContainer.class.isAssignableFrom(type)) {
                        metaData = type.cast(xmlConverter.readPictureContainer(xml, true));
                    } else if (SceneChanges.class.isAssignableFrom(type)) {
                        metaData = type.cast(sceneChangeConverter.fromXml(xml));
                    } else if (FolderMediaContainerInfo.class.isAssignableFrom(type)) {
                        Folder folder = Adaptable.asFolder(item);
                        metaData = type.cast(xmlConverter.readFolderMediaContainerInfo(xml, folder));
                    } else if (PreAssignmentInfo.class.isAssignableFrom(type)) {
                        metaData = type.cast(preAssignmentsConverter.fromXml(xml));
                    } else if (AvFoundationMetadata.class.isAssignableFrom(type)) {
                        metaData = type.cast(xmlConverter.readAvFoundationMetadata(xml));
                    } else {
                        throw new IllegalStateException("don't know how to deal with cached metadata of type " + type
                                + " in " + cacheEntry.getPath());
                    }
                    return Pair.of(metaData, cacheEntry.getLastModified().getTime());
                } catch (VersionException e) {
                    log.debug("ignoring outdated cached metadata of version "
                            + (e.getVersion() != null ? e.getVersion().getNumber() : null));
                    return null;
                }
            });
        } catch (IOException e1) {
            throw new MetadataCacheException("Error retrieving cached metadata of type " + type + " for " + item, e1);
        }
    }

    @Override
    public <T> void cacheMetadata(TargetItem item, Class<T> token, T metadata) {

        try {
            writeLocked(() -> {
                Element xml = null;
                // The converter is chosen by the value's runtime class, while the file name comes
                // from token. An unrecognised value class writes nothing but still clears the
                // cached error.
                if (AvMetadataHolder.class.isAssignableFrom(metadata.getClass())) {
                    xml = xmlConverter.toXml((AvMetadataHolder) metadata);
                } else if (PictureContainer.class.isAssignableFrom(metadata.getClass())) {
                    xml = xmlConverter.toXml((PictureContainer) metadata);
                } else if (SceneChanges.class.isAssignableFrom(metadata.getClass())) {
                    xml = sceneChangeConverter.toXml((SceneChanges) metadata);
                } else if (FolderMediaContainerInfo.class.isAssignableFrom(metadata.getClass())) {
                    xml = xmlConverter.toXml((FolderMediaContainerInfo) metadata);
                } else if (PreAssignmentInfo.class.isAssignableFrom(metadata.getClass())) {
                    xml = preAssignmentsConverter.toXml((PreAssignmentInfo) metadata);
                } else if (AvFoundationMetadata.class.isAssignableFrom(metadata.getClass())) {
                    xml = xmlConverter.toXml((AvFoundationMetadata) metadata);
                }
                try {
                    if (xml != null) {
                        Adaptable object = (Adaptable) item;
                        RegularFile cacheEntry = getMetadataEntry(object, token);
                        if (log.isDebugEnabled()) {
                            log.debug("Caching metadata for {} of type {} at {}", IndexStore.toFile(object), token,
                                    cacheEntry);
                        }
                        writeXml(xml, cacheEntry);
                        // After the new entry is written, entries of the same type under older
                        // cache keys are deleted.
                        removeStaleEntries(metadataTypeName(token), metadataFileSuffix(item), cacheEntry);
                    }
                } catch (IOException e) {
                    throw new MetadataCacheException("Error caching metadata of type " + token + " for " + item, e);
                }
                invalidateCachedError(item, token);
            });
        } catch (IOException e1) {
            throw new MetadataCacheException("Error caching metadata of type " + token + " for " + item, e1);
        }
    }

    @Override
    public <T> void invalidateMetadata(TargetItem item, Class<T> token) throws MetadataCacheException {
        try {
            writeLocked(() -> {
                RegularFile cacheEntry = getMetadataEntry((Adaptable) item, token);
                if (cacheEntry.exists()) {
                    cacheEntry.delete();
                }
                RegularFile errorEntry = getErrorEntry((Adaptable) item, token);
                if (errorEntry.exists()) {
                    errorEntry.delete();
                }
            });
        } catch (IOException e) {
            throw new MetadataCacheException("Error invalidating metadata of type " + token + " for " + item, e);
        }
    }

    @Override
    public <T> Pair<? extends Exception, Long> getCachedError(TargetItem item, Class<T> token) throws MetadataCacheException {

        try {
            return readLocked(() -> {
                // Any metadata file for this type makes the error count as absent, even one of an
                // outdated version that readCachedMetadata discards. The nested read lock is
                // allowed because the lock is reentrant.
                if (hasCachedMetadata(item, token)) {
                    return null;
                }
                RegularFile errorEntry = getErrorEntry((Adaptable) item, token);
                // An error entry is reported only when its file was written more than an hour ago;
                // a younger entry reads as no error. The returned time is the item's last-modified
                // time, not the error file's.
                if (errorEntry.exists()
                        && errorEntry.getLastModified().before(new Date(System.currentTimeMillis() - ONE_HOUR_MILLIS))) {
                    String stacktrace = new String(ResourceReader.readBytes(errorEntry), Charsets.UTF_8);
                    log.debug("Returning cached error: {}", stacktrace);
                    return Pair.of(new CachedErrorException(stacktrace),
                            ((Adaptable) item).getLastModified().getTime());
                }
                return null;
            });
        } catch (IOException ex) {
            throw new MetadataCacheException("Error retrieving cached error for " + item + ", type " + token, ex);
        }
    }

    @Override
    public <T> void cacheError(TargetItem item, Class<T> type, Exception e) throws MetadataCacheException {

        try {
            writeLocked(() -> {
                RegularFile entry = getErrorEntry((Adaptable) item, type);
                // An existing error entry is left as it is, so its file time stays at the first
                // recorded failure for this cache key.
                if (!entry.exists()) {
                    entry.create();
                    PrintWriter pw = null;
                    try {
                        String stacktrace = Throwables.getStackTraceAsString(e);
                        log.debug("caching error for {}:{}", item, stacktrace);
                        pw = new PrintWriter(new OutputStreamWriter(
                                new BufferedOutputStream(entry.openOutputStream(WriteOption.OVERWRITE, WriteOption.ATOMIC)),
                                Charsets.UTF_8));
                        pw.print(stacktrace);
                    } finally {
                        Closeables.closeQuietly(pw);
                    }
                    removeStaleErrorEntries(type, entry);
                }
            });
        } catch (IOException e1) {
            throw new MetadataCacheException("Error caching error for metadata of type " + type + " for " + item, e1);
        }
    }

    @Override
    public <T> void invalidateCachedError(TargetItem item, Class<T> token) throws MetadataCacheException {

        try {
            writeLocked(() -> {
                RegularFile errorEntry = getErrorEntry((Adaptable) item, token);
                if (errorEntry.exists()) {
                    errorEntry.delete();
                }
            });
        } catch (IOException e1) {
            throw new MetadataCacheException("Error invalidating cached error for metadata of type " + token + " for " + item,
                    e1);
        }
    }

    /**
     * Names a file in the item's cache folder as <type
     * name>-<cacheKey>[-composite-container]<suffix>, e.g.
     * AVContainer-5000-3600000-2048.metadata.xml. The type name comes from the token, so a reader
     * must ask with the same class the writer used.
     */
    private RegularFile cacheEntry(Adaptable item, Class<?> token, String markerSuffix) {
        Folder cacheFolderContainer = getCacheFolder(item);
        checkNotNull(cacheFolderContainer,
                "No cache folder found for %s, type %s, suffix %s", item, token, markerSuffix);
        StringBuilder extensionBuffer = new StringBuilder();
        extensionBuffer.append(metadataTypeName(token));
        extensionBuffer.append("-");
        extensionBuffer.append(cacheKey(item));
        if (item instanceof CompositeMediaContainer) {
            extensionBuffer.append("-");
            extensionBuffer.append(COMPOSITE_CONTAINER);
        }
        extensionBuffer.append(markerSuffix);
        return cacheFolderContainer.file(extensionBuffer.toString());
    }

    private void registerProvider(MetadataProvider provider) {
        supportedTypes.addAll(provider.supportedTypes());
        providers.add(provider);
    }

    /**
     * Resolution order: cached extraction error, exact cached entry, downscale of a larger cached
     * entry, downscale of a 512x512 master, and last a direct extraction at the requested box.
     * Every computed result is written back under the requested box. With a listener, failures are
     * reported as ERROR events, and a cached error returns null instead of throwing. The returned
     * profiler belongs to the caller.
     */
    private MediaBuffer extractThumbnail(ProgressListener<MediaBuffer> listener, Adaptable item,
                                        int maxWidth, int maxHeight, ScalingStrategy scalingStrategy) {
        checkState(supportsThumbnails(item), "attempt to extract thumbnail from unsupported format " + item);
        getFormat(item);
        log.debug(MarkerFactory.getMarker("thumbnails"), "requesting thumbnail for {}, {}x{} {}", item, maxWidth,
                maxHeight, scalingStrategy);
        MediaBuffer thumbnail = null;
        Exception cachedError = getCachedThumbnailError(item);
        // A cached extraction error ends the request before any cache lookup.
        if (cachedError != null) {
            if (listener != null) {
                notifyListener(listener, new ProgressEvent<>(item, null, ProgressStatus.ERROR, cachedError));
                return null;
            }
            throw cachedError;
        }
        try {
            thumbnail = getCachedThumbnail(item, maxWidth, maxHeight, scalingStrategy);
            if (thumbnail != null) {
                log.debug(MarkerFactory.getMarker("thumbnails"), "returning cached thumbnail");
                return thumbnail;
            }
            MediaBuffer largerCachedThumbnail = getLargerCachedThumbnail(item, maxWidth, maxHeight,
                    scalingStrategy);
            if (largerCachedThumbnail != null) {
                try {
                    MediaStream stream = (MediaStream) largerCachedThumbnail.getInfo(StreamInfo.class);
                    log.debug("computing thumbnail from larger cached thumbnail "
                            + stream.getWidth() + "x" + stream.getHeight());
                    // Clamping to the cached image means the result is never larger than the
                    // source thumbnail. The box is then fitted to the cached aspect ratio.
                    int tw = Math.min(maxWidth, stream.getWidth());
                    int th = Math.min(maxHeight, stream.getHeight());
                    ImageSizes newSize = new ImageSizes(tw, th).fitTo(AspectRatio.of(stream.getWidth(),
                            stream.getHeight()));
                    // When no scaling is needed, the larger profiler itself is returned. This is
                    // why the finally block skips releasing it.
                    if (newSize.width() == stream.getWidth() && newSize.height() == stream.getHeight()) {
                        thumbnail = largerCachedThumbnail;
                    } else {
                        thumbnail = scaleThumbnail(largerCachedThumbnail, newSize.width(), newSize.height());
                    }
                    cacheThumbnail(item, maxWidth, maxHeight, scalingStrategy, thumbnail);
                } finally {
                    if (thumbnail != largerCachedThumbnail) {
                        AvProfilers.release(largerCachedThumbnail);
                    }
                }
            } else {
                log.debug("no larger version found, computing thumbnail from {}", item);
                // Masters are built only for aspect-keeping requests smaller than 512 in width or
                // height. Larger requests and other strategies go straight to extraction.
                boolean createMasterThumb = maxWidth < MASTER_WIDTH || maxHeight < MASTER_HEIGHT;
                createMasterThumb = createMasterThumb && (scalingStrategy == ScalingStrategy.BOXFIT_KEEP_ASPECT_RATIO);
                if (createMasterThumb) {
                    log.debug("precomputing master thumbnail for {}", item);
                    MediaBuffer masterThumb = extractThumbnail(item, MASTER_WIDTH, MASTER_HEIGHT,
                            scalingStrategy);
                    if (masterThumb != null) {
                        try {
                            MediaStream masterStream = (MediaStream) masterThumb.getInfo(StreamInfo.class);
                            cacheThumbnail(item, MASTER_WIDTH, MASTER_HEIGHT, scalingStrategy, masterThumb);
                            // The master is used only if the source filled the 512 box in at least
                            // one dimension. Otherwise thumbnail stays null and the item is
                            // extracted at the requested size.
                            if (masterStream.getWidth() == MASTER_WIDTH
                                    || masterStream.getHeight() == MASTER_HEIGHT) {
                                ImageSizes sizes = new ImageSizes(maxWidth, maxHeight).fitTo(AspectRatio
                                        .of(masterStream.getWidth(), masterStream.getHeight()));
                                log.trace("Scaling from master ({}x{}) to {}x{}", masterStream.getWidth(),
                                        masterStream.getHeight(), sizes.width(), sizes.height());
                                thumbnail = scaleThumbnail(masterThumb, sizes.width(), sizes.height());
                            }
                        } finally {
                            AvProfilers.release(masterThumb);
                        }
                    }
                }

                if (thumbnail == null) {
                    log.trace("Neither cached nor master thumb available, extracting with {}x{}",
                            maxWidth, maxHeight);
                    thumbnail = extractThumbnail(item, maxWidth, maxHeight, scalingStrategy);
                }
                if (thumbnail != null) {
                    cacheThumbnail(item, maxWidth, maxHeight, scalingStrategy, thumbnail);
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                notifyListener(listener, new ProgressEvent<>(item, null, ProgressStatus.ERROR, e));
            }
            // Releases a thumbnail produced before the failure, then rethrows.
            AvProfilers.release(thumbnail);
            throw e;
        }
        if (listener != null) {
            notifyListener(listener, new ProgressEvent<>(item, thumbnail, ProgressStatus.COMPLETE, null));
        }
        return thumbnail;
    }

    /**
     * Returns a new profiler; the input is not released here.
     */
    private MediaBuffer scaleThumbnail(MediaBuffer larger, int maxWidth, int maxHeight) {
        FfmpegScaler thumbnailer = null;
        try {
            thumbnailer = new FfmpegScaler();
            thumbnailer.width().set(maxWidth);
            thumbnailer.height().set(maxHeight);
            thumbnailer.setStreamInfo(larger.getInfo(StreamInfo.class));
            return thumbnailer.scale(larger);
        } finally {
            thumbnailer.dispose();
        }
    }

    private MediaBuffer getLargerCachedThumbnail(Adaptable item, int minWidth, int minHeight,
                                                ScalingStrategy scalingStrategy) {
        return readLocked(() -> {
            RegularFile largerThumbItem = findLargerThumbnailEntry(item, minWidth, minHeight, scalingStrategy);
            if (largerThumbItem != null && largerThumbItem.exists()) {
                return readThumbnail(largerThumbItem);
            } else {
                return null;
            }
        });
    }

    /**
     * Returns null for unsupported items and during shutdown. MediaItems go through the regular
     * pipeline with camera and creative LUTs; folders are accepted only as ARI sequences.
     */
    private MediaBuffer extractThumbnail(Adaptable item, int maxWidth, int maxHeight, ScalingStrategy scalingStrategy) {
        log.debug("extracting thumbnail for {} {}x{}", item, maxWidth, maxHeight);
        Stopwatch stopwatch = Stopwatch.createStarted();
        if (!supportsThumbnails(item)) {
            return null;
        }
        MediaFormat format = getFormat(item);

        DescriptiveMetadata input = null;
        Transform transform = null;
        if (item instanceof RegularFile) {
            RegularFile playable = (RegularFile) item;
            input = mediaSession.getDescriptive((MediaInput) playable);
            transform = VideoFramePipeline.builder(playable);
            transform.cameraLut(selectLut(LutType.CAMERA_LUTS, input, playable,
                    componentBuilder.getSettings().getBoolean(AUTOMATIC_LUT_THUMBNAILS_KEY)))
                    .creativeLut(selectLut(LutType.CREATIVE_LUTS, input, playable,
                            componentBuilder.getSettings().getBoolean(AUTOMATIC_LUT_THUMBNAILS_KEY)));
        } else if (item instanceof Folder) {
            Folder pictureFolder = (Folder) item;
            if (!format.equals(MediaFormat.ARI_SEQUENCE)) {
                throw new IllegalStateException("Only ari image sequences supported for now");
            }
            transform = VideoFramePipeline.createSource(ArriRawPipelineSource.create(FrameSource.of(pictureFolder)));
        }
        transform.pixelFormat(MediaPixelFormats.BGRA).size(maxWidth, maxHeight).scaling(scalingStrategy)
                .decodeAudio(false).frameAccurate(true);
        if (input != null) {
            if (format.isVideo()) {
                // An explicit poster frame takes precedence over the default one. It is applied
                // only for video and only when it lies within the item's duration.
                AvMetadata posterFrameTime = input.getPosterFrame() != null ? input.getPosterFrame()
                        : input.getDefaultPosterFrame();
                if (posterFrameTime != null) {
                    AvMetadataHolder metadata = item.getMetadata(AvMetadataHolder.class);
                    if (metadata == null) {
                        log.debug("Cannot get poster frame time for null metadata {}", LogFormatter.describe(item));
                    } else {
                        if (!posterFrameTime.isWithin(metadata.getDuration())) {
                            log.warn("Ignoring invalid poster frame time {}", posterFrameTime);
                        } else {
                            transform.posterFrame(posterFrameTime);
                        }
                    }
                }
            }
        }

        MediaBuffer adopted;
        VideoFramePipeline p = null;
        // Same order as in extractKeyframes: count first, then check shuttingDown, so the shutdown
        // wait covers this extraction.
        activeExtractions.incrementAndGet();
        try {
            if (shuttingDown) {
                log.debug("In shutdown, stopped extracting thumbnail for item {}", LogFormatter.describe(item));
                return null;
            }
            // Only the first frame is taken and the pipeline is disposed right after. The returned
            // profiler stays with the caller.
            p = transform.build();
            adopted = p.iterator().next();
        } finally {
            Disposables.dispose(p);
            activeExtractions.decrementAndGet();
        }
        log.debug("extracting thumbnail for {} {}x{} took {}", item, maxWidth, maxHeight, stopwatch);
        return adopted;
    }

    /**
     * Stored as MJPEG under the requested box, so later requests for the same box hit this entry
     * whatever the image's actual size.
     */
    private void cacheThumbnail(Adaptable item, int maxWidth, int maxHeight, ScalingStrategy scalingStrategy, MediaBuffer thumbnail) {
        RegularFile targetItem = getThumbnailEntry(item, maxWidth, maxHeight, scalingStrategy);
        writeLocked(() -> {
            log.debug("caching thumbnail for {} at {}", item, targetItem);
            if (!targetItem.exists()) {
                targetItem.create();
            }
            writeImage(thumbnail, ContainerFormat.MJPEG, targetItem);
        });
    }

    /**
     * Decodes the stored JPEG to BGRA. The pipeline is disposed here, and the caller must release
     * the returned profiler.
     */
    private MediaBuffer readThumbnail(RegularFile entry) {
        VideoFramePipeline p = VideoFramePipeline.builder(entry).pixelFormat(MediaPixelFormats.BGRA).build();
        try {
            return p.iterator().next();
        } finally {
            p.dispose();
        }
    }

    private void cacheKeyframe(Adaptable item, int maxWidth, int maxHeight, ScalingStrategy scalingStrategy,
                               OrientationMode orientationMode, long ticks, MediaBuffer profiler) {
        RegularFile targetItem = getKeyframeEntry(item, maxWidth, maxHeight, scalingStrategy, orientationMode,
                ticks);
        writeLocked(() -> {
            if (!targetItem.exists()) {
                targetItem.create();
            }
            writeImage(profiler, ContainerFormat.MJPEG, targetItem);
        });
    }

    /**
     * Technical-metadata extraction errors block thumbnails. Images check the PictureContainer
     * error, video and audio the AvMetadataHolder error.
     */
    private Exception getCachedThumbnailError(Adaptable item) {
        try {
            MediaFormat type = getFormat(item);
            switch (type.getType()) {
                case VIDEO:
                case AUDIO:
                    Pair<? extends Exception, Long> f = getCachedError(item, AvMetadataHolder.class);
                    return f != null ? f.first : null;
                case IMAGE:
                    f = getCachedError(item, PictureContainer.class);
                    return f != null ? f.first : null;
                default:
                    return null;
            }
        } catch (Exception e) {
            throw new RuntimeException("Error retrieving cached technical metadata error", e);
        }
    }

    private static void notifyListener(ProgressListener listener,
                                       ProgressEvent event) {
        if (listener == null) {
            return;
        }
        listener.onProgress(event);
    }

    private static void copyLastModified(MediaInput source, MediaInput target) {
        IndexStore.toFile(target).setLastModified(source.getLastModified().getTime());
    }

    private RegularFile findLargerThumbnailEntry(Adaptable item, int minWidth, int minHeight,
                                               ScalingStrategy scalingStrategy) {
        Folder dataFolder = getThumbnailFolder(item);
        if (!dataFolder.exists()) {
            log.debug("no thumbnail cache folder found for {}", item);
            return null;
        }
        String abbrev = thumbnailModeAbbrev(scalingStrategy);
        int largestWidth = 0;
        RegularFile largestThumb = null;
        try (CloseableMediaIterator<RegularFile> folderIterator = dataFolder
                .list(and(FileNameFilters.endsWith(JPG_SUFFIX), FileNameFilters.contains((CharSequence) abbrev)))) {
            for (RegularFile candidate : folderIterator) {
                log.trace("checking cached thumbnail {}", candidate);
                // Relies on the name layout from getThumbnailEntry: parts 0 and 1 are the box
                // width and height. Any matching .jpg named differently makes Integer.valueOf
                // throw NumberFormatException.
                String[] abbrevParts = candidate.getName().split(SEPARATOR);
                int cachedWidth = Integer.valueOf(abbrevParts[0]);
                int cachedHeight = Integer.valueOf(abbrevParts[1]);
                // Only boxes strictly larger in both dimensions qualify, and among them the widest
                // wins. A box of equal size is the exact entry, which getCachedThumbnail handles.
                if (cachedWidth > minWidth && cachedHeight > minHeight) {
                    if (cachedWidth > largestWidth) {
                        log.debug("largest now {}", candidate);
                        largestThumb = candidate;
                        largestWidth = cachedWidth;
                    }
                }
            }
        }
        log.debug("larger cached thumbnail {}", largestThumb);
        return largestThumb;
    }

    private Folder getThumbnailFolder(Adaptable item) {
        FsPath cacheFolder = MediaPaths.of(item);
        StringBuilder thumbsFolderBuffer = new StringBuilder();
        thumbsFolderBuffer.append(THUMBS_FOLDER);
        thumbsFolderBuffer.append("-");
        thumbsFolderBuffer.append(cacheKey(item));
        return cacheRoot.resolve(cacheFolder.child(thumbsFolderBuffer.toString()));
    }

    /**
     * The name records the requested bounding box, e.g. 200_200_bar.jpg, not the size of the
     * stored image, which can be smaller in one dimension.
     */
    private RegularFile getThumbnailEntry(Adaptable item, int maxWidth, int maxHeight,
                                        ScalingStrategy scalingStrategy) {
        Folder dataFolder = getThumbnailFolder(item);
        StringBuilder fileNameBuffer = new StringBuilder();
        fileNameBuffer.append(maxWidth).append(SEPARATOR).append(maxHeight);
        fileNameBuffer.append(SEPARATOR);
        fileNameBuffer.append(thumbnailModeAbbrev(scalingStrategy));
        fileNameBuffer.append(JPG_SUFFIX);
        return dataFolder.file(fileNameBuffer.toString());
    }

    /**
     * Part of thumbnail and keyframe file names. Values must stay distinct and free of the "_"
     * separator, since findLargerThumbnailEntry splits names on it.
     */
    private static String thumbnailModeAbbrev(ScalingStrategy mode) {
        switch (mode) {
            case BOXFIT_KEEP_ASPECT_RATIO:
                return "bar";
            case BOXFIT_ZOOM:
                return "bz";
            case BOXFIT_LETTERBOX:
                return "bl";
            case EXACT:
                return "e";
        }
        throw new IllegalArgumentException("No abbrev known for " + mode);
    }

    /**
     * Appended right after the scaling abbreviation. KEEP_ORIENTATION adds nothing, e.g.
     * 320_180_bar versus 320_180_bar_r90.
     */
    private static String rotationSuffix(OrientationMode mode) {
        switch (mode) {
            case KEEP_ORIENTATION:
                return "";
            case ROTATE_90:
                return "_r90";
            case ROTATE_180:
                return "_r180";
            case ROTATE_270:
                return "_r270";
            case AUTOMATIC:
                return "_ra";
        }
        throw new IllegalArgumentException("No abbrev known for " + mode);
    }

    private RegularFile getKeyframeEntry(Adaptable item, int maxWidth,
                                       int maxHeight, ScalingStrategy scalingStrategy, OrientationMode orientationMode, long ticks) {
        Folder dataFolder = getKeyframeFolder(item);
        StringBuilder fileNameBuffer = new StringBuilder();
        fileNameBuffer.append(maxWidth).append(SEPARATOR).append(maxHeight);
        fileNameBuffer.append(SEPARATOR);
        fileNameBuffer.append(thumbnailModeAbbrev(scalingStrategy))
                .append(rotationSuffix(orientationMode));
        return dataFolder.file(fileNameBuffer.toString(), String.valueOf(ticks) + JPG_SUFFIX);
    }

    private Folder getKeyframeFolder(Adaptable item) {
        FsPath cacheFolder = MediaPaths.of(item);
        StringBuilder thumbsFolderBuffer = new StringBuilder();
        thumbsFolderBuffer.append(KEYFRAMES_FOLDER);
        thumbsFolderBuffer.append("-");
        thumbsFolderBuffer.append(cacheKey(item));
        return cacheRoot.resolve(cacheFolder.child(thumbsFolderBuffer.toString()));
    }

    /**
     * These names become file name prefixes on disk and are matched by prefix in
     * removeStaleEntries. Renaming one orphans the entries already written. A token without a name
     * here throws IllegalArgumentException.
     */
    private static String metadataTypeName(Class<?> typeClass) {
        if (typeClass.equals(AvMetadataHolder.class)) {
            return "AVContainer";
        } else if (typeClass.equals(PictureContainer.class)) {
            return "PictureContainer";
        } else if (typeClass.equals(DescriptiveMetadata.class)) {
            return "DescriptiveMetaData";
        } else if (typeClass.equals(SampleMetadata.class)) {
            return "SampleMetaData";
        } else if (typeClass.equals(SceneChanges.class)) {
            return "SceneChangeInfo";
        } else if (typeClass.equals(FolderMediaContainerInfo.class)) {
            return "FolderMediaContainerInfo";
        } else if (typeClass.equals(PreAssignmentInfo.class)) {
            return "PreAssignmentsInfo";
        } else if (typeClass.equals(AvFoundationMetadata.class)) {
            return "AVFoundationMetaData";
        }
        throw new IllegalArgumentException("Unknown metadata type " + typeClass);
    }

    /**
     * Builds the part of each entry name that ties it to one state of the item: last-modified
     * millis, the zone offset of the default calendar, and for files the size. E.g. mtime 5000,
     * offset 3600000, size 2048 gives "5000-3600000-2048"; a folder gives "5000-3600000". Touching
     * or resizing the item, or a time zone change, yields a new key, so older entries are no
     * longer found. Metadata and error entries under old keys are deleted by removeStaleEntries on
     * the next write of that type.
     */
    private static String cacheKey(Adaptable item) {
        StringBuilder buffer = new StringBuilder();
        Calendar itemDate = Calendar.getInstance();
        itemDate.setTime(item.getLastModified());
        buffer.append(itemDate.getTimeInMillis());
        buffer.append("-");
        buffer.append(itemDate.get(ZONE_OFFSET));
        if (item.isFile()) {
            buffer.append("-");
            RegularFile file = Adaptable.asFile(item);
            buffer.append(file.getSize());
        }
        return LineSeparators.normalize(LineSeparators.normalize(buffer.toString()));
    }

    public Folder getCacheFolder(Adaptable item) {
        FsPath cacheFolder = MediaPaths.of(item);
        return cacheRoot.resolve(cacheFolder);
    }

    RegularFile getMetadataEntry(Adaptable item, Class<?> token) {
        return cacheEntry(item, token, metadataFileSuffix(item));
    }

    /**
     * For composite containers the suffix itself becomes composite-container.metadata.xml. This
     * keeps their entries distinct from plain ones and lets removeStaleEntries tell the two apart.
     */
    private String metadataFileSuffix(TargetItem item) {
        String suffix = METADATA_XML_SUFFIX;
        if (item instanceof CompositeMediaContainer) {
            suffix = COMPOSITE_CONTAINER + suffix;
        }
        return suffix;
    }

    private void removeStaleEntries(String entryPrefix, String markerSuffix, RegularFile keepMe) {
        Folder containerFolder = keepMe.getParent();
        if (!containerFolder.exists()) {
            return;
        }
        try (CloseableMediaIterator<Adaptable> metaDataFolderIterator = containerFolder.list(given0 -> {
            String candidateName = ((RegularFile) given0).getName();
            // Matches other entries of the same type and suffix, never the one just written. With
            // the plain suffix, composite-container entries are excluded, so refreshing a plain
            // entry leaves composite ones in the same folder alone.
            return candidateName.startsWith(entryPrefix) && candidateName.endsWith(markerSuffix)
                    && !candidateName.equals(keepMe.getName()) && !(markerSuffix.equals(METADATA_XML_SUFFIX) && candidateName.contains(COMPOSITE_CONTAINER));
        })) {
            for (Adaptable oldEntry : metaDataFolderIterator) {
                log.trace("removing cache entry {}", oldEntry);
                oldEntry.delete();
            }
        }
    }

    private RegularFile getErrorEntry(Adaptable item, Class<?> type) {
        return cacheEntry(item, type, METADATA_ERROR_SUFFIX);
    }

    private void removeStaleErrorEntries(Class<?> type, RegularFile keepMe) {
        removeStaleEntries(metadataTypeName(type), METADATA_ERROR_SUFFIX, keepMe);
    }

    /**
     * Parses without validation and refuses DOCTYPE declarations, so a document carrying one fails
     * to parse. Parse errors surface as IOException.
     */
    private Element readXml(MediaInput input) {
        SAXBuilder saxBuilder = new SAXBuilder(XMLReaders.NONVALIDATING);
        saxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(input.openInputStream());
            return saxBuilder.build(is).getRootElement();
        } catch (JDOMException e) {
            throw new IOException("error parsing XML", e);
        } finally {
            Closeables.closeQuietly(is);
        }
    }

    /**
     * Creates the entry if needed and replaces its content atomically.
     */
    private void writeXml(Element rootElement, RegularFile entry) {
        XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
        BufferedOutputStream os = null;
        try {
            if (!entry.exists()) {
                entry.create();
            }
            os = new BufferedOutputStream(entry.openOutputStream(WriteOption.OVERWRITE, WriteOption.ATOMIC));
            xmlOut.output(rootElement, os);
        } finally {
            Closeables.closeQuietly(os);
        }
    }

    /**
     * Walks upward one folder per attempt, starting with the folder holding the item. It stops
     * after attempt MAX_DEPTH or at the root. E.g. with MAX_DEPTH 2 it searches the item's folder,
     * that folder's parent and its grandparent.
     */
    private MediaContainer findContainer(RegularFile item, Folder currentFolder, int attempt,
                                         boolean findSampleContainer, boolean detectMissingShotInfos,
                                         @Nonnull Collection<MediaContainerType> lowerPriorityTypes) {
        if (attempt <= MediaContainerType.MAX_DEPTH && currentFolder != null) {
            MediaContainer result = detectContainers(currentFolder, findSampleContainer,
                    detectMissingShotInfos, lowerPriorityTypes).stream().filter(container -> container.contains(item)).findFirst()
                    .orElse(null);
            return result != null ? result : findContainer(item, currentFolder.getParent(), ++attempt,
                    findSampleContainer, detectMissingShotInfos, lowerPriorityTypes);
        }
        return null;
    }

    /**
     * OP_ATOM is left out of the upward search. It is tried only in the item's own folder, and
     * only when the feature is enabled. findSampleContainers is passed on as detectContainers'
     * cacheOnly.
     */
    public MediaContainer detectContainer(RegularFile item, boolean findSampleContainers,
                                          boolean detectMissingShotInfos) {
        checkNotNull(item);
        checkArgument(MediaContainerType.REGISTERED.size() > 0,
                "No media containers registered, call FolderMediaContainerFactory.initializeFactories() before running container detection");
        String key = IndexStore.extensionOf(item.getName());
        // Restricts the search to container types that accept the item's extension.
        List<MediaContainerType> lowerPriorityTypes = MediaContainerType.REGISTERED.values().stream()
                .filter(type -> !type.getName().equals("OP_ATOM"))
                .filter(type -> type.supportsExtension(key)).collect(toList());
        MediaContainer result = findContainer(item, item.getParent(), 0, findSampleContainers, detectMissingShotInfos,
                lowerPriorityTypes);
        if (result != null) {
            return result;
        } else {
            if (featureChecker.isEnabled(Feature.OP_ATOM_SUPPORT) && MediaContainerType.OP_ATOM.supportsExtension(key)) {
                return detectContainers(item.getParent(), findSampleContainers, detectMissingShotInfos,
                        Collections.singleton(MediaContainerType.OP_ATOM)).stream()
                        .filter(container -> container.contains(item)).findFirst().orElse(null);
            } else {
                return null;
            }
        }
    }

    public Set<MediaContainer> detectContainers(Folder item, boolean cacheOnly,
                                                boolean detectMissingShotInfos) {
        return detectContainers(item, cacheOnly, detectMissingShotInfos, MediaContainerType.REGISTERED.values());
    }

    /**
     * Synchronized so concurrent scans do not overwrite each other's FolderMediaContainerInfo.
     * With cacheOnly, cached results are reused and only container types not yet scanned for the
     * folder are detected. Otherwise every requested type is scanned from scratch.
     */
    private synchronized Set<MediaContainer> detectContainers(Folder location, boolean cacheOnly,
                                                              boolean detectMissingShotInfos, @Nonnull Collection<MediaContainerType> lowerPriorityContainerTypes) {
        long start = System.nanoTime();
        try {
            Set<String> lowerPriorityTypesAbbrevs = lowerPriorityContainerTypes.stream()
                    .filter(t -> !t.getName().equalsIgnoreCase("OP_ATOM") || featureChecker.isEnabled(Feature.OP_ATOM_SUPPORT))
                    .map(MediaContainerType::getName).collect(toSet());

            Set<MediaContainer> mediaContainers;
            Set<String> alreadyScannedTypes;
            if (cacheOnly) {
                FolderMediaContainerInfo folderInfo = folderInfoCache.get(location);
                // MissingFolderMediaContainerInfo is treated as nothing scanned yet. It is evicted
                // so that a later get loads the folder again.
                if (folderInfo instanceof MissingFolderMediaContainerInfo) {
                    mediaContainers = new HashSet<>();
                    alreadyScannedTypes = new HashSet<>();
                    folderInfoCache.invalidate(location);
                } else if (lowerPriorityTypesAbbrevs.size() > 0
                        && !folderInfo.getScannedTypes().containsAll(lowerPriorityTypesAbbrevs)) {
                    mediaContainers = new HashSet<>(folderInfo.getContainers());
                    alreadyScannedTypes = new HashSet<>(folderInfo.getScannedTypes());
                    // Leaves only the type names still to scan. The cached containers are kept and
                    // extended.
                    lowerPriorityTypesAbbrevs.removeAll(alreadyScannedTypes);
                    if (lowerPriorityTypesAbbrevs.size() > 0) {
                        folderInfoCache.invalidate(location);
                    } else {
                        return mediaContainers;
                    }
                } else {
                    return folderInfo.getContainers();
                }
            } else {
                mediaContainers = new HashSet<>();
                alreadyScannedTypes = new HashSet<>();
            }

            if (lowerPriorityTypesAbbrevs.size() == 0) {
                // nothing to scan
                return mediaContainers;
            }
            // Without detection the result is empty, even if some containers were already cached
            // for this folder.
            if (!detectMissingShotInfos) {
                // don't run detection
                return Collections.emptySet();
            }

            Stopwatch watch = log.isDebugEnabled() ? Stopwatch.createStarted() : null;
            // try to detect container types that have not already been scanned
            Set<MediaContainer> detectedContainers = MediaContainerType.detect(location, lowerPriorityContainerTypes.stream()
                    .filter(t -> lowerPriorityTypesAbbrevs.contains(t.getName())).collect(toList()));
            mediaContainers.addAll(detectedContainers);
            alreadyScannedTypes.addAll(lowerPriorityTypesAbbrevs);
            if (watch != null) {
                log.debug(
                        "Folder media container detection for folder {} took {}, found {} out of {}, resulting in {}",
                        location,
                        watch.toString(),
                        detectedContainers.size() > 0
                                ? "["
                                + detectedContainers.stream().map(MediaContainer::getTypeName)
                                .collect(joining(","))
                                + "]"
                                : "none",
                        lowerPriorityTypesAbbrevs.size() > 0
                                ? "[" + String.join(",", lowerPriorityTypesAbbrevs) + "]"
                                : "none",
                        mediaContainers.size() > 0
                                ? "["
                                + mediaContainers.stream().map(MediaContainer::getTypeName)
                                .collect(joining(","))
                                + "]"
                                : "none");
            }

            Iterator<MediaContainer> containerIterator = detectedContainers.iterator();

            while (containerIterator.hasNext()) {
                MediaContainer container = containerIterator.next();
                try {
                    if (watch != null) {
                        watch.reset().start();
                    }
                    container.parseShotInfo();
                } catch (IOException e) {
                    log.warn("Error parsing shot info for {}", container, e);
                    // A container whose shot info fails to parse is dropped from the result. Its
                    // type still counts as scanned, so later cache-only calls do not try it again.
                    mediaContainers.remove(container);
                }
                if (watch != null) {
                    log.debug("Shot info parsing for {} took {}", container, watch.toString());
                }
            }

            // Results containing an IMF container are returned without being written. Such folders
            // are scanned again by every call that needs them.
            if (mediaContainers.stream().anyMatch(c -> c.getTypeName().equals("IMF"))) {
                return mediaContainers;
            }

            FolderMediaContainerInfo folderInfo = new FolderMediaContainerInfo(mediaContainers,
                    alreadyScannedTypes);
            cacheMetadata(location, FolderMediaContainerInfo.class, folderInfo);

            return mediaContainers;
        } finally {
            // Records the duration of the last call, cache hits included.
            lastCollectionNanos = (System.nanoTime() - start);
        }
    }

    /**
     * Falls back to the item itself on any error or when no container is found. The same holds
     * when P2 or R3D support is disabled for such a container, and when the essence is neither
     * primary nor proxy.
     */
    public RegularFile resolvePlayableItem(RegularFile item) {
        try {
            MediaContainer container = detectContainer(item, true, true);
            if (container == null) {
                return item;
            }
            boolean isPanasonic = container.getTypeName().equals("PANASONIC_P2");
            boolean isRed = container.getTypeName().equals("R3D");
            if ((isPanasonic || isRed)
                    && ((isPanasonic && !featureChecker.isEnabled(Feature.P2_SUPPORT))
                    || (isRed && !featureChecker.isEnabled(Feature.R3D_SUPPORT)))) {
                return item;
            }

            Pair<EssenceType, PlayableItem> r = container.resolveEssence(item);
            if (r == null) {
                return item;
            }
            EssenceType essenceType = r.first;
            PlayableItem essenceItem = r.second;
            if (essenceType == EssenceType.PRIMARY_ESSENCE) {
                return essenceItem.getPrimaryEssence();
            } else if (essenceType == EssenceType.PROXY) {
                return essenceItem.getProxy();
            } else {
                return item;
            }
        } catch (Exception e) {
            log.warn("Error retrieving media container for item {} to determine its playable item", item, e);
            return item;
        }
    }

    public long getLastCollectionNanos() {
        return lastCollectionNanos;
    }

    /**
     * Looked up per volume root. NoPreAssignment is the cache's marker for none and is returned as
     * null.
     */
    public PreAssignment getAssignmentInfo(RegularFile item, boolean searchForAssetManager) {
        Folder asl = item.getVolume().getRoot();

        PreAssignment preAssignment = assignmentCache.get(asl);
        if (preAssignment instanceof NoPreAssignment) {
            return null;
        }
        return preAssignment;
    }

    /**
     * Searches from containingFolder towards the root. With cacheOnly, a PreAssignmentInfo cached
     * on a folder ends the search: its root path, relative to the volume root, is followed even
     * when that root no longer has a pre-assignment. A hit links every folder between the item's
     * parent and the assignment folder.
     */
    private PreAssignment resolveAssignment(RegularFile itemToAssign, Folder containingFolder, boolean cacheOnly) {
        if (containingFolder == null) {
            return null;
        }

        if (cacheOnly) {
            PreAssignmentInfo preAssignmentInfo = getCachedMetadata(containingFolder, PreAssignmentInfo.class);
            if (preAssignmentInfo != null) {
                String assignmentRootPath = preAssignmentInfo.getRootPath();
                if (assignmentRootPath != null) {
                    Folder assignmentRootFolder = containingFolder.getVolume().getRoot().folder(assignmentRootPath);
                    PreAssignment cachedPreAssignment = mediaSession.findPreAssignment(assignmentRootFolder);
                    if (cachedPreAssignment != null) {
                        linkAssignment(containingFolder, itemToAssign.getParent(), preAssignmentInfo);
                        return cachedPreAssignment;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }

        PreAssignment assignedContainer = mediaSession.findPreAssignment(containingFolder);
        if (assignedContainer != null) {
            linkAssignment(containingFolder, itemToAssign.getParent(),
                    new PreAssignmentInfo(containingFolder.getPath().toString()));
            return assignedContainer;
        }
        // if not here found, go further up
        return resolveAssignment(itemToAssign, containingFolder.getParent(), cacheOnly);
    }

    /**
     * Writes the assignment root onto subfolder and each parent up to, but not including,
     * containingFolder. subfolder must lie under containingFolder, since the walk stops only on
     * equality.
     */
    private void linkAssignment(Folder containingFolder, Folder subfolder, PreAssignmentInfo assignmentRootPath) {
        if (!containingFolder.equals(subfolder)) {
            cacheMetadata(subfolder, PreAssignmentInfo.class, assignmentRootPath);
            linkAssignment(containingFolder, subfolder.getParent(), assignmentRootPath);
        }
    }

    /**
     * Null means no LUT. An empty filename selects the default spec for the type. Automatic LUTs
     * are looked up only when automatic LUT thumbnails are enabled in the preferences, and
     * embedded specs are not applied.
     */
    private Lut selectLut(LutType type, DescriptiveMetadata input, RegularFile item,
                          boolean enableLutThumbnails) {
        if (startupLauncher == null) {
            return null;
        }
        String lutFilename = null;
        if (input != null) {
            lutFilename = LutType.CAMERA_LUTS.equals(type) ? input.getCameraLut() : input.getCreativeLut();
        }

        LutSpec spec;
        if (Strings.isNullOrEmpty(lutFilename)) {
            spec = (type == LutType.CAMERA_LUTS) ? LutSpec.cameraDefault() : LutSpec.creativeDefault();
        } else {
            spec = LutSpec.parse(lutFilename);
        }
        if (spec.isNone()) {
            return null;
        }
        if (spec.isEmbedded()) {
            log.warn("Embedded LUTs not yet supported");
            return null;
        }
        if (spec.isMatched()) {
            return (Lut) startupLauncher.findMatchedLut(type, item).orElse(null);
        }
        if (spec.isAutomatic()) {
            if (!enableLutThumbnails) {
                return null;
            }
            return (Lut) startupLauncher.findAutomaticLut(type, item).orElse(null);
        }
        return (Lut) startupLauncher.findLut(type, lutFilename).orElse(null);
    }

    /**
     * A folder counts as an ARI sequence when it holds at least one visible .ari or .arx file.
     * Other folders give null, and any other kind of resource throws.
     */
    final MediaFormat getFormat(Adaptable item) {
        if (item instanceof MediaInput) {
            return ((MediaInput) item).getFormat();
        } else if (item instanceof Folder) {
            if (((Folder) item).list(given0 -> {
                RegularFile candidate = (RegularFile) given0;
                return !Objects.requireNonNull(candidate).isHidden()
                        && (candidate.getName().endsWith(".ari") || candidate.getName().endsWith(".arx"));
            }).first().isPresent()) {
                return MediaFormat.ARI_SEQUENCE;
            }
            return null;
        }
        throw new IllegalArgumentException("Adaptable of type " + item.getClass() + " not supported");
    }

}
