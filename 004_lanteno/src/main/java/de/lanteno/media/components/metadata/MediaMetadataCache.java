/*
 * Keeps an on-disk cache of technical metadata, thumbnails, keyframes, scene changes and folder
 * container detection results, and answers metadata requests by dispatching to a list of
 * registered providers. Each item maps, through the mount registry, to a cache folder under
 * cacheRoot, and entry names embed a key of last-modified time, zone offset and, for files, size,
 * so a changed file misses its old entries and removeStaleEntries prunes the superseded ones. Most
 * cache reads run under the shared side of one read-write lock and writes, deletes, copies and
 * moves under its exclusive side, each with a 60-second timeout. Thumbnails and keyframes come
 * from frame pipelines, are stored as JPEG and reused, with small thumbnails scaled down from a
 * larger or master thumbnail when one exists. The event bus drives cache clearing when items
 * change or disappear and, on dispose, a shutdown flag that stops new extractions while the
 * handler waits for running ones.
 */
package de.lanteno.media.components.metadata;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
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
import com.google.common.io.ByteStreams;
import de.lanteno.base.Disposables;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.content.Adaptable;
import de.lanteno.content.ContentType2;
import de.lanteno.content.CopyOption;
import de.lanteno.content.CopyOptions;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.IoSource;
import de.lanteno.content.Listing;
import de.lanteno.content.MediaType;
import de.lanteno.content.MoveOption;
import de.lanteno.content.RegularFile;
import de.lanteno.content.VisitResult;
import de.lanteno.content.Visitors;
import de.lanteno.content.WriteOption;
import de.lanteno.core.feature.AppStore;
import de.lanteno.datastore.AppStorage;
import de.lanteno.ffmpeg.metadata.MetadataProvider;
import de.lanteno.file.FileUtils;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ImageUtils;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.components.FrameExtractorBuilder;
import de.lanteno.media.components.VideoFramePipeline;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.format.DetectionResult;
import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.ShotInfo;
import de.lanteno.media.components.i.version.MediaXmlConverter;
import de.lanteno.media.components.metadataxml.MetadataXmlCodec;
import de.lanteno.media.av.stream.Channel2;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.components.i.version.OutdatedVersionException;
import de.lanteno.media.components.index.CodecSupport;
import de.lanteno.media.components.index.MountPath;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.index.ResourceEvent;
import de.lanteno.media.components.index.ResourceEventType;
import de.lanteno.media.components.info.metadata.AvFoundationMetadataProvider;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.metadata2.PlayableMetadata;
import de.lanteno.events.DisposeEvent;
import de.lanteno.support.events.EventBus;
import de.lanteno.volume.cache.CachingMetaDataProvider;
import de.lanteno.volume.cache.MetaDataCache;
import de.lanteno.volume.cache.MetaDataProvider;
import de.lanteno.volume.cache.VolumeException;

import java.util.Arrays;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.awt.image.BufferedImage;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import com.google.common.io.Closeables;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.ffmpeg.pipeline.FFScaler;
import de.lanteno.media.av.FrameRate;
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

import lombok.SneakyThrows;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class MediaMetadataCache implements MetaDataCache, MetaDataProvider {

    /**
     * Side lengths of the master thumbnail. When a BOXFIT_KEEP_ASPECT_RATIO request is smaller
     * than this box on either side and no larger thumbnail is cached, extractThumbnail first
     * extracts and caches a frame at this size and scales the requested one from it, so later
     * small requests can be served by scaling instead of decoding the media again.
     */
    public static final int MASTER_WIDTH = 512;

    /**
     * Paired with MASTER_WIDTH; the master is used for scaling only if the extracted frame reaches
     * one of the two sides.
     */
    public static final int MASTER_HEIGHT = 512;

    /**
     * Age an error entry must exceed before getCachedError reports it: an entry whose file was
     * written less than an hour ago is answered with null, one written earlier is returned as a
     * VolumeException.
     */
    private static final long ONE_HOUR_MILLIS = 60 * 60 * 1000;
    /**
     * Upper bound for both readLocked and writeLocked; after waiting this long for the lock they
     * throw IOException instead of blocking further.
     */
    private static final int LOCK_TIMEOUT_SECONDS = 60;

    private static final int CACHE_LIMIT = 50000;
    /**
     * Name of the folder created below the cache storage root when no usable shared directory is
     * configured.
     */
    static final String META_DATA_CACHE_FOLDER = "metaDataCache";
    /**
     * Ending of every cached thumbnail and keyframe image; findLargerThumbnailEntry also uses it
     * to pick thumbnail files out of a folder listing.
     */
    static final String JPG_SUFFIX = ".jpg";
    static final String THUMBS_FOLDER = "thumbs";
    /**
     * Metadata entries are named type name, dash, cache key, then this suffix, for example
     * AVContainer-1000-3600000-42.metadata.xml for a file last modified at millisecond 1000 in a
     * zone offset of 3600000 with a size of 42 bytes.
     */
    static final String METADATA_XML_SUFFIX = ".metadata.xml";
    /**
     * Error entries reuse the metadata naming with this suffix instead, so a failure and a success
     * for the same type and key sit side by side and differ only in the ending.
     */
    static final String METADATA_ERROR_SUFFIX = ".metadata.error";
    /**
     * Any XML entry whose name contains this text survives removeStaleEntries, even when its
     * prefix and suffix match those being pruned.
     */
    static final String COMPOSITE_CONTAINER = "composite-container";
    static final String JPEG_SUFFIX = ".jpg";
    static final String KEYFRAMES_FOLDER = "keyframes";
    /**
     * Boolean setting read on every thumbnail extraction; when false, an automatic LUT choice
     * yields no LUT in selectLut.
     */
    public static final String AUTOMATIC_LUT_THUMBNAILS_KEY = "automaticLutThumbnails";
    /**
     * Joins width, height and scale mode in thumbnail names, e.g. 320_180_bar.jpg;
     * findLargerThumbnailEntry splits names on it and reads the first two parts as width and
     * height, so that order must not change.
     */
    private static final String SEPARATOR = "_";
    /**
     * Setting naming a directory to hold the cache instead of the default;
     * resolveSharedCacheFolder accepts it only if it is an existing, readable and writable
     * directory.
     */
    public static final String SHARED_CACHE_DIRECTORY_KEY = "sharedCacheDirectory";
    /**
     * Single lock for the whole disk cache. It is reentrant, so nested calls take it again without
     * blocking: getCachedError calls isMetadataCached under the read side, and putCachedMetaData
     * calls removeCachedError under the write side. A thread holding only the read side cannot
     * acquire the write side.
     */
    private ReadWriteLock cacheLock = new ReentrantReadWriteLock();
    /**
     * Converts the cached technical metadata types to and from XML elements; one instance serves
     * every read and write in this class.
     */
    private MediaXmlConverter xmlConverter = MediaXmlConverter.create();
    /**
     * Handles the XML form of SceneChanges in both directions.
     */
    private SceneChangeInfoXml sceneChangeConverter = new SceneChangeInfoXml();

    /**
     * Answers the feature-flag checks that gate some codecs and container formats.
     */
    private final AppStore featureChecker;
    /**
     * Supplies the default cache storage root used when no shared directory applies.
     */
    private final AppStorage settingsProvider;
    /**
     * Source of settings: the shared cache directory at startup and the automatic LUT flag on each
     * thumbnail extraction.
     */
    private final CustomConfigLoader componentBuilder;
    /** read by TimeRangesCacheLoader */
    final DescriptiveMetadataStore descriptiveMetadataStore;
    private final EventBus eventBus;
    /**
     * Maps items to MountPath keys, which mediaPathOf turns into the relative path of an item's
     * cache folder.
     */
    private final MountPointRegistry mediaInfoProvider;
    /**
     * LUT lookup used by selectLut; when null, no LUT is applied to thumbnails.
     */
    private final LutManager startupLauncher;
    /**
     * Assigned once in initialize; every cache folder is resolved below it.
     */
    private Folder cacheRoot;

    /**
     * Filled in registration order; getMetaData uses the first provider that lists a type.
     */
    private List<MetaDataProvider> providers = new ArrayList<>();
    /**
     * Union of all providers' types; the LinkedHashSet drops duplicates and keeps
     * first-registration order.
     */
    private Set<Class<?>> supportedTypes = new LinkedHashSet<>();
    /**
     * Front for getMetadata, built in initialize around this instance.
     */
    private MetaDataProvider delegateStore;
    /**
     * Number of frame pipelines being built or read. Each extraction increments it before checking
     * shuttingDown and decrements it in a finally block, so the dispose handler can wait for it to
     * reach zero.
     */
    private AtomicInteger activeExtractions = new AtomicInteger();
    /**
     * Set once by the dispose handler and never reset; volatile so extraction threads see it
     * without holding a lock.
     */
    private volatile boolean shuttingDown = false;

    private Logger log = LoggerFactory.getLogger(MediaMetadataCache.class);

    /**
     * Duration of the latest detectContainers call in nanoseconds, written in its finally block
     * whatever the outcome.
     */
    private volatile long lastCollectionNanos = 0;
    /**
     * In-memory detection results per folder, filled by ContentCacheLoader on first access. An
     * EmptyContent value stands for no usable result and is evicted by detectContainers;
     * clearCache and clearFolderMetadata invalidate entries too.
     */
    private LoadingCache<Folder, DetectionResult> folderInfoCache = CacheBuilder.newBuilder()
            .build(new ContentCacheLoader(this));
    /**
     * Time ranges keyed by volume root and filled by TimeRangesCacheLoader, which reads
     * descriptiveMetadataStore; entries stay until clearCache, clearCache on that folder or a
     * PRE_ASSIGNMENTS clear invalidates them.
     */
    private LoadingCache<Folder, TimeRangeList> assignmentCache = CacheBuilder.newBuilder().build(new TimeRangesCacheLoader(this));

    /**
     * Initializes everything in the constructor, so the cache is ready and subscribed to events
     * once injection finishes; initialize uses the injected fields, so every assignment must
     * precede it.
     */
    @Inject
    public MediaMetadataCache(AppStore featureChecker, AppStorage settingsProvider, CustomConfigLoader componentBuilder,
                         DescriptiveMetadataStore descriptiveMetadataStore, EventBus eventBus, MountPointRegistry mediaInfoProvider,
                         LutManager startupLauncher) {
        this.featureChecker = featureChecker;
        this.settingsProvider = settingsProvider;
        this.componentBuilder = componentBuilder;
        this.descriptiveMetadataStore = descriptiveMetadataStore;
        this.eventBus = eventBus;
        this.mediaInfoProvider = mediaInfoProvider;
        this.startupLauncher = startupLauncher;
        initialize();
    }

    private void initialize() {
        // A missing or empty setting selects the default folder under cache storage.
        cacheRoot = resolveSharedCacheFolder(componentBuilder.getSettings().getString(SHARED_CACHE_DIRECTORY_KEY));
        // Registration order decides overlaps: a type the descriptive store lists is always served
        // by it, ahead of the three providers registered after it.
        registerProvider(descriptiveMetadataStore);
        registerProvider(new PipelineContentLoader());
        registerProvider(new MetadataProvider());
        registerProvider(new AvFoundationMetadataProvider());

        // Passes this instance in both roles it implements: as the cache holding the disk entries
        // and as the provider whose getMetaData dispatches to the registered list.
        delegateStore = new CachingMetaDataProvider(this, this);

        // Keeps the disk cache in step with the volume: for each modified or removed path, the
        // item's whole cache folder is deleted. A failure for one path is logged and the loop
        // continues with the rest.
        eventBus.subscribe(event -> {
            if (event.getType().equals(ResourceEventType.ITEMS_MODIFIED) ||
                    event.getType().equals(ResourceEventType.ITEMS_REMOVED)) {
                // Event paths are relative to the volume, so they are resolved against its root
                // before the cache folder can be located.
                Folder root = event.getProvider().getVolume().getRoot();
                for (FsPath path : event.getPaths()) {
                    try {
                        clearCache(root.resolveFile(path));
                    } catch (RuntimeException e) {
                        log.error("Error clearing cache for {}", path, e);
                    }
                }
            }
        }, ResourceEvent.class);

        // Dispose handler: raising the flag first stops extractions that have not yet passed their
        // shutdown check, then the loop spins until every running extraction has decremented the
        // counter, so their pipelines are disposed before the handler returns.
        eventBus.subscribe(d -> {
            shuttingDown = true;
            while (activeExtractions.get() > 0) {
                // wait
            }
        }, DisposeEvent.class);
    }

    /**
     * Returns the configured directory when it passes all three checks, otherwise the default
     * folder under cache storage; each rejection is logged with its reason, and a null or empty
     * name falls back without a log line.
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
                return FileUtils.toFolder(path.toFile());
            }
        }
        return settingsProvider.getCacheStorage().getRoot().resolveFolder(META_DATA_CACHE_FOLDER);
    }

    /**
     * Serves two types no provider handles: MediaFile is built from the MediaContainer and
     * Channel2 from the StreamPair, each obtained by a recursive call, turned into XML by
     * xmlConverter and parsed back by MetadataXmlCodec. Every other type goes through
     * delegateStore.
     */
    public <T> T getMetadata(Adaptable item, Class<T> typeToken) {
        log.debug("getting metadata type {} for {}", typeToken, item);
        // The library's callers ask for its own model of the same metadata, read from its XML form.
        if (typeToken == MediaFile.class) {
            return typeToken.cast(MetadataXmlCodec.create().parseMetadata(
                    xmlConverter.containerMetadataElement(getMetadata(item, MediaContainer.class)), false));
        } else if (typeToken == Channel2.class) {
            return typeToken.cast(MetadataXmlCodec.create().parsePictureContainer(
                    xmlConverter.pictureContainerElement(getMetadata(item, StreamPair.class)), false));
        }
        return delegateStore.getMetaData(item, typeToken);
    }

    /**
     * Reads only the disk cache and never extracts; returns null when there is no entry, when the
     * entry is from an outdated version, or when the lock wait is interrupted.
     */
    public <T> T getCachedMetadata(Adaptable item, Class<T> typeToken) {
        Pair<T, Long> f = getCachedMetaData(item, typeToken);
        return (f != null) ? f.first : null;
    }

    /**
     * Looks up one keyframe by size, scale mode, rotation and tick count and decodes it if
     * present; the caller owns and must release a non-null result.
     */
    private MediaBuffer getCachedKeyframe(Adaptable item, int maxWidth, int maxHeight, ScaleMode scalingStrategy,
                                         Rotation orientationMode, long ticks) {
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
     * IOException, which the metadata methods wrap in VolumeException. If interrupted while
     * waiting, the flag is restored and null is returned without running the action.
     */
    @SneakyThrows
    private <T> T readLocked(CacheReadAction<T> retriever) {
        // SneakyThrows lets the checked IOException, and any checked exception from the action,
        // leave the method without a throws clause.
        try {
            Lock rl = cacheLock.readLock();
            if (!rl.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IOException("could not acquire cache read lock after " + LOCK_TIMEOUT_SECONDS + " seconds");
            }
            try {
                return retriever.retrieve();
            } finally {
                // Released in finally so an exception from the action never leaves the lock held.
                rl.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Exclusive counterpart of readLocked with the same timeout and IOException. If interrupted
     * while waiting, the flag is restored and the callback is skipped without any signal to the
     * caller.
     */
    @SneakyThrows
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
     * Never throws: any failure while reading the format or metadata answers false. Video and
     * audio need a video stream, and R3D also needs its feature enabled.
     */
    public boolean supportsThumbnails(Adaptable item) {
        try {
            ContentType2 format = getFormat(item);
            if (format == null) {
                return false;
            }
            MediaType type = format.getMediaType();
            if (type == MediaType.IMAGE) {
                // Only these five image formats count as thumbnail sources; any other image type
                // answers false.
                return Sets.newHashSet(ContentType2.TIFF, ContentType2.BMP,
                        ContentType2.PNG, ContentType2.JPEG, ContentType2.RAW_IMAGE).contains(format);
            } else if (type == MediaType.VIDEO || type == MediaType.AUDIO) {
                if (ContentType2.UNSUPPORTED.equals(format)) {
                    return false;
                }
                // Needs the full technical metadata of the item; a failure to obtain it lands in
                // the catch below and answers false, and audio-only media answer false for lack of
                // a main video stream.
                VideoStream videoStream = getMetadata(item, MediaContainer.class).getMainVideoStream();
                if (videoStream == null) {
                    return false;
                }
                // The gated codec needs its feature flag even when its container is otherwise
                // supported.
                if (Codec2.R3D.equals(videoStream.getCodec()) && !featureChecker.isFeatureEnabled(CodecSupport.R3D_SUPPORT)) {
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

    /**
     * Matches only the exact width, height and scale mode; a larger cached size is not considered
     * here. A non-null buffer is owned by the caller.
     */
    public MediaBuffer getCachedThumbnail(Adaptable item, int maxWidth, int maxHeight, ScaleMode scalingStrategy) {
        return readLocked(() -> {
            RegularFile entry = getThumbnailEntry(item, maxWidth, maxHeight, scalingStrategy);
            if (entry.exists()) {
                if (log.isDebugEnabled()) {
                    log.debug(MarkerFactory.getMarker("thumbnails"), "cache hit for {}, {}x{} {} ",
                            item, maxWidth, maxHeight, scalingStrategy);
                }
                return readThumbnail(entry);
            }
            // Guarded because the miss message is built by string concatenation rather than
            // placeholders.
            if (log.isDebugEnabled()) {
                log.debug(MarkerFactory.getMarker("thumbnails"), "cache miss for " + item + ", "
                        + maxWidth + "x" + maxHeight + " " + scalingStrategy + " " + "checking at " + entry);
            }
            return null;
        });
    }

    public <T> boolean hasCachedMetadata(Adaptable item, Class<T> typeToken) {
        // Answers from file existence alone, so an entry from an outdated version still counts as
        // cached although getCachedMetadata returns null for it.
        return isMetadataCached(item, typeToken);
    }

    /**
     * Checks file existence only, without decoding the image.
     */
    public boolean hasCachedThumbnail(Adaptable item, int maxWidth, int maxHeight, ScaleMode scalingStrategy) {
        return readLocked(() -> {
            RegularFile entry = getThumbnailEntry(item, maxWidth, maxHeight, scalingStrategy);
            return entry.exists();
        });
    }

    /**
     * Merges the source's descriptive metadata into the target's current record and saves it,
     * copies the source's cache tree, then gives the target the source's last-modified time. Cache
     * keys combine that time, the zone offset and the size, so copying the time lets the target's
     * key match the source's when the sizes are equal, and the copied entries are found under the
     * target.
     */
    public void copyMetadata(RegularFile source, RegularFile target) {
        log.debug("Copying Metadata from {} to {}", source, target);
        DescriptiveMetaData targetMetaData = descriptiveMetadataStore.getMetaData(target, DescriptiveMetaData.class);
        targetMetaData.copyFrom(descriptiveMetadataStore.getMetaData(source, DescriptiveMetaData.class));
        descriptiveMetadataStore.saveMetadataForContext(target, targetMetaData);
        copyCache(source, target);
        copyLastModified(source, target);
    }

    /**
     * Resolves both sources to MountPath keys through the registry and delegates to the key-based
     * overload.
     */
    public void moveMetadata(IoSource source, IoSource target) {
        log.debug("moving metadata from {} to {}", source.getUri(), target.getUri());
        moveMetadata(mediaInfoProvider.systemIdOfDescriptor(source), mediaInfoProvider.systemIdOfDescriptor(target));
    }

    /**
     * Moves the cache folder, then the descriptive metadata. The target receives a copy of the
     * descriptive record built before the source entry is cleared.
     */
    public void moveMetadata(MountPath source, MountPath target) {
        log.debug("moving metadata from {} to {}", source, target);
        moveCache(source, target);
        DescriptiveMetaData d = descriptiveMetadataStore.hasMetadata(source) ? descriptiveMetadataStore.loadMetadata(source) : null;
        if (d != null) {
            log.debug("moving descriptive metadata from {} to {}", source, target);
            // The copy is made before the source entry is saved as null, so the record written for
            // the target does not depend on the object the store just cleared.
            DescriptiveMetaData source2 = new DescriptiveMetaData(d);
            descriptiveMetadataStore.saveMetadata(source, null);
            descriptiveMetadataStore.saveMetadata(target, source2);
        }
    }

    /**
     * Only an interruption turns into null; cached errors, unsupported formats and extraction
     * failures propagate to the caller.
     */
    public MediaBuffer getOrExtractThumbnail(Adaptable entry, int maxWidth, int maxHeight, ScaleMode scalingStrategy) {
        try {
            return extractThumbnail(null, entry, maxWidth, maxHeight, scalingStrategy);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Same as extractKeyFramesAndNotify without a listener; frames are only returned in the list.
     */
    public List<ExtractedFrame> extractKeyFrames(KeyFrameRequest options) {
        return extractKeyFramesAndNotify(null, options);
    }

    /**
     * Returns one frame per requested timestamp, taking cached frames from disk and extracting the
     * rest in one pipeline run. Each timestamp is converted to ticks of the main video stream's
     * frame rate, and that tick count names the cache file. Delivery interleaves cached and
     * extracted frames and relies on ascending timestamps. For 1s, 2s and 3s with only 2s
     * uncached: 1s is sent from cache, the first loop stops at 3s, the pipeline yields 2s and
     * sends it, and 3s follows in the trailing loop.
     */
    public List<ExtractedFrame> extractKeyFramesAndNotify(CancellableCallback<ExtractedFrame> listener, KeyFrameRequest options) {
        RegularFile entry = options.getItem();
        // Null or empty timestamp lists and a null item fail before any lookup, and a non-video
        // format fails the check below.
        checkNotNull(options.getTimestamps());
        checkArgument(options.getTimestamps().size() > 0, "empty timecodes list");
        checkNotNull(entry, "Item cannot be null");
        ContentType2 format = getFormat(entry);
        checkArgument(format.isVideo(), "non-video content");
        List<TimeValue> codes = options.getTimestamps();
        List<TimeValue> uncachedCodes = newArrayList();
        List<TimeValue> cachedCodes = newArrayList();
        MediaContainer techMeta = getMetadata(entry, MediaContainer.class);
        // This frame rate is the tick base for every cache lookup and write in this call, so
        // cached keyframes are shared only between requests that convert to the same ticks.
        FrameRate timebase = techMeta.getMainVideoStream().getFrameRate();
        log.debug("extracting frames {} using timebase {}", codes, timebase);
        for (TimeValue code : codes) {
            long ticks = code.convertTo(timebase).ticks;
            // The first pass only probes: the decoded frame is released at once and read again
            // when it is published, so each cached frame is decoded twice.
            MediaBuffer cachedKeyframe = getCachedKeyframe(entry, options.getWidth(), options.getHeight(),
                    options.getScalingStrategy(), options.getRotationPolicy(), ticks);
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
        List<ExtractedFrame> keyframes = Lists.newArrayList();
        // Cached timestamps not yet delivered; entries are removed as they are published so none
        // is sent twice.
        List<TimeValue> remainingCachedCodes = new LinkedList<>(cachedCodes);
        for (TimeValue code : cachedCodes) {
            log.debug("checking timecode {}", code);
            // Publishes only cached frames that come before the first uncached timestamp; the rest
            // wait until the pipeline passes them. Without extraction every cached frame is
            // published here.
            if (extractionRequired && code.isGreaterThan(uncachedCodes.get(0))) {
                log.debug("stopping after {}", code);
                break;
            }
            long ticks = code.convertTo(timebase).ticks;
            MediaBuffer cachedKeyframe = getCachedKeyframe(entry, options.getWidth(), options.getHeight(),
                    options.getScalingStrategy(), options.getRotationPolicy(), ticks);
            log.debug("getting cached key frame for {} at {}, ticks {}", entry, code, ticks);
            ExtractedFrame keyframe = new ExtractedFrame(cachedKeyframe, code);
            if (listener != null) {
                notifyListener(listener, new CallbackResult<>(entry, keyframe, ResultStatus.COMPLETE, null));
            }
            keyframes.add(keyframe);
            remainingCachedCodes.remove(code);
        }
        if (extractionRequired) {
            FrameExtractorBuilder pipeline = VideoFramePipeline.builderFor(entry);
            // Counted before the shutdown check, so the dispose handler either sees this
            // extraction in the counter or this thread sees the flag; the finally block below
            // undoes the increment on every path.
            activeExtractions.incrementAndGet();
            try {
                if (shuttingDown) {
                    log.debug("In shutdown, stopped building keyframe extractor for item {}", LogFormatter.describe(entry));
                    // During shutdown the call returns null, not the cached frames already
                    // collected.
                    return null;
                }
                // The pipeline is fed only the uncached timestamps; exactness, interpolation and
                // both LUTs come from the request, the camera LUT as pre-filter and the creative
                // LUT as post-filter.
                VideoFramePipeline p = pipeline.setFormat(PixelFormat.BGRA)
                        .setSize(options.getWidth(), options.getHeight())
                        .setScaleMode(options.getScalingStrategy())
                        .setOrientationMode(options.getRotationPolicy())
                        .setTimestampSource(uncachedCodes)
                        .setAccurate(options.isExactTimestamps())
                        .setInterpolation(options.getInterpolation())
                        .setPreFilter(options.getCameraLut())
                        .setPostFilter(options.getCreativeLut())
                        .build();
                try {
                    // Each yielded buffer carries its own presentation time, which is used instead
                    // of the requested timestamp for caching and publishing.
                    for (MediaBuffer profiler : p) {
                        log.debug("Extracted keyframe {}", profiler);
                        TimeValue code = profiler.getPts();
                        long ticks = code.convertTo(timebase).ticks;
                        // Keyframe file names hold size, mode, rotation and ticks but nothing
                        // about LUTs, so frames passed through a LUT are not cached; storing them
                        // would serve those frames to later requests without LUTs.
                        if (options.getCameraLut() == null && options.getCreativeLut() == null) {
                            cacheKeyframe(entry, options.getWidth(), options.getHeight(), options.getScalingStrategy(),
                                    options.getRotationPolicy(), ticks, profiler);
                        }
                        // Iterates over a copy because matching codes are removed from
                        // remainingCachedCodes inside the loop.
                        List<TimeValue> immutableRemainingCodes = new ArrayList<>(remainingCachedCodes);
                        for (TimeValue remainingCode : immutableRemainingCodes) {
                            // Stops at the first cached timestamp after the current frame; earlier
                            // ones are published first so the output stays in time order.
                            if (remainingCode.isGreaterThan(code)) {
                                break;
                            } else {
                                long remainingCachedTicks = remainingCode.convertTo(timebase).ticks;
                                MediaBuffer cachedKeyframe = getCachedKeyframe(entry, options.getWidth(),
                                        options.getHeight(), options.getScalingStrategy(),
                                        options.getRotationPolicy(), remainingCachedTicks);
                                log.debug("publishing cached key frame for {} at {}, ticks {}", entry,
                                        remainingCode, remainingCachedTicks);
                                // The entry was present in the first pass; if it has since been
                                // deleted, for example by a concurrent clear, this fails the whole
                                // extraction.
                                checkState(cachedKeyframe != null, "cached keyframe not there anyomore");
                                ExtractedFrame remainingKeyframe = new ExtractedFrame(cachedKeyframe, remainingCode);
                                if (listener != null) {
                                    notifyListener(listener,
                                            new CallbackResult<>(entry, remainingKeyframe, ResultStatus.COMPLETE, null));
                                }
                                keyframes.add(remainingKeyframe);
                                remainingCachedCodes.remove(remainingCode);
                            }
                        }
                        ExtractedFrame keyframe = new ExtractedFrame(profiler, code);
                        log.debug("publishing extracted key frame for {} at {}, ticks {}", entry, code, ticks);
                        // notifyListener ignores a null listener, so no check is needed here,
                        // unlike the calls for cached frames.
                        notifyListener(listener, new CallbackResult<>(entry, keyframe, ResultStatus.COMPLETE, null));
                        keyframes.add(keyframe);
                        // Cancellation and shutdown are checked after each extracted frame, and
                        // the frames gathered so far are returned; the finally blocks still
                        // dispose the pipeline and decrement the counter.
                        if (shuttingDown || (listener != null && listener.isCancelled())) {
                            log.debug("keyframe extraction cancelled after {} keyframes", keyframes.size());
                            return keyframes;
                        }
                    }
                    // Publishes the cached timestamps later than the last extracted frame; a copy
                    // is iterated because entries are removed while looping.
                    for (TimeValue remainingCode : new ArrayList<>(remainingCachedCodes)) {
                        long remainingCachedTicks = remainingCode.convertTo(timebase).ticks;
                        MediaBuffer cachedKeyframe = getCachedKeyframe(entry, options.getWidth(), options.getHeight(),
                                options.getScalingStrategy(), options.getRotationPolicy(), remainingCachedTicks);
                        log.debug("publishing cached key frame for {} at {}, ticks {}", entry, remainingCode,
                                remainingCachedTicks);
                        ExtractedFrame remainingKeyframe = new ExtractedFrame(cachedKeyframe, remainingCode);
                        if (listener != null) {
                            notifyListener(listener,
                                    new CallbackResult<>(entry, remainingKeyframe, ResultStatus.COMPLETE, null));
                        }
                        keyframes.add(remainingKeyframe);
                        remainingCachedCodes.remove(remainingCode);
                    }

                } finally {
                    // Disposes the pipeline on normal end, early return and error alike, before
                    // the counter is decremented.
                    Disposables.disposeQuietly(p);
                }
            } catch (Exception e) {
                log.error("Error extracting keyframes", e);
                // Rethrown after logging; the finally block still decrements the extraction
                // counter.
                throw e;
            } finally {
                activeExtractions.decrementAndGet();
            }

        }
        return keyframes;
    }

    /**
     * Uses the default scene configuration.
     */
    public SceneChanges detectSceneChanges(CancellableCallback<SceneChange> listener, RegularFile item, boolean useCache) {
        return detectSceneChanges(listener, item, SceneConfig.DEFAULT, useCache);
    }

    public SceneChanges detectSceneChanges(CancellableCallback<SceneChange> listener, RegularFile item,
                                           SceneConfig mode, boolean useCache) {
        checkNotNull(item);
        checkArgument(getFormat(item).isVideo(), "non-video content");
        // With useCache false the cached result is not consulted, but the new result still
        // replaces it.
        if (useCache) {
            SceneChanges cachedChanges = getCachedMetadata(item, SceneChanges.class);
            if (cachedChanges != null) {
                return cachedChanges;
            }
        }
        // Detection runs fully before anything is cached, so a failure leaves the previous entry
        // untouched.
        List<SceneChange> changes = SceneChangeDetector.detectSceneChanges(listener, item, mode);
        SceneChanges sceneChanges = new SceneChanges(changes);
        putCachedMetaData(item, SceneChanges.class, sceneChanges);
        return sceneChanges;
    }

    /**
     * Quality 0 keeps the encoder's default compression.
     */
    public void writeImage(MediaBuffer sourceProfiler, ContainerFormat imageformat, IoSource targetMedia) throws IOException {
        writeScaledImage(sourceProfiler, imageformat, 0, targetMedia);
    }

    /**
     * Encodes the BGRA image as it stands and replaces the target atomically. Only JPEG (MJPEG) and
     * PNG are accepted. A quality above 0 (1-100) sets the JPEG quality; 0 or less keeps the
     * encoder default.
     */
    public void writeScaledImage(MediaBuffer sourceProfiler, ContainerFormat imageformat, float quality, IoSource target)
            throws IOException {
        // ImageIO writers are looked up by short format name, so both JPEG container formats map
        // to jpg.
        String type;
        if (ContainerFormat.MJPEG.equals(imageformat) || ContainerFormat.JPEG.equals(imageformat)) {
            type = "jpg";
        } else if (ContainerFormat.PNG.equals(imageformat)) {
            type = "png";
        } else {
            throw new IllegalArgumentException("Container format " + imageformat + " not supported in writeImage");
        }
        // Takes the first registered writer for the format; its default parameters are used unless
        // an explicit JPEG quality is given.
        ImageWriter writer = ImageIO.getImageWritersByFormatName(type).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (quality > 0 && type.equals("jpg")) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality is on a 0 to 100 scale and clamped at the top: 85 becomes 0.85, and 150
            // becomes 1.0.
            param.setCompressionQuality(Math.min(quality, 100f) / 100f);
        }
        // Opened with the MKDIRS, OVERWRITE and ATOMIC options; both streams close in reverse
        // order before the finally block disposes the writer.
        try (OutputStream out = target.openOutputStream(WriteOption.MKDIRS, WriteOption.OVERWRITE, WriteOption.ATOMIC);
                ImageOutputStream imageOut = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(imageOut);
            writer.write(null, new IIOImage(toBufferedImage(sourceProfiler), null, null), param);
        } finally {
            writer.dispose();
        }
    }

    /**
     * Copies plane 0 of a BGRA buffer into an RGB image, dropping alpha. The row stride is the
     * remaining byte count divided by the height, so padded rows are allowed: a 1920x1080 frame
     * with 7744-byte rows gives stride 7744, and pixel (2, 1) starts at position + 7744 + 8. The
     * duplicate and the absolute get calls leave the source buffer's position untouched.
     */
    private static BufferedImage toBufferedImage(MediaBuffer image) {
        Resolution size = image.getMetadata(FrameParameters.class).getFrameSize();
        ByteBuffer data = image.getBuffer(0).duplicate();
        int stride = data.remaining() / size.getHeight();
        BufferedImage bitmap = new BufferedImage(size.getWidth(), size.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size.getHeight(); y++) {
            for (int x = 0; x < size.getWidth(); x++) {
                int p = data.position() + y * stride + x * 4;
                // Bytes sit in blue, green, red order, so offset 2 becomes the red bits and offset
                // 0 the blue; masking with 0xff stops sign extension of bytes above 127.
                bitmap.setRGB(x, y, (data.get(p + 2) & 0xff) << 16 | (data.get(p + 1) & 0xff) << 8 | data.get(p) & 0xff);
            }
        }
        return bitmap;
    }

    /**
     * Deletes everything under cacheRoot while keeping the root folder, and drops both in-memory
     * caches in the same locked step so no folder result outlives its files.
     */
    public void clearCache() {
        writeLocked(() -> {
            cacheRoot.accept(Visitors.createNonRootDeletingVisitor());
            folderInfoCache.invalidateAll();
            assignmentCache.invalidateAll();
            log.debug("Successfully cleared cache. All items deleted.");
        });
    }

    /**
     * The mount path is resolved before taking the lock, so the registry lookup does not run while
     * other cache users wait.
     */
    public void clearCache(Adaptable item) {
        FsPath cacheFolder = mediaPathOf(item);

        writeLocked(() -> {
            Folder cacheFolderContainer = cacheRoot.resolveFolderPath(cacheFolder);
            if (cacheFolderContainer.exists()) {
                log.debug("clearing cache folder {}", cacheFolderContainer);
                cacheFolderContainer.accept(Visitors.createDeletingVisitor());
            }
            // Only folders are keys of the in-memory caches, so only they need invalidation.
            if (item instanceof Folder) {
                this.folderInfoCache.invalidate(item);
                this.assignmentCache.invalidate(item);
            }
        });
    }

    /**
     * Deletes the selected kinds of cached data for a file without locking; clearItemCaches calls
     * it under the write lock. Kinds that apply only to folders are ignored here.
     */
    void clearMetadataKinds(RegularFile item, ExtractionKind... cacheKinds) {
        if (Arrays.stream(cacheKinds).anyMatch(kind -> kind == ExtractionKind.TECHNICAL_METADATA)) {
            // Images keep technical metadata as StreamPair and everything else as
            // MediaContainer, matching getCachedThumbnailError.
            Class<?> typeToken = getFormat(item).getMediaType() == MediaType.IMAGE ? StreamPair.class : MediaContainer.class;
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
        // Only the XML entry is deleted here; an error entry for this type, if any, stays.
        if (Arrays.stream(cacheKinds).anyMatch(kind -> kind == ExtractionKind.AVFOUNDATION_METADATA)) {
            RegularFile avfoundationEntry = getMetadataEntry(item, PlayableMetadata.class);
            log.debug("Clearing avfoundation metadata of {}", item);
            if (avfoundationEntry.exists()) {
                avfoundationEntry.delete();
            }
        }
        // Deletes the whole thumbnail folder for the current cache key, covering every size and
        // mode at once.
        if (Arrays.stream(cacheKinds).anyMatch(kind -> kind == ExtractionKind.THUMBNAILS)) {
            Folder cacheFolder = getThumbnailFolder(item);
            log.debug("Clearing thumbnails of {}", item);
            cacheFolder.accept(Visitors.createDeletingVisitor());
        }
        if (Arrays.stream(cacheKinds).anyMatch(kind -> kind == ExtractionKind.KEYFRAMES)) {
            Folder cacheFolder = getKeyframeFolder(item);
            log.debug("Clearing keyframes of {}", item);
            cacheFolder.accept(Visitors.createDeletingVisitor());
        }
        if (Arrays.stream(cacheKinds).anyMatch(kind -> kind == ExtractionKind.SCENE_CHANGES)) {
            RegularFile scm = getMetadataEntry(item, SceneChanges.class);
            log.debug("Clearing scene changes for {}", item);
            if (scm.exists()) {
                scm.delete();
            }
        }
    }

    /**
     * Folder counterpart of clearMetadataKinds, also without its own lock. Container info is
     * removed from disk and memory, while pre-assignments are only dropped from the in-memory
     * cache.
     */
    public void clearFolderMetadata(Folder folder, ExtractionKind... cacheKinds) {
        if (Arrays.stream(cacheKinds).anyMatch(kind -> kind == ExtractionKind.FOLDER_MEDIA_CONTAINER_INFO)) {
            RegularFile fmc = getMetadataEntry(folder, DetectionResult.class);
            log.debug("Clearing folder media container info of {}", folder);
            if (fmc.exists()) {
                fmc.delete();
            }
            this.folderInfoCache.invalidate(folder);
        }
        if (Arrays.stream(cacheKinds).anyMatch(kind -> kind == ExtractionKind.PRE_ASSIGNMENTS)) {
            this.assignmentCache.invalidate(folder);
            log.debug("Clearing pre-assignments cache of {}", folder);
        }
    }

    /**
     * Dispatches by item kind under one write lock: files clear their own entries, folders either
     * just their own data or, with withSubfolders, every item reached by walking the folder with
     * FolderInvalidation. Other Adaptable kinds are left untouched.
     */
    public void clearItemCaches(Adaptable item, boolean withSubfolders, Supplier<VisitResult> availableItemsSupplier,
                               ExtractionKind... cacheKinds) {

        writeLocked(() -> {
            if (item instanceof RegularFile) {
                clearMetadataKinds((RegularFile) item, cacheKinds);
            } else if (item instanceof Folder) {
                Folder locator = (Folder) item;
                if (withSubfolders) {
                    invalidateFolder(locator, availableItemsSupplier, cacheKinds);
                } else {
                    clearFolderMetadata(locator, cacheKinds);
                }
            }
        });
    }

    /**
     * Clears one item only, never descending into subfolders, so no item supplier is needed.
     */
    public void clearCache(Adaptable item, ExtractionKind... cacheKinds) {
        this.clearItemCaches(item, false, null, cacheKinds);
    }

    private void invalidateFolder(Folder locator, Supplier<VisitResult> itemsSupplier, ExtractionKind... cacheKinds) {
        locator.accept(new FolderInvalidation(this, cacheKinds, itemsSupplier));
    }

    /**
     * Copies the source item's cache folder into the target's, creating the target folder if
     * needed and replacing entries of the same name; a missing source folder is only logged.
     */
    public void copyCache(Adaptable source, Adaptable target) {
        Folder sourceCacheFolder = cacheRoot.resolveFolderPath(mediaPathOf(source));

        writeLocked(() -> {
            if (!sourceCacheFolder.exists()) {
                log.debug("cache folder {} for {} does not exist", sourceCacheFolder, source);
                return;
            }
            Folder targetCacheFolder = cacheRoot.resolveFolderPath(mediaPathOf(target));
            if (!targetCacheFolder.exists()) {
                targetCacheFolder.create();
            }
            log.debug("copying cache from " + source + "(" + sourceCacheFolder + ") to " + target + "("
                    + targetCacheFolder + ")");
            sourceCacheFolder.accept(Visitors.copyTree(targetCacheFolder,
                    CopyOptions.builder().with(CopyOption.REPLACE_EXISTING)));

        });
    }

    public void moveItemCache(Adaptable source, Adaptable target) {
        moveCache(mountPathOf(source), mountPathOf(target));
    }

    /**
     * A missing source folder leaves the target's cache as it is; only an existing source replaces
     * it.
     */
    public void moveCache(MountPath sourceKey, MountPath targetKey) {
        Folder sourceCache = cacheRoot.resolveFolderPath(mediaPathOf(sourceKey));
        writeLocked(() -> {
            if (!sourceCache.exists()) {
                log.debug("cache folder {} for {} does not exist", sourceCache, sourceKey);
                return;
            } else {
                Folder targetCache = cacheRoot.resolveFolderPath(mediaPathOf(targetKey));
                log.debug("moving cache from " + sourceKey + "(" + sourceCache + ") to " + targetKey + "("
                        + targetCache + ")");
                // The target folder is deleted and created again before the move, so nothing of the
                // target's previous cache survives it.
                targetCache.accept(Visitors.createDeletingVisitor());
                targetCache.create();
                sourceCache.moveTo(targetCache, MoveOption.REPLACE_EXISTING);
            }
        });
    }

    public MetaDataProvider getMetaDataProvider() {
        return delegateStore;
    }

    /**
     * Returns a copy, so callers cannot change the dispatch types.
     */
    @Override
    public List<Class<?>> getSupportedTypes() {
        return new ArrayList<>(supportedTypes);
    }

    /**
     * Dispatches to the first registered provider that lists the type. Registration order in
     * initialize settles overlaps, with the descriptive store first. An unlisted type throws
     * IllegalArgumentException.
     */
    @Override
    public <T> T getMetaData(Adaptable item, Class<T> type) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        try {

            MetaDataProvider provider = providers.stream()
                    .filter(provider1 -> provider1.getSupportedTypes().contains(type)).findFirst().orElse(null);
            if (provider == null) {
                throw new IllegalArgumentException("Metadata of type " + type + " not supported");
            }
            return provider.getMetaData(item, type);
        } finally {
            // Timing is logged in finally, so failed extractions are measured too.
            log.trace("Extracting metadata of type {} for {} took {}", type, item, stopwatch);
        }
    }

    /**
     * Existence check only; the entry's content and version are not read.
     */
    private boolean isMetadataCached(Adaptable item, Class type) {
        return readLocked(() -> {
            RegularFile cacheEntry = getMetadataEntry(item, type);
            return cacheEntry.exists();
        });
    }

    @Override
    public <T> Pair<T, Long> getCachedMetaData(Adaptable item, Class<T> type) {
        try {
            // A missing entry yields null before any parsing. Hits return the parsed value with
            // the entry file's last-modified time in milliseconds.
            return readLocked(() -> {
                RegularFile cacheEntry = getMetadataEntry(item, type);
                if (!cacheEntry.exists()) {
                    return null;
                }
                Element xml = readXml(cacheEntry);
                try {
                    T metaData;
                    // isAssignableFrom lets subtypes of these classes share their parser. Only
                    // these five families can be read back; any other type ends in
                    // IllegalStateException.
                    if (MediaContainer.class.isAssignableFrom(type)) {
                        metaData = type.cast(xmlConverter.parseContainerMetadata(xml, true));
                    } else if (StreamPair.class.isAssignableFrom(type)) {
                        metaData = type.cast(xmlConverter.parsePictureContainer(xml, true));
                    } else if (SceneChanges.class.isAssignableFrom(type)) {
                        metaData = type.cast(sceneChangeConverter.parseUri(xml));
                    } else if (DetectionResult.class.isAssignableFrom(type)) {
                        // Folder detection results need the folder to rebuild their handlers, so
                        // this type is only valid for Folder items; any other item fails the cast.
                        Folder folder = (Folder) item;
                        metaData = type.cast(xmlConverter.parseFolderMediaContainerInfo(xml, folder));
                    } else if (PlayableMetadata.class.isAssignableFrom(type)) {
                        metaData = type.cast(xmlConverter.parseAvFoundationMetadata(xml));
                    } else {
                        throw new IllegalStateException("don't know how to deal with cached metadata of type " + type
                                + " in " + cacheEntry.getPath());
                    }
                    return Pair.of(metaData, cacheEntry.getLastModified().getTime());
                } catch (Exception e) {
                    // The converter throws OutdatedVersionException undeclared.
                    if (!(e instanceof OutdatedVersionException)) {
                        throw e;
                    }
                    log.debug("ignoring outdated cached metadata of version "
                            + ((OutdatedVersionException) e).getFound());
                    // An outdated entry counts as a miss; the file itself is left in place.
                    return null;
                }
            });
        } catch (Exception e1) {
            // Unchecked exceptions pass through as they are; checked ones, such as the IOException
            // from a lock timeout or an unparsable XML file, become IllegalStateException.
            Throwables.throwIfUnchecked(e1);
            throw new IllegalStateException("Error retrieving cached metadata of type " + type + " for " + item, e1);
        }
    }

    @Override
    public <T> void putCachedMetaData(Adaptable item, Class<T> token, T metadata) {

        try {
            writeLocked(() -> {
                Element xml = null;
                if (MediaContainer.class.isAssignableFrom(metadata.getClass())) {
                    xml = xmlConverter.containerMetadataElement((MediaContainer) metadata);
                } else if (StreamPair.class.isAssignableFrom(metadata.getClass())) {
                    xml = xmlConverter.pictureContainerElement((StreamPair) metadata);
                } else if (SceneChanges.class.isAssignableFrom(metadata.getClass())) {
                    xml = sceneChangeConverter.fourccElement((SceneChanges) metadata);
                } else if (DetectionResult.class.isAssignableFrom(metadata.getClass())) {
                    xml = xmlConverter.folderMediaContainerInfoElement((DetectionResult) metadata);
                } else if (PlayableMetadata.class.isAssignableFrom(metadata.getClass())) {
                    xml = xmlConverter.avFoundationMetadataElement((PlayableMetadata) metadata);
                }
                try {
                    if (xml != null) {
                        Adaptable object = item;
                        RegularFile cacheEntry = getMetadataEntry(object, token);
                        if (log.isDebugEnabled()) {
                            log.debug("Caching metadata for {} of type {} at {}", object, token,
                                    cacheEntry);
                        }
                        writeXml(xml, cacheEntry);
                        // Removes entries of the same type left under an older cache key, e.g.
                        // AVContainer-1000-3600000-42.metadata.xml once
                        // AVContainer-2000-3600000-50.metadata.xml is written after the file
                        // changed.
                        removeStaleEntries(metadataTypeName(token), metadataFileSuffix(item), cacheEntry);
                    }
                } catch (Exception e) {
                    Throwables.throwIfUnchecked(e);
                    throw new IllegalStateException("Error caching metadata of type " + token + " for " + item, e);
                }
                // A successful write clears any recorded failure for the type, so getCachedError
                // no longer reports it.
                removeCachedError(item, token);
            });
        } catch (Exception e1) {
            Throwables.throwIfUnchecked(e1);
            throw new IllegalStateException("Error caching metadata of type " + token + " for " + item, e1);
        }
    }

    @Override
    public <T> void removeCachedMetaData(Adaptable item, Class<T> token) throws VolumeException {
        try {
            writeLocked(() -> {
                RegularFile cacheEntry = getMetadataEntry(item, token);
                if (cacheEntry.exists()) {
                    cacheEntry.delete();
                }
                RegularFile errorEntry = getErrorEntry(item, token);
                if (errorEntry.exists()) {
                    errorEntry.delete();
                }
            });
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new VolumeException("Error invalidating metadata of type " + token + " for " + item, e);
        }
    }

    @Override
    public <T> Pair<? extends Exception, Long> getCachedError(Adaptable item, Class<T> token) throws VolumeException {

        try {
            return readLocked(() -> {
                if (isMetadataCached(item, token)) {
                    return null;
                }
                RegularFile errorEntry = getErrorEntry(item, token);
                if (errorEntry.exists()
                        && errorEntry.getLastModified().before(new Date(System.currentTimeMillis() - ONE_HOUR_MILLIS))) {
                    String stacktrace;
                    try (InputStream in = errorEntry.openInputStream()) {
                        stacktrace = new String(ByteStreams.toByteArray(in), Charsets.UTF_8);
                    }
                    log.debug("Returning cached error: {}", stacktrace);
                    return Pair.of(new VolumeException(stacktrace),
                            lastModifiedOf(item).getTime());
                }
                return null;
            });
        } catch (Exception ex) {
            Throwables.throwIfUnchecked(ex);
            throw new VolumeException("Error retrieving cached error for " + item + ", type " + token, ex);
        }
    }

    @Override
    public <T> void putCachedError(Adaptable item, Class<T> type, Exception e) throws VolumeException {

        try {
            writeLocked(() -> {
                RegularFile entry = getErrorEntry(item, type);
                if (!entry.exists()) {
                    PrintWriter pw = null;
                    try {
                        String stacktrace = Throwables.getStackTraceAsString(e);
                        log.debug("caching error for {}:{}", item, stacktrace);
                        pw = new PrintWriter(new OutputStreamWriter(
                                new BufferedOutputStream(entry.openOutputStream(WriteOption.MKDIRS, WriteOption.OVERWRITE, WriteOption.ATOMIC)),
                                Charsets.UTF_8));
                        pw.print(stacktrace);
                    } finally {
                        // With the true flag an IOException from close is logged and dropped
                        // instead of thrown; a null writer, left when opening failed, is skipped.
                        Closeables.close(pw, true);
                    }
                    removeStaleErrorEntries(type, entry);
                }
            });
        } catch (Exception e1) {
            Throwables.throwIfUnchecked(e1);
            throw new VolumeException("Error caching error for metadata of type " + type + " for " + item, e1);
        }
    }

    @Override
    public <T> void removeCachedError(Adaptable item, Class<T> token) throws VolumeException {

        try {
            writeLocked(() -> {
                RegularFile errorEntry = getErrorEntry(item, token);
                if (errorEntry.exists()) {
                    errorEntry.delete();
                }
            });
        } catch (Exception e1) {
            Throwables.throwIfUnchecked(e1);
            throw new VolumeException("Error invalidating cached error for metadata of type " + token + " for " + item,
                    e1);
        }
    }

    /**
     * Builds an entry inside the item's cache folder named type name, dash, cache key and the
     * given suffix. A type unknown to metadataTypeName throws IllegalArgumentException before any
     * file is opened.
     */
    private RegularFile cacheEntry(Adaptable item, Class<?> token, String markerSuffix) {
        Folder cacheFolderContainer = getCacheFolder(item);
        checkNotNull(cacheFolderContainer,
                "No cache folder found for %s, type %s, suffix %s", item, token, markerSuffix);
        StringBuilder extensionBuffer = new StringBuilder();
        extensionBuffer.append(metadataTypeName(token));
        extensionBuffer.append("-");
        extensionBuffer.append(cacheKey(item));
        extensionBuffer.append(markerSuffix);
        return cacheFolderContainer.resolveFile(extensionBuffer.toString());
    }

    /**
     * supportedTypes is filled only here, from each provider's list at the time of registration.
     */
    private void registerProvider(MetaDataProvider provider) {
        supportedTypes.addAll(provider.getSupportedTypes());
        providers.add(provider);
    }

    /**
     * Resolves a thumbnail in order: a cached error is reported or thrown; an exact cached size is
     * returned; a larger cached one is scaled down; otherwise, for keep-aspect boxes smaller than
     * the master, a master is extracted and scaled from; finally the requested size is extracted
     * directly. New results are cached under the requested key. Example: a 320x320 keep-aspect
     * request on an empty cache extracts a master in a 512x512 box, caches it as 512_512_bar.jpg
     * and, if the frame reaches a master side, caches the scaled result as 320_320_bar.jpg.
     */
    @SneakyThrows
    private MediaBuffer extractThumbnail(CancellableCallback<MediaBuffer> listener, Adaptable item,
                                        int maxWidth, int maxHeight, ScaleMode scalingStrategy) throws InterruptedException {
        checkState(supportsThumbnails(item), "attempt to extract thumbnail from unsupported format " + item);
        getFormat(item);
        log.debug(MarkerFactory.getMarker("thumbnails"), "requesting thumbnail for {}, {}x{} {}", item, maxWidth,
                maxHeight, scalingStrategy);
        MediaBuffer thumbnail = null;
        Exception cachedError = getCachedThumbnailError(item);
        if (cachedError != null) {
            if (listener != null) {
                notifyListener(listener, new CallbackResult<>((IoSource) item, null, ResultStatus.ERROR, cachedError));
                return null;
            }
            // The cached error is held as a plain Exception, so SneakyThrows is what lets it be
            // thrown from this method.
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
                    Resolution stream = largerCachedThumbnail.getMetadata(FrameParameters.class).getFrameSize();
                    log.debug("computing thumbnail from larger cached thumbnail "
                            + stream.getWidth() + "x" + stream.getHeight());
                    // The target box is the request clipped to the cached size, then passed
                    // through shrinkToAspectRatio with the cached aspect ratio; scaling is skipped
                    // only when that leaves the cached size unchanged.
                    int tw = Math.min(maxWidth, stream.getWidth());
                    int th = Math.min(maxHeight, stream.getHeight());
                    Dimension2 newSize = Dimension2.of(tw, th).shrinkToAspectRatio(stream.getAspectRatio());
                    if (newSize.getWidth() == stream.getWidth() && newSize.getHeight() == stream.getHeight()) {
                        thumbnail = largerCachedThumbnail;
                    } else {
                        thumbnail = scaleThumbnail(largerCachedThumbnail, newSize.getWidth(), newSize.getHeight());
                    }
                    // The derived size is cached under the requested key, so the next identical
                    // request is an exact hit.
                    cacheThumbnail(item, maxWidth, maxHeight, scalingStrategy, thumbnail);
                } finally {
                    // The larger buffer is released unless it became the result, whose ownership
                    // passes to the caller.
                    if (thumbnail != largerCachedThumbnail) {
                        largerCachedThumbnail.release();
                    }
                }
            } else {
                log.debug("no larger version found, computing thumbnail from {}", item);
                // A master is built only for keep-aspect requests with at least one side under
                // 512: 320x600 qualifies, 600x600 does not.
                boolean createMasterThumb = maxWidth < MASTER_WIDTH || maxHeight < MASTER_HEIGHT;
                createMasterThumb = createMasterThumb && (scalingStrategy == ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
                if (createMasterThumb) {
                    log.debug("precomputing master thumbnail for {}", item);
                    MediaBuffer masterThumb = extractThumbnail(item, MASTER_WIDTH, MASTER_HEIGHT,
                            scalingStrategy);
                    if (masterThumb != null) {
                        try {
                            Resolution masterStream = masterThumb.getMetadata(FrameParameters.class).getFrameSize();
                            cacheThumbnail(item, MASTER_WIDTH, MASTER_HEIGHT, scalingStrategy, masterThumb);
                            // Scaling from the master happens only when the extracted frame
                            // reached one master side; otherwise thumbnail stays null and the
                            // requested size is extracted directly below.
                            if (masterStream.getWidth() == MASTER_WIDTH
                                    || masterStream.getHeight() == MASTER_HEIGHT) {
                                Dimension2 sizes = Dimension2.of(maxWidth, maxHeight).shrinkToAspectRatio(masterStream.getAspectRatio());
                                log.trace("Scaling from master ({}x{}) to {}x{}", masterStream.getWidth(),
                                        masterStream.getHeight(), sizes.getWidth(), sizes.getHeight());
                                thumbnail = scaleThumbnail(masterThumb, sizes.getWidth(), sizes.getHeight());
                            }
                        } finally {
                            // The master is released after caching and scaling; the scaled
                            // thumbnail is a separate buffer.
                            masterThumb.release();
                        }
                    }
                }

                if (thumbnail == null) {
                    log.trace("Neither cached nor master thumb available, extracting with {}x{}",
                            maxWidth, maxHeight);
                    thumbnail = extractThumbnail(item, maxWidth, maxHeight, scalingStrategy);
                }
                // A null result, as during shutdown, is not cached.
                if (thumbnail != null) {
                    cacheThumbnail(item, maxWidth, maxHeight, scalingStrategy, thumbnail);
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                notifyListener(listener, new CallbackResult<>((IoSource) item, null, ResultStatus.ERROR, e));
            }
            if (thumbnail != null) {
                thumbnail.release();
            }
            throw e;
        }
        if (listener != null) {
            notifyListener(listener, new CallbackResult<>((IoSource) item, thumbnail, ResultStatus.COMPLETE, null));
        }
        return thumbnail;
    }

    /**
     * Returns the scaler's output; the input buffer is not released here, so the caller keeps
     * ownership of it.
     */
    private MediaBuffer scaleThumbnail(MediaBuffer larger, int maxWidth, int maxHeight) {
        FFScaler thumbnailer = null;
        try {
            thumbnailer = new FFScaler();
            thumbnailer.getTargetWidth().setValue(maxWidth);
            thumbnailer.getTargetHeight().setValue(maxHeight);
            thumbnailer.configure(larger.getMetadata(Stream2.class));
            return thumbnailer.process(larger);
        } finally {
            thumbnailer.dispose();
        }
    }

    /**
     * Reads the widest qualifying cached thumbnail under the shared lock; null when none exceeds
     * the request in both dimensions.
     */
    private MediaBuffer getLargerCachedThumbnail(Adaptable item, int minWidth, int minHeight,
                                                ScaleMode scalingStrategy) {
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
     * Returns null for unsupported items and during shutdown. Files go through the regular
     * pipeline with camera and creative LUTs.
     */
    private MediaBuffer extractThumbnail(Adaptable item, int maxWidth, int maxHeight, ScaleMode scalingStrategy) {
        log.debug("extracting thumbnail for {} {}x{}", item, maxWidth, maxHeight);
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Unsupported items give null here rather than an exception.
        if (!supportsThumbnails(item)) {
            return null;
        }
        ContentType2 format = getFormat(item);

        DescriptiveMetaData input = null;
        FrameExtractorBuilder transform = null;
        // The file's descriptive metadata supplies the LUT names; both LUT choices use the same
        // automatic-LUT setting.
        if (item instanceof RegularFile) {
            RegularFile playable = (RegularFile) item;
            input = descriptiveMetadataStore.loadMetadataForContext(playable);
            transform = VideoFramePipeline.builderFor(playable);
            transform.setPreFilter(selectLut(LutCategory.CAMERA_LUTS, input, playable,
                    componentBuilder.getSettings().getBoolean(AUTOMATIC_LUT_THUMBNAILS_KEY)))
                    .setPostFilter(selectLut(LutCategory.CREATIVE_LUTS, input, playable,
                            componentBuilder.getSettings().getBoolean(AUTOMATIC_LUT_THUMBNAILS_KEY)));
        } else {
            throw new IllegalStateException("Only files supported for now");
        }
        // Accurate positioning is requested, and the first buffer the pipeline yields becomes the
        // thumbnail.
        transform.setFormat(PixelFormat.BGRA).setSize(maxWidth, maxHeight).setScaleMode(scalingStrategy)
                .setAccurate(true);

        MediaBuffer adopted;
        VideoFramePipeline p = null;
        // Same shutdown handshake as keyframe extraction: count first, then check the flag, then
        // dispose and uncount in finally.
        activeExtractions.incrementAndGet();
        try {
            if (shuttingDown) {
                log.debug("In shutdown, stopped extracting thumbnail for item {}", LogFormatter.describe(item));
                return null;
            }
            p = transform.build();
            adopted = p.iterator().next();
        } finally {
            Disposables.disposeQuietly(p);
            activeExtractions.decrementAndGet();
        }
        log.debug("extracting thumbnail for {} {}x{} took {}", item, maxWidth, maxHeight, stopwatch);
        return adopted;
    }

    /**
     * The path is resolved outside the lock and the JPEG written under it; the thumbnail buffer is
     * not released, so the caller keeps it.
     */
    private void cacheThumbnail(Adaptable item, int maxWidth, int maxHeight, ScaleMode scalingStrategy, MediaBuffer thumbnail) {
        RegularFile targetItem = getThumbnailEntry(item, maxWidth, maxHeight, scalingStrategy);
        writeLocked(() -> {
            log.debug("caching thumbnail for {} at {}", item, targetItem);
            writeImage(thumbnail, ContainerFormat.MJPEG, targetItem);
        });
    }

    /**
     * Decodes a cached JPEG through a frame pipeline into a BGRA buffer; the pipeline is disposed,
     * and the returned buffer must be released by the caller.
     */
    private MediaBuffer readThumbnail(RegularFile entry) {
        VideoFramePipeline p = VideoFramePipeline.builderFor(entry).setFormat(PixelFormat.BGRA).build();
        try {
            return p.iterator().next();
        } finally {
            p.dispose();
        }
    }

    /**
     * Keyframes are written like thumbnails but under the keyframe folder, keyed additionally by
     * rotation and tick count.
     */
    private void cacheKeyframe(Adaptable item, int maxWidth, int maxHeight, ScaleMode scalingStrategy,
                               Rotation orientationMode, long ticks, MediaBuffer profiler) {
        RegularFile targetItem = getKeyframeEntry(item, maxWidth, maxHeight, scalingStrategy, orientationMode,
                ticks);
        writeLocked(() -> {
            writeImage(profiler, ContainerFormat.MJPEG, targetItem);
        });
    }

    /**
     * Technical-metadata extraction errors block thumbnails. Images check the StreamPair
     * error, video and audio the MediaContainer error.
     */
    private Exception getCachedThumbnailError(Adaptable item) {
        // Media types other than video, audio and image have no blocking error.
        try {
            ContentType2 type = getFormat(item);
            switch (type.getMediaType()) {
                case VIDEO:
                case AUDIO:
                    Pair<? extends Exception, Long> f = getCachedError(item, MediaContainer.class);
                    return f != null ? f.first : null;
                case IMAGE:
                    f = getCachedError(item, StreamPair.class);
                    return f != null ? f.first : null;
                default:
                    return null;
            }
        } catch (Exception e) {
            // Any failure, including a lock timeout, becomes an unchecked exception, so
            // extractThumbnail fails rather than treating the item as error-free.
            throw new RuntimeException("Error retrieving cached technical metadata error", e);
        }
    }

    /**
     * Raw types let one helper deliver results for both thumbnails and keyframes.
     */
    private static void notifyListener(CancellableCallback listener,
                                       CallbackResult event) {
        if (listener == null) {
            return;
        }
        listener.deliver(event);
    }

    /**
     * Sets the target's last-modified time through FileUtils from the source's time in
     * milliseconds.
     */
    private static void copyLastModified(RegularFile source, RegularFile target) {
        FileUtils.fromResource(target).setLastModified(source.getLastModified().getTime());
    }

    /**
     * Scans the thumbnail folder for JPEGs of the same scale mode and returns the widest one
     * strictly larger than the request in both dimensions. With 512_512_bar.jpg and
     * 1024_1024_bar.jpg cached, a 320x320 request gets the 1024 file, and so does a 512x512
     * request, since 512 is not larger than 512.
     */
    private RegularFile findLargerThumbnailEntry(Adaptable item, int minWidth, int minHeight,
                                               ScaleMode scalingStrategy) {
        Folder dataFolder = getThumbnailFolder(item);
        if (!dataFolder.exists()) {
            log.debug("no thumbnail cache folder found for {}", item);
            return null;
        }
        String abbrev = thumbnailModeAbbrev(scalingStrategy);
        int largestWidth = 0;
        RegularFile largestThumb = null;
        try (Listing<FsNode> folderIterator = dataFolder
                .filterEntries(node -> node.getPath().getFileName().endsWith(JPG_SUFFIX) && node.getPath().getFileName().contains(abbrev))) {
            for (FsNode candidate : folderIterator) {
                log.trace("checking cached thumbnail {}", candidate);
                String[] abbrevParts = candidate.getPath().getFileName().split(SEPARATOR);
                // Name parts 0 and 1 are width and height as written by getThumbnailEntry; a
                // matching file whose name does not start with two numbers makes Integer.valueOf
                // throw.
                int cachedWidth = Integer.valueOf(abbrevParts[0]);
                int cachedHeight = Integer.valueOf(abbrevParts[1]);
                if (cachedWidth > minWidth && cachedHeight > minHeight) {
                    if (cachedWidth > largestWidth) {
                        log.debug("largest now {}", candidate);
                        largestThumb = FsNode.toFile(candidate);
                        largestWidth = cachedWidth;
                    }
                }
            }
        }
        log.debug("larger cached thumbnail {}", largestThumb);
        return largestThumb;
    }

    /**
     * The thumbnail folder sits inside the item's cache folder and carries the cache key, e.g.
     * thumbs-1000-3600000-42; after the file changes, lookups go to a new, empty folder.
     */
    private Folder getThumbnailFolder(Adaptable item) {
        FsPath cacheFolder = mediaPathOf(item);
        StringBuilder thumbsFolderBuffer = new StringBuilder();
        thumbsFolderBuffer.append(THUMBS_FOLDER);
        thumbsFolderBuffer.append("-");
        thumbsFolderBuffer.append(cacheKey(item));
        return cacheRoot.resolveFolderPath(cacheFolder.resolve(thumbsFolderBuffer.toString()));
    }

    /**
     * The name is width, height and mode abbreviation joined by underscores, e.g. 320_320_bar.jpg;
     * it records the requested box, not the actual frame size, so findLargerThumbnailEntry
     * compares requested boxes.
     */
    private RegularFile getThumbnailEntry(Adaptable item, int maxWidth, int maxHeight,
                                        ScaleMode scalingStrategy) {
        Folder dataFolder = getThumbnailFolder(item);
        StringBuilder fileNameBuffer = new StringBuilder();
        fileNameBuffer.append(maxWidth).append(SEPARATOR).append(maxHeight);
        fileNameBuffer.append(SEPARATOR);
        fileNameBuffer.append(thumbnailModeAbbrev(scalingStrategy));
        fileNameBuffer.append(JPG_SUFFIX);
        return dataFolder.resolveFile(fileNameBuffer.toString());
    }

    /**
     * Abbreviations appear in cached file names, so changing one makes existing thumbnails
     * unreachable.
     */
    private static String thumbnailModeAbbrev(ScaleMode mode) {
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
     * Keep-orientation adds nothing, so its keyframe names match the plain size-and-mode form,
     * e.g. 320_180_bar.
     */
    private static String rotationSuffix(Rotation mode) {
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

    /**
     * Passes two names to resolveFile: size, mode and rotation, e.g. 320_180_bar_r90, and the tick
     * count file, e.g. 48.jpg, so frames of one configuration are kept apart from others.
     */
    private RegularFile getKeyframeEntry(Adaptable item, int maxWidth,
                                       int maxHeight, ScaleMode scalingStrategy, Rotation orientationMode, long ticks) {
        Folder dataFolder = getKeyframeFolder(item);
        StringBuilder fileNameBuffer = new StringBuilder();
        fileNameBuffer.append(maxWidth).append(SEPARATOR).append(maxHeight);
        fileNameBuffer.append(SEPARATOR);
        fileNameBuffer.append(thumbnailModeAbbrev(scalingStrategy))
                .append(rotationSuffix(orientationMode));
        return dataFolder.resolveFile(fileNameBuffer.toString(), String.valueOf(ticks) + JPG_SUFFIX);
    }

    /**
     * Same layout as the thumbnail folder with the keyframes prefix, e.g.
     * keyframes-1000-3600000-42.
     */
    private Folder getKeyframeFolder(Adaptable item) {
        FsPath cacheFolder = mediaPathOf(item);
        StringBuilder thumbsFolderBuffer = new StringBuilder();
        thumbsFolderBuffer.append(KEYFRAMES_FOLDER);
        thumbsFolderBuffer.append("-");
        thumbsFolderBuffer.append(cacheKey(item));
        return cacheRoot.resolveFolderPath(cacheFolder.resolve(thumbsFolderBuffer.toString()));
    }

    /**
     * These names prefix entry files and select the files removeStaleEntries prunes, so they must
     * stay stable; any other class throws IllegalArgumentException.
     */
    private static String metadataTypeName(Class<?> typeClass) {
        if (typeClass.equals(MediaContainer.class)) {
            return "AVContainer";
        } else if (typeClass.equals(StreamPair.class)) {
            return "PictureContainer";
        } else if (typeClass.equals(DescriptiveMetaData.class)) {
            return "DescriptiveMetaData";
        } else if (typeClass.equals(SceneChanges.class)) {
            return "SceneChangeInfo";
        } else if (typeClass.equals(DetectionResult.class)) {
            return "FolderMediaContainerInfo";
        } else if (typeClass.equals(PlayableMetadata.class)) {
            return "AVFoundationMetaData";
        }
        throw new IllegalArgumentException("Unknown metadata type " + typeClass);
    }

    /**
     * Combines last-modified milliseconds, the zone offset of the default calendar and, for files,
     * the size, e.g. 1000-3600000-42; folders lack the size part. Any change to these values,
     * including a different default time zone, sends lookups to new entries.
     */
    private static String cacheKey(Adaptable item) {
        StringBuilder buffer = new StringBuilder();
        Calendar itemDate = Calendar.getInstance();
        itemDate.setTime(lastModifiedOf(item));
        buffer.append(itemDate.getTimeInMillis());
        buffer.append("-");
        buffer.append(itemDate.get(ZONE_OFFSET));
        if (item instanceof RegularFile) {
            buffer.append("-");
            RegularFile file = (RegularFile) item;
            buffer.append(file.getSize());
        }
        return LineSeparators.normalize(LineSeparators.normalize(buffer.toString()));
    }

    public Folder getCacheFolder(Adaptable item) {
        FsPath cacheFolder = mediaPathOf(item);
        return cacheRoot.resolveFolderPath(cacheFolder);
    }

    RegularFile getMetadataEntry(Adaptable item, Class<?> token) {
        return cacheEntry(item, token, metadataFileSuffix(item));
    }

    /**
     * Every item gets the XML suffix; the item parameter does not influence it.
     */
    private String metadataFileSuffix(Adaptable item) {
        return METADATA_XML_SUFFIX;
    }

    /**
     * Deletes siblings of keepMe whose names start with entryPrefix and end with markerSuffix,
     * sparing keepMe itself and, for XML entries, names containing composite-container. A missing
     * folder means nothing to prune.
     */
    private void removeStaleEntries(String entryPrefix, String markerSuffix, RegularFile keepMe) {
        Folder containerFolder = keepMe.getParent();
        if (!containerFolder.exists()) {
            return;
        }
        String keepName = keepMe.getPath().getFileName();
        try (Listing<FsNode> metaDataFolderIterator = containerFolder.filterEntries(given0 -> {
            String candidateName = given0.getPath().getFileName();
            return candidateName.startsWith(entryPrefix) && candidateName.endsWith(markerSuffix)
                    && !candidateName.equals(keepName) && !(markerSuffix.equals(METADATA_XML_SUFFIX) && candidateName.contains(COMPOSITE_CONTAINER));
        })) {
            for (FsNode oldEntry : metaDataFolderIterator) {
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
     * Parses without validation and rejects any DOCTYPE declaration; parse errors become
     * IOException, thrown through SneakyThrows, and the stream is closed quietly.
     */
    @SneakyThrows
    private Element readXml(IoSource input) {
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
     * Writes pretty-printed XML with the same write options as images; with the true flag an
     * IOException on close is logged and dropped.
     */
    private void writeXml(Element rootElement, RegularFile entry) throws IOException {
        XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(entry.openOutputStream(WriteOption.MKDIRS, WriteOption.OVERWRITE, WriteOption.ATOMIC));
            xmlOut.output(rootElement, os);
        } finally {
            Closeables.close(os, true);
        }
    }

    /**
     * Walks up from currentFolder, asking each folder's detected containers whether they claim the
     * item, until one matches, the root is passed or attempt exceeds MediaFormat.maxDepth.
     * Starting at 0, a maxDepth of 2 checks the parent, grandparent and great-grandparent.
     */
    private MediaHandler findContainer(RegularFile item, Folder currentFolder, int attempt,
                                         boolean findSampleContainer, boolean detectMissingShotInfos,
                                         @Nonnull Collection<MediaFormat> lowerPriorityTypes) {
        if (attempt <= MediaFormat.maxDepth && currentFolder != null) {
            MediaHandler result = detectContainers(currentFolder, findSampleContainer,
                    detectMissingShotInfos, lowerPriorityTypes).stream().filter(container -> container.matches4(item)).findFirst()
                    .orElse(null);
            return result != null ? result : findContainer(item, currentFolder.getParent(), ++attempt,
                    findSampleContainer, detectMissingShotInfos, lowerPriorityTypes);
        }
        return null;
    }

    /**
     * Finds the container claiming a file using only types that accept its extension;
     * findSampleContainers is passed on as detectContainers' cacheOnly flag. OP_ATOM is left out
     * of the upward search and tried afterwards only in the file's own folder, and only with its
     * feature enabled.
     */
    public MediaHandler detectMediaContainer(RegularFile item, boolean findSampleContainers,
                                          boolean detectMissingShotInfos) {
        checkNotNull(item);
        checkArgument(MediaFormat.REGISTRY.size() > 0,
                "No media containers registered, call MediaFormat.registerAll() before running container detection");
        // The extension from the file name decides which container types are considered at all.
        String key = FileUtils.getExtension(item.getPath().getFileName());
        List<MediaFormat> lowerPriorityTypes = MediaFormat.REGISTRY.values().stream()
                .filter(type -> !type.getName().equals("OP_ATOM"))
                .filter(type -> type.acceptsExtension(key)).collect(toList());
        MediaHandler result = findContainer(item, item.getParent(), 0, findSampleContainers, detectMissingShotInfos,
                lowerPriorityTypes);
        if (result != null) {
            return result;
        } else {
            if (featureChecker.isFeatureEnabled(CodecSupport.OP_ATOM_SUPPORT) && MediaFormat.OP_ATOM_FORMAT.acceptsExtension(key)) {
                return detectContainers(item.getParent(), findSampleContainers, detectMissingShotInfos,
                        Collections.singleton(MediaFormat.OP_ATOM_FORMAT)).stream()
                        .filter(container -> container.matches4(item)).findFirst().orElse(null);
            } else {
                return null;
            }
        }
    }

    public Set<MediaHandler> detectMediaContainers(Folder item, boolean cacheOnly,
                                                boolean detectMissingShotInfos) {
        return detectContainers(item, cacheOnly, detectMissingShotInfos, MediaFormat.REGISTRY.values());
    }

    /**
     * Synchronized so concurrent scans do not overwrite each other's DetectionResult.
     * With cacheOnly, cached results are reused and only container types not yet scanned for the
     * folder are detected. Otherwise every requested type is scanned from scratch.
     */
    private synchronized Set<MediaHandler> detectContainers(Folder location, boolean cacheOnly,
                                                              boolean detectMissingShotInfos, @Nonnull Collection<MediaFormat> lowerPriorityContainerTypes) {
        // Runs while holding this object's monitor, so scans for different folders also wait for
        // each other.
        long start = System.nanoTime();
        try {
            // Names of the requested types still to consider; OP_ATOM drops out unless its feature
            // is enabled. Cached scans are subtracted from this set below.
            Set<String> lowerPriorityTypesAbbrevs = lowerPriorityContainerTypes.stream()
                    .filter(t -> !t.getName().equalsIgnoreCase("OP_ATOM") || featureChecker.isFeatureEnabled(CodecSupport.OP_ATOM_SUPPORT))
                    .map(MediaFormat::getName).collect(toSet());

            Set<MediaHandler> mediaContainers;
            Set<String> alreadyScannedTypes;
            if (cacheOnly) {
                // getUnchecked wraps any loader exception in an unchecked one.
                DetectionResult folderInfo = folderInfoCache.getUnchecked(location);
                // EmptyContent is treated as nothing scanned yet. It is evicted
                // so that a later get loads the folder again.
                if (folderInfo instanceof EmptyContent) {
                    mediaContainers = new HashSet<>();
                    alreadyScannedTypes = new HashSet<>();
                    folderInfoCache.invalidate(location);
                } else if (lowerPriorityTypesAbbrevs.size() > 0
                        && !folderInfo.getNames().containsAll(lowerPriorityTypesAbbrevs)) {
                    mediaContainers = new HashSet<>(folderInfo.getHandlers());
                    alreadyScannedTypes = new HashSet<>(folderInfo.getNames());
                    lowerPriorityTypesAbbrevs.removeAll(alreadyScannedTypes);
                    if (lowerPriorityTypesAbbrevs.size() > 0) {
                        folderInfoCache.invalidate(location);
                    } else {
                        return mediaContainers;
                    }
                } else {
                    // Every requested type was scanned already, or none was requested; the cached
                    // handlers are returned as they are.
                    return folderInfo.getHandlers();
                }
            } else {
                mediaContainers = new HashSet<>();
                alreadyScannedTypes = new HashSet<>();
            }

            if (lowerPriorityTypesAbbrevs.size() == 0) {
                // nothing to scan
                return mediaContainers;
            }
            // Returns an empty set here, not the handlers collected from the cache above.
            if (!detectMissingShotInfos) {
                // don't run detection
                return Collections.emptySet();
            }

            // The stopwatch exists only with debug logging; the null checks below skip timing
            // otherwise.
            Stopwatch watch = log.isDebugEnabled() ? Stopwatch.createStarted() : null;
            // try to detect container types that have not already been scanned
            Set<MediaHandler> detectedContainers = MediaFormat.detectAll(location, lowerPriorityContainerTypes.stream()
                    .filter(t -> lowerPriorityTypesAbbrevs.contains(t.getName())).collect(toList()));
            mediaContainers.addAll(detectedContainers);
            // Types count as scanned even if nothing was found, so the next cache-only call does
            // not scan them again.
            alreadyScannedTypes.addAll(lowerPriorityTypesAbbrevs);
            if (watch != null) {
                log.debug(
                        "Folder media container detection for folder {} took {}, found {} out of {}, resulting in {}",
                        location,
                        watch.toString(),
                        detectedContainers.size() > 0
                                ? "["
                                + detectedContainers.stream().map(MediaHandler::getFormatName)
                                .collect(joining(","))
                                + "]"
                                : "none",
                        lowerPriorityTypesAbbrevs.size() > 0
                                ? "[" + String.join(",", lowerPriorityTypesAbbrevs) + "]"
                                : "none",
                        mediaContainers.size() > 0
                                ? "["
                                + mediaContainers.stream().map(MediaHandler::getFormatName)
                                .collect(joining(","))
                                + "]"
                                : "none");
            }

            Iterator<MediaHandler> containerIterator = detectedContainers.iterator();

            while (containerIterator.hasNext()) {
                MediaHandler container = containerIterator.next();
                try {
                    if (watch != null) {
                        watch.reset().start();
                    }
                    // A handler whose shot info fails to parse is dropped from the result, but its
                    // type stays marked as scanned.
                    container.parse();
                } catch (RuntimeException e) {
                    log.warn("Error parsing shot info for {}", container, e);
                    mediaContainers.remove(container);
                }
                if (watch != null) {
                    log.debug("Shot info parsing for {} took {}", container, watch.toString());
                }
            }

            // Results containing an IMF handler are returned without being written to the cache.
            if (mediaContainers.stream().anyMatch(c -> c.getFormatName().equals("IMF"))) {
                return mediaContainers;
            }

            DetectionResult folderInfo = new DetectionResult(mediaContainers,
                    alreadyScannedTypes);
            // Persisted to disk under the folder's entry; this takes the write lock while the
            // monitor is held.
            putCachedMetaData(location, DetectionResult.class, folderInfo);

            return mediaContainers;
        } finally {
            lastCollectionNanos = (System.nanoTime() - start);
        }
    }

    /**
     * Maps a file to the essence to play: the first primary essence or the proxy of the shot its
     * container assigns it to. The item itself comes back when no container is found, the
     * container's format is disabled by a feature flag, no shot matches, the role is neither, or
     * anything throws.
     */
    public RegularFile getPlayableItem(RegularFile item) {
        try {
            MediaHandler container = detectMediaContainer(item, true, true);
            if (container == null) {
                return item;
            }
            boolean isPanasonic = container.getFormatName().equals("PANASONIC_P2");
            boolean isRed = container.getFormatName().equals("R3D");
            // Reduces to: either gated format with its own feature flag off.
            if ((isPanasonic || isRed)
                    && ((isPanasonic && !featureChecker.isFeatureEnabled(CodecSupport.P2_SUPPORT))
                    || (isRed && !featureChecker.isFeatureEnabled(CodecSupport.R3D_SUPPORT)))) {
                return item;
            }

            Pair<EssenceRole, ShotInfo> r = container.findShot(item);
            if (r == null) {
                return item;
            }
            EssenceRole essenceType = r.first;
            ShotInfo essenceItem = r.second;
            if (essenceType == EssenceRole.PRIMARY_ESSENCE) {
                return essenceItem.getFirstEssence();
            } else if (essenceType == EssenceRole.PROXY) {
                return essenceItem.getProxy();
            } else {
                return item;
            }
        } catch (Exception e) {
            log.warn("Error retrieving media container for item {} to determine its playable item", item, e);
            return item;
        }
    }

    /**
     * Nanoseconds of the most recent container detection, finished or failed.
     */
    public long getLastDetectionNanos() {
        return lastCollectionNanos;
    }

    /**
     * Looked up per volume root. EmptyTimeRanges is the cache's marker for none and is returned as
     * null.
     */
    public TimeRangeList getTimeRanges(RegularFile item, boolean searchForAssetManager) {
        // Time ranges are cached per volume root, so every file on one volume shares one entry.
        Folder asl = item.getFileSystem().getRoot();

        TimeRangeList preAssignment = assignmentCache.getUnchecked(asl);
        if (preAssignment instanceof EmptyTimeRanges) {
            return null;
        }
        return preAssignment;
    }

    /**
     * Turns the LUT name from descriptive metadata into a LutItem. An empty name means automatic
     * for camera LUTs and none for creative ones. None gives null, embedded is logged and gives
     * null, metadata looks the LUT up from the item, automatic does so only when
     * enableLutThumbnails is true, and any other spec finds the LUT by name. So a file with no
     * names gets an automatic camera LUT only with the setting on and never a creative LUT.
     */
    private LutItem selectLut(LutCategory type, DescriptiveMetaData input, RegularFile item,
                          boolean enableLutThumbnails) {
        if (startupLauncher == null) {
            return null;
        }
        String lutFilename = null;
        if (input != null) {
            lutFilename = LutCategory.CAMERA_LUTS.equals(type) ? input.getCameraLut() : input.getCreativeLut();
        }

        LutOption spec;
        if (Strings.isNullOrEmpty(lutFilename)) {
            spec = (type == LutCategory.CAMERA_LUTS) ? LutOption.automatic() : LutOption.none();
        } else {
            spec = LutOption.of(lutFilename);
        }
        if (spec.isNone()) {
            return null;
        }
        if (spec.isEmbedded()) {
            log.warn("Embedded LUTs not yet supported");
            return null;
        }
        if (spec.isMetadata()) {
            return startupLauncher.findLutFromItem(type, item).orElse(null);
        }
        if (spec.isAutomatic()) {
            if (!enableLutThumbnails) {
                return null;
            }
            return startupLauncher.getLutForItem(type, item).orElse(null);
        }
        return startupLauncher.findLutByName(type, lutFilename).orElse(null);
    }

    /**
     * Folders give null, and any other kind of resource throws.
     */
    @SneakyThrows
    final ContentType2 getFormat(Adaptable item) {
        if (item instanceof IoSource) {
            return ((IoSource) item).getContentType();
        } else if (item instanceof Folder) {
            return null;
        }
        throw new IllegalArgumentException("Adaptable of type " + item.getClass() + " not supported");
    }

    /**
     * Anything not an IoSource is cast to FsNode, so other Adaptable kinds throw
     * ClassCastException.
     */
    private static Date lastModifiedOf(Adaptable item) {
        return item instanceof IoSource ? ((IoSource) item).getLastModified() : ((FsNode) item).getLastModifiedTime();
    }

    /**
     * Folders and files are mapped by different registry calls; anything not a Folder must be an
     * IoSource.
     */
    private MountPath mountPathOf(Adaptable item) {
        return item instanceof Folder ? mediaInfoProvider.systemIdOfLocation((Folder) item)
                : mediaInfoProvider.systemIdOfDescriptor((IoSource) item);
    }

    private FsPath mediaPathOf(Adaptable item) {
        return mediaPathOf(mountPathOf(item));
    }

    /**
     * Builds the relative cache path from the mount name and the non-empty path segments: mount
     * vol1 with path /a//b/clip.mov gives vol1/a/b/clip.mov, and path / gives just vol1.
     */
    private static FsPath mediaPathOf(MountPath key) {
        String[] segments = Arrays.stream(key.getPath().split("/"))
                .filter(segment -> !segment.isEmpty()).toArray(String[]::new);
        // a volume root has no segments below its mount name
        return segments.length == 0 ? FsPath.of(key.getMountName()) : FsPath.of(key.getMountName()).resolve(segments);
    }

    /** Runs under the cache lock; see readLocked. */
    private interface CacheReadAction<T> {
        /**
         * Declared to throw Exception so actions can do file I/O directly; readLocked passes such
         * exceptions on unchanged.
         */
        T retrieve() throws Exception;
    }

    /** Runs under the cache lock; see writeLocked. */
    private interface CacheWriteAction {
        /**
         * Same for writes; writeLocked passes exceptions from the callback on unchanged.
         */
        void execute() throws Exception;
    }

}
