/*
 * Keeps the registry of indexed volumes and maintains a Solr search index of their folders and
 * media items. Volumes come from persisted XML state, mount events and the user's home folder, and
 * each becomes a VolumeProviderImpl that is handed this service and is served by updateIndex,
 * indexItem, indexFolder and setIndexedState. File-system changes arrive as bus events or through
 * the move and copy methods. They are expanded to every registered volume that sees the same path,
 * grouped per provider and published as ResourceEvents, which the ResourceEvent handler turns into
 * provider indexing calls. Index writes go through a synchronized queue of Solr documents that is
 * flushed at 100 documents and before every commit, and Solr setup finishes before persisted
 * volumes are restored.
 */
package de.lanteno.media.components.index;

import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newHashMap;
import static com.google.common.collect.Sets.newHashSet;
import static de.lanteno.content.WriteOption.ATOMIC;
import static de.lanteno.content.WriteOption.OVERWRITE;
import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static java.util.stream.Collectors.toList;
import static java.util.stream.StreamSupport.stream;
import static org.jdom2.input.sax.XMLReaders.NONVALIDATING;
import static org.slf4j.LoggerFactory.getLogger;
import static org.slf4j.MarkerFactory.getMarker;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Resources;

import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;
import de.lanteno.core.feature.AppStore;
import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.DataStore;
import de.lanteno.base.Checks;
import de.lanteno.base.DebugDumps;
import de.lanteno.base.Disposable;
import de.lanteno.base.Functions;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.base.Version;
import de.lanteno.collect.IterableUtils;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.ContentType2;
import de.lanteno.content.CopyBuilder;
import de.lanteno.content.CopyOption;
import de.lanteno.content.EntryUtils;
import de.lanteno.content.Folder;
import de.lanteno.content.FsFilters;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.IoSource;
import de.lanteno.content.Listing;
import de.lanteno.content.MediaType;
import de.lanteno.content.MoveOption;
import de.lanteno.content.RegularFile;
import de.lanteno.content.StreamCopier;
import de.lanteno.content.Volume;
import de.lanteno.file.FileUtils;
import de.lanteno.file.FileVolume;
import de.lanteno.volume.cache.MetaDataProvider;
import de.lanteno.e.LockFactory;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.StartTimes;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.format.EssenceSizes;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.ShotInfo;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.FieldSpec;
import de.lanteno.media.components.metadata.FieldType;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.metadata.TimeRangeList;
import de.lanteno.media.components.mediamanager.FileDisplayNames;
import de.lanteno.media.components.metadata2.PlayableMetadata;
import de.lanteno.media.components.mm.osx.MacFile;
import de.lanteno.uri.UriUtils;
import de.lanteno.process.Platform;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.solr.SolrManager;
import de.lanteno.solr.SolrStartupMode;
import de.lanteno.xml.XmlDocuments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import lombok.SneakyThrows;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * The whole service is built and started inside the constructor. A new instance therefore already
 * has Solr running (unless the flag disables it), its persisted volumes restored and its bus
 * subscriptions active.
 */
public class VolumeProviderService implements Disposable, IndexControl {

    /**
     * Upper bound on recentlyUnregistered. Once 8 entries are stored, removeVolume drops the
     * oldest before adding the new one, so the deque never holds more than 8.
     */
    public static final int MAX_RECENT_VOLUMES = 8;
    /**
     * Separator of the indexIgnorePatterns setting. For example, "*.tmp; ;.cache" yields the two
     * patterns "*.tmp" and ".cache" after trimming and dropping blanks.
     */
    public static final String LIST_SEPARATOR = ";";
    /** standard marker for solr query output */
    private static final Marker SOLR_MARKER = getMarker("solr");
    /** standard marker for slow operation outputs */
    private static final Marker PERFORMANCE_MARKER = getMarker("performance");

    /**
     * Media types reported by getProviders. The LinkedHashSet keeps the order video, audio, image,
     * and the unmodifiable wrapper rejects changes.
     */
    private static final Set<MediaType> MEDIA_TYPES = Collections.unmodifiableSet(new LinkedHashSet<MediaType>(
            Arrays.asList(MediaType.VIDEO, MediaType.AUDIO, MediaType.IMAGE)));

    /**
     * Registered under the IndexControl name, so logging configuration for that interface covers
     * this class; the field is static, non-final and package-visible.
     */
    static Logger LOG = getLogger(IndexControl.class);

    /**
     * Registered providers. The copy-on-write list lets event handlers and index code iterate over
     * a snapshot while volumes are added or removed on other threads.
     */
    private List<VolumeProvider> volumeProviders = new CopyOnWriteArrayList<>();
    /**
     * Recently unregistered workspace volumes as (name, base-directory URI) pairs, newest first.
     * saveState persists them, and addNamedVolume drops an entry when its volume is registered
     * again.
     */
    private Deque<Pair<String, String>> recentlyUnregistered = new ArrayDeque<>();

    private final EventBus eventBus;
    final MountPointRegistry mountPointService;
    private final SchedulerService scheduler;
    private final AppStorage persistenceService;
    private final CustomConfigLoader settings;
    final MediaMetadataCache metadataService;
    private final DescriptiveMetadataStore descriptiveMetadataService;
    private final LockFactory lockProvider;
    final AppStore featureSupport;
    private final SolrManager solrManager;
    private final BooleanFlag solrSettings;

    /**
     * Metadata providers attached to every registered volume in list order. It is filled in
     * initialize before any volume is registered, so volumes restored from disk also get both
     * entries.
     */
    private List<MetaDataProvider> documentEnrichers = new ArrayList<>();

    private Date initTime;
    /**
     * When true, isUpToDate skips the mount-point creation check, and itemNeedsUpdate does not
     * look up the item's mount point at all.
     */
    private boolean ignoreOwnership = false;
    /**
     * Chooses between timestamp comparison and the mount-point creation check in isUpToDate.
     * checkFolderNeedsIndexing and itemNeedsUpdate read modification times only when it is set.
     */
    private boolean useModificationDates = true;
    /**
     * Grace period used by isUpToDate: an entry counts as current only if it was indexed more than
     * this many milliseconds after the last modification. setTimestampToleranceMs changes it.
     */
    private long timestampToleranceMs = 2000;
    /**
     * Read only by the ResourceEvent handler. When false, those events are dropped, while direct
     * calls to the index methods still work.
     */
    private boolean indexingEnabled = true;
    /**
     * Lets indexItem use technical metadata already held in the metadata cache even when the
     * request did not ask for technical metadata.
     */
    private boolean technicalMetadataEnabled = true;
    /**
     * Subscription handles returned by the bus, kept so dispose can unsubscribe each handler.
     */
    private Set<EventHandler<?>> eventSubscriptions = new HashSet<>();
    /**
     * Static so getLockType can report the Solr lock mode chosen by the most recent initialize; it
     * stays null until an instance has been built.
     */
    private static SolrStartupMode lockType;
    /**
     * Snapshot of the indexNonMediaFileTypes setting taken once in initialize. Later changes to
     * the setting are not seen by this instance.
     */
    private boolean indexNonMediaFileTypes;
    /**
     * Trimmed, non-blank patterns from the indexIgnorePatterns setting, filled once in initialize.
     */
    private final Set<String> ignorePatterns = new HashSet<>();
    /**
     * Schema version of the index. When it differs from the version stored under
     * LAST_USED_SCHEMA_VERSION_KEY and the index holds documents, initialize wipes the index.
     */
    private static final Version SCHEMA_VERSION = new Version(0, 25, 0);

    public static final String MAIN_CORE_NAME = "main";
    private static final String LAST_USED_SCHEMA_VERSION_KEY = "lastUsedIndexSchemaVersion";
    /**
     * Client for the main core. It is assigned only when Solr is started, so it stays null when
     * the solrSettings flag is true.
     */
    private SolrClient solrClient;
    private int batchSize = 100;
    /**
     * Documents waiting to be sent to Solr. It is touched only from synchronized methods and is
     * sent once 100 are queued or on every commitIndex.
     */
    private List<SolrInputDocument> pendingDocuments = new ArrayList<>(batchSize);

    /**
     * Stores the collaborators and then runs initialize, so every field initialize reads must be
     * assigned before that call. metadataService2 becomes the descriptive metadata store.
     */
    @Inject
    public VolumeProviderService(EventBus eventBus, MountPointRegistry mountPointService, SchedulerService scheduler,
                                 AppStorage persistenceService, CustomConfigLoader settings,
                                 MediaMetadataCache metadataService, DescriptiveMetadataStore metadataService2, LockFactory lockProvider, AppStore featureSupport,
                                 SolrManager solrManager, BooleanFlag solrSettings) {
        this.eventBus = eventBus;
        this.mountPointService = mountPointService;
        this.scheduler = scheduler;
        this.persistenceService = persistenceService;
        this.settings = settings;
        this.metadataService = metadataService;
        this.descriptiveMetadataService = metadataService2;
        this.lockProvider = lockProvider;
        this.featureSupport = featureSupport;
        this.solrManager = solrManager;
        this.solrSettings = solrSettings;
        initialize();
    }

    @SneakyThrows
    private void initialize() {
        initTime = new Date();
        // Must come before restoreState, because registerVolume attaches these providers to each
        // restored volume.
        documentEnrichers.addAll(asList(metadataService.getMetaDataProvider(), new MountPathProvider(mountPointService)));
        DataStore store = settings.getSettings();
        // Init defaults for the limits of a single indexing run
        if (!store.contains("maxFoldersPerIndexingRun")) store.putTransientInt("maxFoldersPerIndexingRun", 10000);
        // Each default is written only when the key is absent, so stored limits win. getMaxFolders
        // and getMaxItems read these values later.
        if (!store.contains("maxItemsPerIndexingRun")) store.putTransientInt("maxItemsPerIndexingRun", 100000);

        indexNonMediaFileTypes = store.getBoolean("indexNonMediaFileTypes");
        String patterns = store.getString("indexIgnorePatterns");
        // A null or empty setting leaves ignorePatterns empty.
        if (!isNullOrEmpty(patterns)) {
            ignorePatterns.addAll(Arrays.stream(patterns.split(LIST_SEPARATOR))
                    .map(String::trim).filter(pattern -> !isNullOrEmpty(pattern)).collect(Collectors.toSet()));
        }
        LOG.debug("initializing index");
        // The Solr data folder is named after the Solr version string, so each Solr version gets
        // its own folder in application storage.
        Folder solrFolder = persistenceService.getAppStorage().getRoot().resolveFolder(SolrManager.versionString());
        if (!solrFolder.exists()) {
            solrFolder.create();
        }

        // Default lock mode, kept unless the data folder lies on a network mount.
        lockType = SolrStartupMode.NATIVE;
        MountPoint solrVolume = mountPointService.findMountPointOf(solrFolder);
        // A data folder on a network share switches Solr to SIMPLE locking; a null mount point
        // keeps NATIVE.
        if (solrVolume != null && solrVolume.isNetwork()) {
            LOG.info("Starting index on network share {}, adjusting lock options", solrVolume.getPath());
            lockType = SolrStartupMode.SIMPLE;
        }
        // A true flag skips all Solr setup, including the schema check. Volumes are still restored
        // and subscriptions are still registered.
        if (!solrSettings.getValue()) {
            LOG.info("Starting solr with lockType {}", lockType);
            // The Solr home is a fresh temporary directory holding the bundled configuration with
            // the chosen lock type. The core directory comes from that home, and solrFolder is
            // also handed to createCore.
            File solrHome = createSolrHome(lockType);
            solrManager.initialize(new File(solrHome, "solr.xml"));
            solrManager.createCore(MAIN_CORE_NAME, new File(solrHome, MAIN_CORE_NAME),
                    FileUtils.fromResource(solrFolder));
            solrClient = solrManager.newClient(MAIN_CORE_NAME);
            // Commits right after the client is opened, so the schema check below searches the
            // committed state.
            solrClient.commit();

            /*
             * Check if a full index recreation is needed because the schema version changed
             */
            String storedVersion = store.getString(LAST_USED_SCHEMA_VERSION_KEY);
            // A limit of 1 is enough because only the hit count is used.
            boolean indexEmpty = search(QueryBuilder.create().setLimit(1)).getNumHits() == 0;
            // For example, a stored value of "0.24.0", or no stored value, clears a non-empty
            // index. An empty index is never cleared, so a fresh install only records the version.
            if (!indexEmpty && (storedVersion == null || !Version.parse(storedVersion).equals(SCHEMA_VERSION))) {
                LOG.warn("last used schema version ({}) does not match current {}, clearing index",
                        (storedVersion != null ? storedVersion : "unknown"), SCHEMA_VERSION);
                // Removes every document and commits, so the index is empty before any volume is
                // registered.
                deleteByQuery(QueryBuilder.create(Queries.matchAll()));
                commitIndex();
            }
            // Written on every start with Solr enabled, so the next start compares against this
            // schema version.
            store.putString(LAST_USED_SCHEMA_VERSION_KEY, SCHEMA_VERSION.toTruncatedString(3));
        }
        // Restores persisted volumes after Solr is ready and before the bus subscriptions are
        // created.
        restoreState();

        // On a new mount, registers the mount point's own volume as a removable device, named by
        // the mount point UUID. It then offers the home folder if that folder lies under the mount
        // point.
        eventSubscriptions.add(eventBus.subscribe(mountEvent -> {
            MountPoint mountPoint = mountEvent.getMountPoint();
            try {
                addNamedVolume(mountPoint.getLocation(), getMountPointId(mountPoint), VolumeKind.REMOVABLE_DEVICES);
                addHomeVolume(mountPoint);
            } catch (IOException ex) {
                // Registration failures are logged rather than rethrown, so the handler returns
                // normally.
                LOG.error("failed registering volume", ex);
            }
        }, MountPointAddedEvent.class));

        // On unmount, removes every removable-device provider whose volume equals the mount
        // point's location. Workspace volumes on that mount stay registered.
        eventSubscriptions.add(eventBus.subscribe(unmountEvent -> {
            MountPoint mountPoint = unmountEvent.getMountPoint();
            findVolumes(provider -> provider.getGroup() == VolumeKind.REMOVABLE_DEVICES
                    && mountPoint.getLocation().equals(provider.getVolume()))
                    .forEach(this::removeVolume);
        }, MountPointRemovedEvent.class));

        // On a path change, maps the mount-relative path to a local file and marks only the first
        // matching node as changed. A folder leads to FOLDERS_CHANGED events through
        // removeFolders; a file leads to ITEMS_MODIFIED events through removeItems.
        eventSubscriptions.add(eventBus.subscribe(event -> {
            File localFile = FileUtils.fromResource(event.getMountPoint().getLocation().getRoot().resolveFolderPath(event.getRelativePath()));
            try {
                // The list is empty when no mounted registered volume contains the path; then
                // nothing is published.
                List<? extends FsNode> resources = findMetadataByFile(localFile);
                if (!resources.isEmpty()) {
                    FsNode resource = resources.get(0);
                    LOG.debug(INDEX_CONTROL_FLOW_MARKER, "Resource change detected under {}", localFile);
                    if (resource.isDirectory()) {
                        removeFolders(singleton(FsNode.toDirectory(resource)));
                    } else {
                        removeItems(singleton(FsNode.toFile(resource)));
                    }
                }
            } catch (RuntimeException ex) {
                // Runtime errors from the lookup are logged, without the exception, and swallowed
                // so the handler returns normally.
                LOG.error("Error determining affected resources for path change at {}",
                        LogFormatter.describe(localFile));
            }
        }, PathChangedEvent.class));

        // Turns each ResourceEvent into indexing calls on the provider carried by the event.
        // Nothing happens while indexing is disabled.
        eventSubscriptions.add(eventBus.subscribe(evt -> {
            if (indexingEnabled) {
                LOG.trace("handling {}", evt);
                try {
                    VolumeProvider provider = evt.getProvider();
                    switch (evt.getType()) {
                        // Modified items and items with changed descriptive metadata pass 20 as
                        // the fourth argument to indexItem; added and removed items pass 10.
                        case ITEMS_MODIFIED:
                            logPaths("Index update triggered by modified item(s): {}", evt.getPaths());
                            evt.getPaths().forEach(
                                    path -> {
                                        provider.indexItem(path, IndexingMode.NORMAL, 20, this);
                                    });
                            break;
                        case DESCRIPTIVE_METADATA_CHANGED:
                            logPaths("Index update triggered by changed descriptive metadata for item(s): {}", evt.getPaths());
                            evt.getPaths().forEach(
                                    path -> {
                                        provider.indexItem(path, IndexingMode.NORMAL, 20, this);
                                    });
                            break;
                        case ITEMS_ADDED:
                            logPaths("Index update triggered by added item(s): {}", evt.getPaths());
                            evt.getPaths().forEach(
                                    path -> {
                                        provider.indexItem(path, IndexingMode.NORMAL, 10, this);
                                    });
                            break;
                        // Removed items are handed to indexItem like any other item instead of
                        // being deleted here. indexItem in this class deletes the entries of files
                        // that no longer exist.
                        case ITEMS_REMOVED:
                            logPaths("Index update triggered by removed item(s): {}", evt.getPaths());
                            evt.getPaths().forEach(
                                    path -> {
                                        provider.indexItem(path, IndexingMode.NORMAL, 10, this);
                                    });
                            break;
                        // The three folder cases differ only in their boolean arguments. Removed
                        // folders pass true and true, added folders pass false and false, and
                        // changed folders pass the event's recursive flag and false.
                        case FOLDERS_REMOVED:
                            logPaths("Index update triggered by removed folder(s): {}", evt.getPaths());
                            evt.getPaths().forEach(path -> {
                                provider.indexFolder(path, IndexingMode.NORMAL, true, true, 10, this);
                            });
                            break;
                        case FOLDERS_ADDED:
                            logPaths("Index update triggered by added folder(s): {}", evt.getPaths());
                            evt.getPaths().forEach(path -> {
                                provider.indexFolder(path, IndexingMode.NORMAL, false, false, 10, this);
                            });
                            break;
                        case FOLDERS_CHANGED:
                            logPaths("Index update triggered by changed folder(s): {}", evt.getPaths());
                            evt.getPaths().forEach(path -> {
                                provider.indexFolder(path, IndexingMode.NORMAL, evt.isRecursive(), false, 10, this);
                            });
                            break;
                    }
                } catch (Exception e) {
                    // A failure is logged together with the event, and the handler returns
                    // normally so later events are still handled.
                    LOG.error("Error updating index after event " + evt, e);
                }
            }
        }, ResourceEvent.class));

        // Registers every mount point known at startup, the same way the mount handler does. The
        // handlers are already subscribed, and a mount seen twice is caught by the duplicate check
        // in addNamedVolume.
        for (MountPoint mountPoint : mountPointService.getMountPoints()) {
            try {
                addNamedVolume(mountPoint.getLocation(), getMountPointId(mountPoint), VolumeKind.REMOVABLE_DEVICES);
                addHomeVolume(mountPoint);
            } catch (IOException ex) {
                LOG.error("failed registering volume of mount point " + mountPoint, ex);
            }
        }
    }

    /**
     * Builds the message only when debug output for the control-flow marker is on, so large path
     * lists are joined only when needed. The message lists the file names first, then the full
     * paths.
     */
    private void logPaths(String message, Iterable<FsPath> paths) {
        if (LOG.isDebugEnabled(INDEX_CONTROL_FLOW_MARKER)) {
            String contextMessage = join(stream(paths.spliterator(), false).map(FsPath::getFileName).collect(toList()))
                    + " paths:" + join(paths);
            LOG.debug(INDEX_CONTROL_FLOW_MARKER, message, contextMessage);
        }
    }

    /**
     * Joins the elements' toString values with ", ".
     */
    private static String join(Iterable iterable) {
        return Joiner.on(", ").join(iterable);
    }

    /**
     * Shuts down in a fixed order. It persists the volumes while providers are still registered,
     * stops handling bus events, disposes each provider and finally commits the Solr index.
     */
    @Override
    @PreDestroy
    public void dispose() {
        LOG.debug("Disposing {}", this);
        // saveState reads the provider list, so it must run before the providers are disposed.
        saveState();
        eventSubscriptions.forEach(eventBus::unsubscribe);
        volumeProviders.forEach(Disposable::dispose);
        try {
            LOG.debug("Issuing hard commit before shutdown");
            if (!solrSettings.getValue()) {
                // Calls the client's plain commit(), which is a hard commit, rather than
                // commitIndex. It is skipped when Solr was never started.
                solrClient.commit();
            }
        } catch (Exception ex) {
            LOG.error("Error committing before shutdown", ex);
        }
    }

    /**
     * Reads volume-service.xml from application storage and registers each persisted provider
     * again with its saved id, mount point id and group. A missing file means there is nothing to
     * restore.
     */
    private void restoreState() {
        Document persistedState;
        RegularFile file = null;
        try {
            file = persistenceService.getAppStorage().getRoot().resolveFile("volume-service.xml");
            if (!file.exists()) {
                return;
            }
            // Uses a non-validating parser; the feature set below makes it reject any document
            // that declares a DOCTYPE.
            SAXBuilder builder = new SAXBuilder(NONVALIDATING);
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            persistedState = builder
                    .build(FileUtils.fromResource(file));
        } catch (Exception ex) {
            // An unreadable or unparseable file is deleted, so the next start begins without
            // persisted volumes.
            LOG.error("failed loading persisted registered volume providers", ex);
            try {
                if (file != null) {
                    file.delete();
                }
            } catch (Exception ex2) {
                LOG.error("failed deleting corrupted config file " + file.getName(), ex2);
            }
            return;
        }
        try {
            // Expected shape under the root element: volume-provider (attributes id, group), with
            // child elements mount-point (id) and file-volume (name, uri).
            for (Element providerNode : persistedState.getRootElement().getChildren(
                    "volume-provider")) {
                Element volumeNode = providerNode.getChild("file-volume");
                String volumeName = volumeNode.getAttributeValue("name");
                String volumeUri = volumeNode.getAttributeValue("uri");
                FileVolume volume;
                // On macOS the volume is built with MacFile.createNamed, elsewhere with
                // FileVolume.open; both use the stored URI and name.
                if (Platform.isMac()) {
                    volume = MacFile.createNamed(new File(new URI(volumeUri)), volumeName);
                } else {
                    volume = FileVolume.open(new File(new URI(volumeUri)), volumeName);
                }

                String mountPointId = providerNode.getChild("mount-point").getAttributeValue("id");
                String providerId = providerNode.getAttributeValue("id");
                String groupName = providerNode.getAttributeValue("group");
                // Entries without a group attribute default to WORKSPACE. An unknown group name
                // makes valueOf throw; the outer catch then ends the loop, and providers
                // registered before it stay registered.
                VolumeKind kind = VolumeKind.WORKSPACE;
                if (groupName != null) {
                    kind = VolumeKind.valueOf(groupName);
                }
                // Goes through registerVolume rather than addNamedVolume, so restoring does no
                // duplicate check, no mount-point lookup and no save.
                registerVolume(volume, providerId, mountPointId, kind);
            }
            // Recent entries are appended in file order. saveState writes them newest first, so
            // the order survives a restart.
            Element recentlyUnregisteredNode = persistedState.getRootElement().getChild(
                    "recently-unregistered");
            if (recentlyUnregisteredNode != null) {
                for (Element volumeNode : recentlyUnregisteredNode.getChildren(
                        "file-volume")) {
                    String volumeName = volumeNode.getAttributeValue("name");
                    String volumeUri = volumeNode.getAttributeValue("uri");
                    recentlyUnregistered.add(Pair.of(volumeName, volumeUri));
                }
            }
        } catch (Exception e) {
            // Any error while walking the document stops the restore and keeps whatever was
            // registered up to that point.
            LOG.error("failed restoring volumeservice state", e);
        }
    }

    /**
     * Writes every provider except removable devices, plus the recent list, to volume-service.xml,
     * replacing the file. Failures are only logged.
     */
    void saveState() {
        try {
            Element rootNode = new Element("volume-provider-service");
            for (VolumeProvider provider : volumeProviders) {
                // Removable devices are registered again from mount points at each start, so they
                // are never persisted.
                if (provider.getGroup() == VolumeKind.REMOVABLE_DEVICES) {
                    continue;
                }
                Volume volume = provider.getVolume();
                // A volume that is not a FileVolume throws. The outer catch logs it, so nothing is
                // written on that call.
                if (!(volume instanceof FileVolume)) {
                    throw new IllegalArgumentException("cannot serialize " + volume.getClass().getName());
                }
                String id = provider.getId();
                Element providerNode = new Element("volume-provider");
                providerNode.setAttribute("id", id);
                providerNode.setAttribute("group", provider.getGroup().name());
                FileVolume fileVolume = (FileVolume) volume;
                Element mountPointNode = new Element("mount-point");
                // The cast holds because registerVolume is the only place that adds to
                // volumeProviders, and it always adds a VolumeProviderImpl.
                mountPointNode.setAttribute("id", ((VolumeProviderImpl) provider).getMountPoint());
                providerNode.addContent(mountPointNode);
                Element volumeNode = new Element("file-volume");
                volumeNode.setAttribute("name", fileVolume.getName());
                // Stores the base directory as a file URI string. addNamedVolume and removeVolume
                // match recent entries using the same string form.
                volumeNode.setAttribute("uri", fileVolume.getBaseDir().toURI().toString());
                providerNode.addContent(volumeNode);
                rootNode.addContent(providerNode);
            }
            if (!recentlyUnregistered.isEmpty()) {
                Element container = new Element("recently-unregistered");
                for (Pair<String, String> pair : recentlyUnregistered) {
                    Element fileVolumeNode = new Element("file-volume");
                    fileVolumeNode.setAttribute("name", pair.first);
                    fileVolumeNode.setAttribute("uri", pair.second);
                    container.addContent(fileVolumeNode);
                }
                rootNode.addContent(container);
            }
            RegularFile configFile = persistenceService.getAppStorage().getRoot().resolveFile("volume-service.xml");
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            // OVERWRITE together with ATOMIC replaces the old file as a whole. The finally block
            // closes the stream quietly even when output fails.
            OutputStream os = configFile.openOutputStream(OVERWRITE, ATOMIC);
            try {
                outputter.output(rootNode, os);
                // Ends the file with the platform line separator after the XML.
                os.write(LineSeparators.lineSeparator().getBytes("utf-8"));
            } finally {
                StreamCopier.closeQuietly(os);
            }
        } catch (Exception ex) {
            LOG.error("failed saving volumeservice state", ex);
        }
    }

    @Override
    public ReadWriteLock getLock(RegularFile file) {
        // The lock comes from the lock factory for java.io.File, keyed by the file's local File
        // form.
        return lockProvider.forClass(File.class).lockFor(FileUtils.fromResource(file));
    }

    @Override
    public Set<MediaType> getProviders() {
        // Returns the shared unmodifiable set.
        return MEDIA_TYPES;
    }

    /**
     * Finds the first child item of the given descriptor that sits on a removable-device volume.
     * If that item's parent folder is missing, it creates the folder and announces the non-hidden
     * entries found there as added in every volume that sees them.
     */
    @SneakyThrows
    public void createDeviceFolder(RegularFile mountPoint) {
        RegularFile mount = getChildItems(mountPoint).stream()
                .filter(c -> getVolume(c.getFileSystem()).getGroup().equals(VolumeKind.REMOVABLE_DEVICES))
                .findFirst().orElse(null);
        if (mount == null) {
            return;
        }
        Folder root = mount.getParent();
        if (!root.exists()) {
            // Non-hidden entries under the folder are collected before the folder is created.
            List<? extends FsNode> findResults = EntryUtils.findAll(root, Predicates.<FsNode>not(FsFilters.hidden()));
            root.create();
            // Existence is checked again after create. A folder that is still missing raises an
            // IOException, thrown undeclared through @SneakyThrows.
            if (!root.exists()) {
                throw new IOException("Could not create folder " + root);
            }
            for (FsNode node : findResults) {
                addMetadata(findEquivalents(node));
            }
        }
    }

    /**
     * Both limits ignore the provider and read the current settings, whose defaults are 100000
     * items and 10000 folders per run.
     */
    @Override
    public int getMaxItems(VolumeProvider provider) {
        DataStore store = settings.getSettings();
        return store.getInt("maxItemsPerIndexingRun");
    }

    @Override
    public int getMaxFolders(VolumeProvider provider) {
        DataStore store = settings.getSettings();
        return store.getInt("maxFoldersPerIndexingRun");
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // Only the ResourceEvent handler reads this flag.
        indexingEnabled = isEnabled;
    }

    @Override
    public void setTimestampToleranceMs(long toleranceMs) {
        // Used by isUpToDate in every later comparison; the value is not persisted.
        timestampToleranceMs = toleranceMs;
    }

    @Override
    public boolean isIndexNonMediaFileTypes() {
        return indexNonMediaFileTypes;
    }

    @Override
    public Set<String> getIgnorePatterns() {
        // Returns the live set, not a copy.
        return ignorePatterns;
    }

    @Override
    public VolumeProvider addVolume(Volume volume, VolumeKind kind) {
        // Registers the volume under a random UUID. If an equal volume is already registered in
        // the same group, the existing provider is returned and the new id is discarded.
        return addNamedVolume(volume, UUID.randomUUID().toString(), kind);
    }

    /**
     * Returns an existing provider of the same kind for the same volume, or else registers a new
     * one. A new registration also drops a matching recent entry, announces the provider and saves
     * state for workspace volumes.
     */
    @Override
    public VolumeProvider addNamedVolume(Volume volume, String name, VolumeKind kind) {
        LOG.trace("Request to register volume {}, with ID {}, in {}, currently registered {}", volume,
                name, kind, volumeProviders);
        // Duplicate check: only providers in the same group are compared.
        VolumeProvider existingProvider = volumeProviders.stream()
                .filter(provider -> provider.getGroup().equals(kind))
                .filter(provider -> {
                    Volume v1 = provider.getVolume();
                    // For two file volumes, first compares their mount points and canonical base
                    // directories. On Windows the names must also match; elsewhere equal paths are
                    // enough.
                    if (v1 instanceof FileVolume && volume instanceof FileVolume) {
                        try {
                            MountPoint mount1 = mountPointService.findMountPointByPath(v1);
                            MountPoint mount2 = mountPointService.findMountPointByPath(volume);
                            File file1 = ((FileVolume) v1).getBaseDir().getCanonicalFile();
                            File file2 = ((FileVolume) volume).getBaseDir().getCanonicalFile();
                            if (Objects.equal(mount1, mount2) && Objects.equal(file1, file2)) {
                                return !Platform.isWindows() || Objects.equal(v1.getName(), volume.getName());
                            }
                        } catch (Exception ex) {
                            // fall back to comparing the plain files
                        }
                        // Reached both after an exception and when the canonical comparison does
                        // not match, so the raw base directories get a second comparison under the
                        // same Windows name rule.
                        return Objects.equal(((FileVolume) v1).getBaseDir(), ((FileVolume) volume).getBaseDir())
                                && (!Platform.isWindows() || Objects.equal(v1.getName(), volume.getName()));
                    }
                    // Volumes that are not file volumes fall back to equals; the group test
                    // repeats the filter above.
                    return provider.getVolume().equals(volume) && provider.getGroup().equals(kind);
                }).findFirst().orElse(null);
        if (existingProvider != null) {
            LOG.debug("Ignoring already registered volume: " + volume);
            return existingProvider;
        }
        MountPoint mountPoint = mountPointService.findMountPointByPath(volume);
        // A volume outside every known mount point is rejected with an IllegalStateException that
        // lists the mount points.
        Preconditions.checkState(mountPoint != null,
                "No mount point found for %s, available mount points: %s", volume,
                mountPointService.getMountPoints());
        VolumeProvider provider = registerVolume(volume, name, mountPoint.getUuid(), kind);

        if (volume instanceof FileVolume) {
            FileVolume fv = (FileVolume) volume;
            // When a file volume is registered again, the first recent entry with the same
            // provider name and base URI is removed and RECENT_REMOVED is published.
            Iterator<Pair<String, String>> i = recentlyUnregistered.iterator();
            while (i.hasNext()) {
                Pair<String, String> entry = i.next();
                if (entry.first.equals(provider.getName()) && entry.second.equals(fv.getBaseDir().toURI().toString())) {
                    i.remove();
                    eventBus.publish(ProviderEventFactory.taskEvent(RecentsEventType.RECENT_REMOVED));
                    break;
                }
            }
        }

        // Announces the new provider on the bus.
        eventBus.publish(ProviderEventFactory.folderEvent(provider));
        // Only workspace registrations trigger a save here.
        if (kind == VolumeKind.WORKSPACE) {
            saveState();
        }
        return provider;
    }

    /**
     * Attaches the metadata providers to the volume, creates a provider that is given this
     * service, adds it to the list and runs it. A failure in run becomes an IOException, thrown
     * undeclared.
     */
    @SneakyThrows
    private VolumeProvider registerVolume(Volume volume, String name, String mountPointId,
                                          VolumeKind kind) {
        Preconditions.checkNotNull(volume, "volume is null");
        LOG.debug(String.format("Registering volume %s with id %s in group %s", volume, name, kind));
        attachVolumeListeners(volume);
        VolumeProviderImpl provider = new VolumeProviderImpl(name, mountPointId, volume, kind, this,
                eventBus, mountPointService);
        volumeProviders.add(provider);
        try {
            provider.run();
        } catch (Exception e) {
            throw new IOException("Error initializing volume provider", e);
        }
        return provider;
    }

    /**
     * Unregisters a provider that must currently be registered. The provider event is published
     * before the list changes, and the provider is disposed in every case, even when removal does
     * not succeed.
     */
    @Override
    public boolean removeVolume(VolumeProvider provider) {
        Preconditions.checkNotNull(provider, "volume provider is null");
        Preconditions.checkArgument(volumeProviders.contains(provider),
                "Attempting to unregister volume provider {}, which does not appear to be registered");
        eventBus.publish(ProviderEventFactory.providerEvent(provider));
        boolean result = volumeProviders.remove(provider);
        LOG.debug("unregistering {}", provider);
        if (result) {
            Volume volume = provider.getVolume();
            if (VolumeKind.WORKSPACE == provider.getGroup() && volume instanceof FileVolume) {
                FileVolume fv = (FileVolume) volume;
                // Remembers workspace file volumes as (name, base URI), newest first. At 8 entries
                // the oldest is evicted with a RECENT_REMOVED event, and then the new entry is
                // added with RECENT_ADDED.
                Pair<String, String> volumeMarker = Pair.of(provider.getName(), fv.getBaseDir().toURI()
                        .toString());
                if (recentlyUnregistered.size() >= MAX_RECENT_VOLUMES) {
                    recentlyUnregistered.removeLast();
                    eventBus.publish(ProviderEventFactory.taskEvent(RecentsEventType.RECENT_REMOVED));
                }
                recentlyUnregistered.addFirst(volumeMarker);
                eventBus.publish(ProviderEventFactory.taskEvent(RecentsEventType.RECENT_ADDED));
            }
            // Published only after a successful removal, followed by a save for workspace
            // providers.
            eventBus.publish(ProviderEventFactory.indexEvent(provider));
            if (provider.getGroup() == VolumeKind.WORKSPACE) {
                saveState();
            }
        } else {
            LOG.warn(
                    "Unregistering volume provider {} did not succeed, may be a thread-safety issue.");
        }
        provider.dispose();
        return result;
    }

    /**
     * Matches the provider id, not the display name; a null name returns null.
     */
    @Override
    public VolumeProvider getVolumeByName(String name) {
        if (name == null) {
            return null;
        }
        for (VolumeProvider provider : findVolumes(Predicates.alwaysTrue())) {
            if (name.equals(provider.getId())) {
                return provider;
            }
        }
        return null;
    }

    @Override
    public List<VolumeProvider> getVolumes() {
        // Returns a copy, so callers can change it without touching the registry.
        return newArrayList(volumeProviders);
    }

    @Override
    public List<VolumeProvider> findVolumes(Predicate<? super VolumeProvider> predicate) {
        // Filters a snapshot of the registry into a new list; a null predicate is rejected.
        Preconditions.checkNotNull(predicate, "predicate is null");
        return newArrayList(Iterables.filter(volumeProviders, predicate));
    }

    /**
     * Collects the providers whose volume root is the mount point's root or lies below it,
     * compared as local files.
     */
    @Override
    public List<VolumeProvider> findVolumesByMountPoint(MountPoint mountPoint) {
        List<VolumeProvider> result = new ArrayList<>();
        File mountPath = FileUtils.fromResource(mountPoint.getLocation().getRoot());
        for (VolumeProvider provider : getVolumes()) {
            File volumePath = FileUtils.fromResource(provider.getVolume().getRoot());
            if (volumePath.equals(mountPath) || FileUtils.isAncestor(mountPath, volumePath)) {
                result.add(provider);
            }
        }
        return result;
    }

    /**
     * Returns a copy of the recently unregistered (name, URI) pairs, newest first.
     */
    @Override
    public List<Pair<String, String>> getSettings() {
        return new ArrayList<>(recentlyUnregistered);
    }

    /**
     * Empties the recent list, announces RECENTS_CLEARED and persists the now empty list.
     */
    @Override
    public void rescan() {
        recentlyUnregistered.clear();
        eventBus.publish(ProviderEventFactory.taskEvent(RecentsEventType.RECENTS_CLEARED));
        saveState();
    }

    /**
     * Returns the node from the first provider, in registration order, whose volume resolves the
     * URI, or null when none does.
     */
    @Override
    public FsNode getMetadataByUri(URI id) {
        for (VolumeProvider volume : volumeProviders) {
            FsNode metadata = volume.getVolume().resolve(id);
            if (metadata != null) {
                return metadata;
            }
        }
        return null;
    }

    /**
     * Prefers an item from a registered volume. Otherwise it wraps the file in a standalone item
     * and adds only the enrichers to that item's volume, without the VolumeMetadataProvider that
     * attachVolumeListeners would add.
     */
    @Override
    public RegularFile getItemForFile(File file) {
        Preconditions.checkNotNull(file, "cannot return null file as content");
        List<RegularFile> files = findItemsByFile(file);
        if (!files.isEmpty()) {
            return files.get(0);
        }
        // the metadata providers are attached in reverse order
        List<MetaDataProvider> metaDataProviders = new ArrayList<>(documentEnrichers);
        Collections.reverse(metaDataProviders);

        RegularFile result = FileUtils.toItem(file);
        metaDataProviders.stream().forEach((provider) -> {
            result.getFileSystem().addMetaDataProvider(provider);
        });
        return result;
    }

    /**
     * Works like getItemForFile for folders, but a standalone folder's volume gets the full
     * attachVolumeListeners set, including a VolumeMetadataProvider.
     */
    @Override
    public Folder getFolderForFile(File folder) {
        Preconditions.checkNotNull(folder, "cannot return null file as folder");
        List<Folder> folders = findFoldersByFile(folder);
        if (!folders.isEmpty()) {
            return folders.get(0);
        }
        Folder result = FileUtils.toFolder(folder);
        attachVolumeListeners(result.getFileSystem());
        return result;
    }

    /**
     * Maps the file to its mount point and mount-relative path, then resolves that path in every
     * mounted volume containing it. A directory, or a file on no known mount point, is rejected.
     */
    @Override
    public List<RegularFile> findItemsByFile(File file) {
        Preconditions.checkArgument(!file.isDirectory(), "getItems called with a directory");
        MountPath path = mountPointService.systemIdOfFile(file);
        Preconditions.checkNotNull(path,
                "could not find system ID for file %s", LogFormatter.describe(file));
        return resolveItems(path);
    }

    /**
     * Uses the descriptor's mount path instead of a local file, then resolves it the same way as
     * findItemsByFile.
     */
    @Override
    public List<RegularFile> getChildItems(RegularFile mp) {
        Preconditions.checkNotNull(mp);
        return resolveItems(mountPointService.systemIdOfDescriptor(mp));
    }

    /**
     * Rejects existing regular files; a path that does not exist passes the check.
     */
    @Override
    public List<Folder> findFoldersByFile(File file) {
        Preconditions.checkArgument(!file.isFile(), "getFolders called with a file: %s",
                LogFormatter.describe(file));
        return resolveFolders(mountPointService.systemIdOfFile(file));
    }

    @Override
    public List<Folder> getChildFolders(Folder mp) {
        Preconditions.checkNotNull(mp);
        return resolveFolders(mountPointService.systemIdOfLocation(mp));
    }

    VolumeProvider getVolumeById(String id) {
        // Looks a provider up by id, unlike getVolume, which matches the volume itself.
        return IterableUtils.find(volumeProviders, (Predicate<VolumeProvider>) provider -> provider.getId().equals(id));
    }

    /**
     * Returns nodes of either kind for the path, one for each mounted volume that contains it.
     */
    @Override
    public List<? extends FsNode> findMetadataByFile(File file) {
        Preconditions.checkNotNull(file);
        return resolveNodes(mountPointService.systemIdOfFile(file));
    }

    @Override
    public List<? extends FsNode> getMetadata(RegularFile file) {
        Preconditions.checkNotNull(file);
        return resolveNodes(mountPointService.systemIdOfDescriptor(file));
    }

    /**
     * Turns a mount path into an absolute URI. Then, for each mounted provider whose root URI
     * contains it, it rebuilds the path relative to that root and resolves it, so nested volumes
     * each contribute a node for the same disk location.
     */
    private List<? extends FsNode> resolveNodes(final MountPath systemID) {
        URI id = systemID.getMountPoint().getLocation().getRoot().resolveFolder(systemID.getPath()).toUri();
        List<VolumeProvider> providers = findVolumes((VolumeProvider p) -> p.isMounted());
        List<FsNode> result = new ArrayList<FsNode>();
        for (VolumeProvider provider : providers) {
            Volume volume = provider.getVolume();
            URI volumeId = volume.getRoot().toUri();
            if (UriUtils.isWithin(volumeId, id)) {
                // Both sides get a trailing slash before the prefix is cut. For example, volume
                // root /data/media and folder /data/media/clips give "clips/" and then "/clips/",
                // while the root itself gives "" and then "/".
                String path = LineSeparators.removeStart(
                        LineSeparators.appendIfMissing(id.getSchemeSpecificPart(), "/"),
                        LineSeparators.appendIfMissing(volumeId.getSchemeSpecificPart(), "/"));
                path = "/" + path;
                FsNode newFile = volume.getRoot().resolveEntry(path);
                if (newFile != null) {
                    result.add(newFile);
                }
            }
        }
        return result;
    }


    /**
     * File variant of resolveNodes; a null mount path is rejected.
     */
    private List<RegularFile> resolveItems(final MountPath systemID) {
        Preconditions.checkNotNull(systemID, "items requested for null systemID");
        URI id = systemID.getMountPoint().getLocation().getRoot().resolveFile(systemID.getPath()).getUri();
        List<VolumeProvider> providers = findVolumes((VolumeProvider p) -> p.isMounted());
        List<RegularFile> result = new ArrayList<>();
        for (VolumeProvider provider : providers) {
            Volume volume = provider.getVolume();
            URI volumeId = volume.getRoot().toUri();
            if (UriUtils.isWithin(volumeId, id)) {
                // Here the prefix is cut without appending slashes, so the form of the volume URI
                // decides what remains before "/" is prepended.
                String path = LineSeparators.removeStart(id.getSchemeSpecificPart(), volumeId.getSchemeSpecificPart());
                path = "/" + path;
                RegularFile newFile = volume.getRoot().resolveFile(path);
                if (newFile != null) {
                    result.add(newFile);
                }
            }
        }
        return result;
    }

    /**
     * Folder variant of resolveNodes, with the same slash handling and one result per containing
     * volume; a null mount path is rejected.
     */
    private List<Folder> resolveFolders(final MountPath systemID) {
        Preconditions.checkNotNull(systemID, "folders requested for null systemID");
        URI id = systemID.getMountPoint().getLocation().getRoot().resolveFolder(systemID.getPath()).toUri();
        List<VolumeProvider> providers = findVolumes((VolumeProvider p) -> p.isMounted());
        List<Folder> result = new ArrayList<Folder>();
        for (VolumeProvider container : providers) {
            Volume volume = container.getVolume();
            URI volumeId = volume.getRoot().toUri();
            if (UriUtils.isWithin(volumeId, id)) {
                String path = LineSeparators.removeStart(
                        LineSeparators.appendIfMissing(id.getSchemeSpecificPart(), "/"),
                        LineSeparators.appendIfMissing(volumeId.getSchemeSpecificPart(), "/"));
                path = "/" + path;
                Folder newFile = volume.getRoot().resolveFolder(path);
                if (newFile != null) {
                    result.add(newFile);
                }
            }
        }
        return result;
    }

    /**
     * Lock mode chosen by the most recent initialize; it is static so it can be read without an
     * instance.
     */
    public static SolrStartupMode getLockType() {
        return lockType;
    }

    /**
     * Moves sourceItem onto container and keeps the index in step. Cached metadata follows the
     * file, and the target folder's earlier entries are announced again. The source is then
     * treated either as modified or as removed-plus-added, depending on whether the move crossed
     * mount points.
     */
    @Override
    @SneakyThrows
    public void addItems(RegularFile sourceItem, RegularFile container, MoveOption... options) {
        try {
            // Snapshot of the target folder's non-hidden entries, taken before the move.
            List<? extends FsNode> oldMediaItems = EntryUtils.findAll(container.getParent(),
                    Predicates.<FsNode>not(FsFilters.hidden()));
            // Must be read before moveTo, because afterwards the source no longer exists at this
            // path.
            MountPath oldMountPoint = mountPointService.systemIdOfDescriptor(sourceItem);
            sourceItem.moveTo(container, options);

            MountPath newMountPoint = mountPointService.systemIdOfDescriptor(container);
            metadataService.moveMetadata(oldMountPoint, newMountPoint);

            // Each entry is announced separately, so one failure is logged without stopping the
            // rest.
            for (FsNode file : oldMediaItems) {
                try {
                    addMetadata(singleton(file));
                } catch (Exception ex) {
                    LOG.warn("error publishing resource changes", ex);
                }
            }

            // Within one mount point the source path is only marked modified. Across mount points
            // the old path gets removal events and the target gets addition events.
            if (oldMountPoint.isOnSameMountPoint(newMountPoint)) {
                removeItems(singleton(sourceItem));
            } else {
                removeMetadata(singleton(sourceItem));
                addMetadata(singleton(container));
            }
        } catch (Exception ex) {
            // Any failure, including one from the move itself, surfaces as an IOException thrown
            // undeclared.
            throw new IOException("Error moving " + sourceItem + " to " + container, ex);
        }
    }

    /**
     * Puts a local file at the media item's location. If no registered volume knows the file, it
     * is renamed in place, which requires both sides to be on one mount point; otherwise the move
     * goes through addItems with REPLACE_EXISTING.
     */
    @Override
    @SneakyThrows
    public void attachFile(File localFile, RegularFile mediaItem) {
        LOG.debug("moving file {} to {}", localFile, mediaItem);
        List<RegularFile> mediaItems = findItemsByFile(localFile);
        if (mediaItems.isEmpty()) {
            MountPoint from;
            MountPoint to;
            try {
                from = mountPointService.findMountPoint(localFile);
                to = mountPointService.findMountPointOf(mediaItem);
            } catch (Exception e) {
                throw new IOException("Error determining mount points of " + localFile + " and "
                        + mediaItem);
            }
            if (!from.equals(to)) {
                throw new IOException("Could not move file. " + localFile + " and " + mediaItem
                        + " are not on the same file system");
            }
            File target = FileUtils.fromResource(mediaItem);
            // File.renameTo reports failure only through its return value, so the result is
            // checked explicitly.
            if (!localFile.renameTo(target)) {
                throw new IOException("Could not move file " + localFile + "->" + target);
            }
            // Only the target is announced, since the source was not in any registered volume.
            addMetadata(singleton(mediaItem));
        } else {
            RegularFile file = mediaItems.get(0);
            addItems(file, mediaItem, MoveOption.REPLACE_EXISTING);
        }
    }

    /**
     * Moves a folder tree and updates cached metadata and index events to match. A visitor records
     * each file's relative path and old mount path before the move. Afterwards each file's
     * metadata moves to its new mount path, and events are published for the old and new
     * locations.
     */
    @Override
    @SneakyThrows
    public void addFolders(Folder sourceFolders, Folder targetFolder, MoveOption... options) {
        LOG.debug("moving folder {} to {}", sourceFolders, targetFolder);
        Set<Pair<FsPath, MountPath>> fileTable = new LinkedHashSet<Pair<FsPath, MountPath>>();
        String oldPath = sourceFolders.getPath().toString();
        List<MountPath> oldChildResources = new ArrayList<MountPath>();
        List<FsNode> changedResourcesFrom = new ArrayList<FsNode>();
        // Must run before moveTo, because the visitor walks the source tree that the move takes
        // away.
        sourceFolders.accept(new TreeCopyVisitor(this, oldPath, fileTable, sourceFolders, changedResourcesFrom, targetFolder, oldChildResources));
        sourceFolders.moveTo(targetFolder, options);
        List<MountPath> oldIds = new ArrayList<>();
        List<MountPath> newIds = new ArrayList<>();
        for (Pair<FsPath, MountPath> oldResource : fileTable) {
            MountPath oldMount = oldResource.second;
            RegularFile targetChild = targetFolder.resolveFile(oldResource.first);
            try {
                // A single failed metadata move aborts the loop, and then no events are published
                // for the tree.
                metadataService.moveMetadata(oldMount, mountPointService.systemIdOfDescriptor(targetChild));
            } catch (Exception ex) {
                throw new IOException("error moving metadata for " + oldMount + " to " + targetChild, ex);
            }
            oldIds.add(oldMount);
            newIds.add(mountPointService.systemIdOfDescriptor(targetChild));
        }

        // Event order: old file paths get ITEMS_REMOVED, old child folders get FOLDERS_REMOVED,
        // the visitor's changed nodes get addition events, and new file paths get ITEMS_ADDED
        // last.
        if (!oldIds.isEmpty()) {
            addItemListeners(oldIds);
        }
        if (!oldChildResources.isEmpty()) {
            addFolderListeners(oldChildResources);
        }
        if (!changedResourcesFrom.isEmpty()) {
            addMetadata(changedResourcesFrom);
        }

        if (!newIds.isEmpty()) {
            removeItemListeners(newIds);
        }
    }

    /**
     * Prepares a copy without running it. The copy replaces an existing target and reports
     * progress to a TransferListener2 bound to this service; the buffer is 256 KB on Windows and
     * 64 KB on other platforms.
     */
    @Override
    public CopyBuilder resolveItem(RegularFile src, RegularFile dst) {
        return CopyBuilder
                .from(src)
                .to(dst)
                .option(CopyOption.REPLACE_EXISTING)
                .withListener(new TransferListener2(this, src, dst))
                .withBufferSize(Platform.isWindows() ? 256 : 64, ByteUnit.KILOBYTES);
    }

    /**
     * Registers the user's home folder as a workspace volume when it lies under this file-based
     * mount point and the homeRemovedByUser setting is not set. The duplicate check in
     * addNamedVolume returns the existing provider when the home folder is already registered.
     */
    protected void addHomeVolume(MountPoint mountPoint) throws IOException {
        if (!(mountPoint.getLocation() instanceof FileVolume)) {
            return;
        }
        File userHome = new File(System.getProperty("user.home"));
        File mountPointFile = FileUtils.fromResource(mountPoint.getLocation().getRoot());
        boolean isInsideAnyMountPoint = FileUtils.isAncestor(mountPointFile,
                userHome);
        if (isInsideAnyMountPoint
                && !settings.getSettings().getBoolean("homeRemovedByUser")) {
            // On macOS the volume comes from MacFile.isInsideVolume, elsewhere from
            // FileVolume.open on the home folder.
            Volume volume = Platform.isMac() ? MacFile.isInsideVolume(userHome)
                    : FileVolume.open(userHome);
            addVolume(volume, VolumeKind.WORKSPACE);
        }
    }

    /**
     * Mount points are identified by their UUID, which also serves as the name of removable-device
     * providers.
     */
    private String getMountPointId(MountPoint mountPoint) {
        return mountPoint.getUuid();
    }

    /**
     * Announces nodes as added in every registered volume that contains them. Each node is
     * expanded to its equivalents and duplicates collapse in the ordered set; then, per provider,
     * folders are published as FOLDERS_ADDED before items as ITEMS_ADDED.
     */
    @Override
    public void addMetadata(Iterable<? extends FsNode> resources) {
        LOG.debug("resourcesAdded {}", resources);
        Set<FsNode> allresources = new LinkedHashSet<FsNode>();
        for (FsNode resource : resources) {
            allresources.addAll(findEquivalents(resource).stream().collect(toList()));
        }
        LOG.trace("resources plus clones = {}", allresources);
        Pair<Map<VolumeProvider, List<FsPath>>, Map<VolumeProvider, List<FsPath>>> changes = groupByProvider(allresources);
        LOG.trace("added folders = {}, added items = {}", changes.first, changes.second);
        publishEvents(changes.first.entrySet(), ResourceEventType.FOLDERS_ADDED);
        publishEvents(changes.second.entrySet(), ResourceEventType.ITEMS_ADDED);
    }

    /**
     * Mirror of addMetadata with the order reversed: items get ITEMS_REMOVED before folders get
     * FOLDERS_REMOVED.
     */
    @Override
    public void removeMetadata(Iterable<? extends FsNode> resources) {
        LOG.debug("resourcesRemoved {}", resources);
        Set<FsNode> allresources = new LinkedHashSet<FsNode>();
        for (FsNode resource : resources) {
            allresources.addAll(findEquivalents(resource).stream().collect(toList()));
        }
        // Logs the expanded set only when it differs from the input.
        if (LOG.isDebugEnabled() && !resources.equals(allresources))
            LOG.debug("resourcesRemoved plus resources mapping to them {}", allresources);
        Pair<Map<VolumeProvider, List<FsPath>>, Map<VolumeProvider, List<FsPath>>> changes = groupByProvider(allresources);
        LOG.trace("removed folders = {}, removed items = {}", changes.first, changes.second);
        publishEvents(changes.second.entrySet(), ResourceEventType.ITEMS_REMOVED);
        publishEvents(changes.first.entrySet(), ResourceEventType.FOLDERS_REMOVED);
    }

    /**
     * Publishes ITEMS_REMOVED, not an addition, for the items at these mount paths in every
     * containing volume. addFolders uses it for the old file locations.
     */
    @Override
    public void addItemListeners(Iterable<MountPath> ids) {
        LOG.debug("Items removed {}", ids);
        publishItemEvents(ids, ResourceEventType.ITEMS_REMOVED);
    }

    /**
     * Publishes ITEMS_ADDED for the items at these mount paths; addFolders uses it for the new
     * file locations.
     */
    @Override
    public void removeItemListeners(Iterable<MountPath> ids) {
        LOG.debug("Items added {}", ids);
        publishItemEvents(ids, ResourceEventType.ITEMS_ADDED);
    }

    /**
     * Resolves each mount path to items in every mounted volume, groups them per provider and
     * publishes one event of the given type per provider. Only items are resolved, so no folder
     * paths are published.
     */
    private void publishItemEvents(Iterable<MountPath> ids, ResourceEventType type) {
        Set<RegularFile> allresources = new LinkedHashSet<RegularFile>();
        for (MountPath id : ids) {
            allresources.addAll(resolveItems(id).stream()
                    .collect(toList()));
        }
        Pair<Map<VolumeProvider, List<FsPath>>, Map<VolumeProvider, List<FsPath>>> changes = groupByProvider(allresources);
        LOG.trace("publishing event {} for items = {}", type, changes.second);
        publishEvents(changes.second.entrySet(), type);
    }

    /**
     * Folder counterpart of publishItemEvents; only the folders half of the grouping is published.
     */
    private void publishFolderEvents(Iterable<MountPath> ids, ResourceEventType type) {
        Set<Folder> allresources = new LinkedHashSet<Folder>();
        for (MountPath id : ids) {
            allresources.addAll(resolveFolders(id).stream()
                    .collect(toList()));
        }
        Pair<Map<VolumeProvider, List<FsPath>>, Map<VolumeProvider, List<FsPath>>> changes = groupByProvider(allresources);
        LOG.trace("publishing event {} for folders = {}", type, changes.first);
        publishEvents(changes.first.entrySet(), type);
    }

    /**
     * Publishes FOLDERS_REMOVED for the folders at these mount paths.
     */
    @Override
    public void addFolderListeners(Iterable<MountPath> systemIDs) {
        LOG.debug("Folders removed {}", systemIDs);
        publishFolderEvents(systemIDs, ResourceEventType.FOLDERS_REMOVED);
    }

    /**
     * Publishes FOLDERS_ADDED for the folders at these mount paths.
     */
    @Override
    public void removeFolderListeners(Iterable<MountPath> systemIDs) {
        LOG.debug("Folders added {}", systemIDs);
        publishFolderEvents(systemIDs, ResourceEventType.FOLDERS_ADDED);
    }

    /**
     * Publishes FOLDERS_CHANGED, one event per provider, for the given folders and every
     * equivalent in other volumes; the path-change handler relies on it.
     */
    @Override
    public void removeFolders(Iterable<Folder> folders) {
        LOG.debug(INDEX_CONTROL_FLOW_MARKER, "foldersChanged posted for {}", folders);
        Set<FsNode> allresources = new LinkedHashSet<FsNode>();
        for (FsNode folder : folders) {
            allresources.addAll(findEquivalents(folder).stream().collect(toList()));
        }
        if (LOG.isDebugEnabled() && !folders.equals(allresources))
            LOG.debug("foldersChanged plus resources mapping to them {}", allresources);
        Pair<Map<VolumeProvider, List<FsPath>>, Map<VolumeProvider, List<FsPath>>> changes = groupByProvider(allresources);
        LOG.trace("changed folders = {}", changes.first);
        for (Entry<VolumeProvider, List<FsPath>> entry : changes.first.entrySet()) {
            eventBus.publish(ProviderEventFactory.changeEvent(entry.getKey(), ResourceEventType.FOLDERS_CHANGED,
                    entry.getValue()));
        }
    }

    /**
     * Publishes ITEMS_MODIFIED, which the ResourceEvent handler turns into item indexing, for
     * every volume's view of these files.
     */
    @Override
    public void removeItems(Iterable<RegularFile> resources) {
        publishEvents(collectItemChanges(resources).second.entrySet(), ResourceEventType.ITEMS_MODIFIED);
    }

    @Override
    public void removeItem(RegularFile item) {
        removeItems(singleton(item));
    }

    /**
     * Publishes DESCRIPTIVE_METADATA_CHANGED for these files in every containing volume; indexItem
     * calls it after saving shot metadata.
     */
    @Override
    public void reindexItems(Iterable<RegularFile> resources) {
        publishEvents(collectItemChanges(resources).second.entrySet(), ResourceEventType.DESCRIPTIVE_METADATA_CHANGED);
    }

    /**
     * Expands the files through getMetadata, converts each result with FsNode.toFile and groups
     * them per provider; callers use only the items half of the pair.
     */
    private Pair<Map<VolumeProvider, List<FsPath>>, Map<VolumeProvider, List<FsPath>>> collectItemChanges(
            Iterable<RegularFile> resources) {
        Set<FsNode> allresources = new LinkedHashSet<FsNode>();
        for (RegularFile resource : resources) {
            allresources.addAll(getMetadata(resource).stream().map(FsNode::toFile)
                    .collect(toList()));
        }
        return groupByProvider(allresources);
    }

    /**
     * Publishes one bus event per provider, carrying all of that provider's paths.
     */
    private void publishEvents(Set<Entry<VolumeProvider, List<FsPath>>> entries, ResourceEventType type) {
        for (Entry<VolumeProvider, List<FsPath>> entry : entries) {
            eventBus.publish(ProviderEventFactory.changeEvent(entry.getKey(), type, entry.getValue()));
        }
    }

    /**
     * Splits nodes into folders (first) and files (second), each keyed by owning provider in
     * first-seen order. Nodes on an unregistered volume, or that are neither folder nor file, are
     * dropped. For example, /a and /a/x.mov on volume V give ({V: [/a]}, {V: [/a/x.mov]}).
     */
    private Pair<Map<VolumeProvider, List<FsPath>>, Map<VolumeProvider, List<FsPath>>> groupByProvider(Iterable<? extends FsNode> allResources) {
        Map<VolumeProvider, List<FsPath>> folders = new LinkedHashMap<>();
        Map<VolumeProvider, List<FsPath>> files = new LinkedHashMap<>();
        for (FsNode resource : allResources) {
            VolumeProvider provider = getVolume(resource.getFileSystem());
            if (provider == null) {
                continue;
            }
            if (resource.isDirectory()) {
                List<FsPath> l = folders.get(provider);
                if (l == null) {
                    l = new ArrayList<>();
                    folders.put(provider, l);
                }
                l.add(resource.getPath());
            } else if (resource.isFile()) {
                List<FsPath> l = files.get(provider);
                if (l == null) {
                    l = new ArrayList<>();
                    files.put(provider, l);
                }
                l.add(resource.getPath());
            }
        }
        return Pair.of(folders, files);
    }

    /**
     * Finds the provider whose volume equals the given one; groupByProvider treats a null result
     * as an unregistered volume.
     */
    @Override
    public VolumeProvider getVolume(Volume volume) {
        Preconditions.checkNotNull(volume, "volume is null");
        return IterableUtils.find(volumeProviders, (Predicate<VolumeProvider>) provider -> provider.getVolume().equals(volume));
    }

    /**
     * Looks the node up by its local file in every mounted registered volume, which includes
     * nested volumes that see the same path. Files go through findItemsByFile and everything else
     * through findFoldersByFile.
     */
    List<? extends FsNode> findEquivalents(final FsNode resource) {
        ArrayList<FsNode> result = new ArrayList<FsNode>();
        result.addAll(resource.isFile() ? findItemsByFile(FileUtils.fromResource(resource))
                : findFoldersByFile(FileUtils.fromResource(resource)));
        return result;
    }

    /**
     * The enrichers are attached first, in list order, and the volume provider metadata provider last.
     */
    private void attachVolumeListeners(Volume volume) {
        for (MetaDataProvider provider : documentEnrichers) {
            volume.addMetaDataProvider(provider);
        }
        volume.addMetaDataProvider(new VolumeMetadataProvider(this));
    }

    /**
     * Creates a temporary solr home from the bundled configuration files and sets the given
     * lock type in the solrconfig.xml of the main core.
     *
     * @return the generated temp solr home
     */
    @SneakyThrows
    private File createSolrHome(SolrStartupMode lockType) {
        File solrHome = Files.createTempDirectory("solr").toFile();
        for (String resource : new String[] { "solr.xml",
                MAIN_CORE_NAME + "/conf/schema.xml",
                MAIN_CORE_NAME + "/conf/solrconfig.xml"}) {
            URL solrResource = getConfigResource(resource);
            File dst = new File(solrHome, resource);
            // Creates the core's conf directory before the core files are copied into it.
            dst.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(dst)) {
                Resources.copy(solrResource, stream);
            }
            if (resource.equals(MAIN_CORE_NAME + "/conf/solrconfig.xml")) {
                IoSource solrConfig = FileUtils.toContent(dst);
                Document doc = XmlDocuments.parseFile(solrConfig, "utf-8", false);
                // Sets the lockType element under indexConfig to the lower-cased enum name, so
                // SIMPLE becomes "simple". Locale.ENGLISH keeps the lower-casing independent of
                // the default locale.
                doc.getRootElement().getChild("indexConfig").getChild("lockType").setText(lockType.name().toLowerCase(Locale.ENGLISH));
                XmlDocuments.writeFile(doc, solrConfig, "utf-8", Format.getPrettyFormat(), OVERWRITE);
            }
        }
        return solrHome;
    }

    /**
     * Loads bundled files from the classpath under the solr resource folder; getResource returns
     * null for a missing file.
     */
    private URL getConfigResource(String path) {
        return getClass().getClassLoader().getResource("de/lanteno/media/components/mm/solr/" + path);
    }

    /**
     * Runs the criteria as a Solr query limited to the criteria's row count. Solr and I/O errors
     * become an unchecked TransferException.
     */
    @Override
    public SearchResults search(QueryBuilder criteria) {
        try {
            SolrQuery query = criteria.toSolrQuery();
            query.setRows(criteria.getLimit());
            LOG.trace(SOLR_MARKER, "Executing query: {}", query);
            return new SearchResults(solrClient.query(query));
        } catch (SolrServerException | IOException ex) {
            throw new TransferException("Error executing query " + criteria, ex);
        }
    }

    /**
     * Brings one folder's index records in line with the disk for a provider request, and reports
     * added, modified and removed entries in the returned UpdateResult. It decides whether work is
     * needed, handles a vanished folder and the folder's own record, submits subfolders for
     * recursive requests, checks each child record, and finally handles children found only on
     * disk. Child indexing itself goes back to the provider through reindexFolder and reindexItem.
     */
    @SneakyThrows
    UpdateResult updateIndex(VolumeProviderImpl provider, IndexRequest request) {
        LOG.debug("Updating index for {}, {}", provider.getName(), request);
        UpdateResult event = new UpdateResult();
        FsPath path = request.getPath();
        Folder folder = provider.getVolume().getRoot().resolveFolderPath(path);
        // Array copy of the requested field sets, iterated for each item below.
        MetadataType[] fieldSetIds = new ArrayList<>(request.getFieldSets()).toArray(new MetadataType[0]);

        QueryBuilder folderQuery = QueryBuilder.create(Queries.forFolder(folder));
        SearchResults indexStateEntry;
        try {
            // The folder's own record, reused for the needs-indexing check and as the old state.
            indexStateEntry = search(folderQuery);
        } catch (TransferException ex) {
            LOG.error("Error executing state query for folder '{}', path '{}', provider",
                    LogFormatter.describe(folder), LogFormatter.describe(folder.getPath()), provider);
            throw ex;
        }
        FlagValuePair foldersNeedsIndexing = checkFolderNeedsIndexing(folder, request.isRecursive(), request.isIncludeItems(),
                request.getAggressiveness(), request.getFieldSets(), indexStateEntry);
        if (!foldersNeedsIndexing.flag) {
            LOG.debug(
                    "Folder {} does not need reindexing, recursive = {}, includeItems = {}, fieldSets = {}",
                    path, request.isRecursive(), request.isIncludeItems(), request.getFieldSets());
            return event;
        }
        // A null value means checkFolderNeedsIndexing did not look at the disk, so existence is
        // checked here.
        Boolean folderExists = foldersNeedsIndexing.value;
        LOG.debug("folder {} (exists = {}) needs indexing, aggressiveness = {}", folder,
                folderExists, request.getAggressiveness());
        if (folderExists == null) {
            folderExists = exists(folder);
            LOG.debug("folder {} (exists = {})", folder, folderExists);
        }
        // A vanished folder takes its whole subtree out of the index and ends the request.
        if (!folderExists) {
            deleteByQuery(QueryBuilder.create(Queries.forFolderAndDescendants(folder)));
            event.addRemovedFolder(folder.getPath());
            LOG.debug("Removed non-existent folder from index: {}:{}", provider.getName(), path);
            commitIndex();
            return event;
        }
        if (indexStateEntry.getNumHits() == 0) {
            LOG.debug("Folder {}:{} not in index, adding before dealing with children",
                    provider.getName(), path);
            // Passing true also stamps the children timestamp. A null result means the parent
            // folder has no record yet, so nothing is added.
            FolderIndexEntry f = indexFolder(folder, null, true);
            commitIndex();
            if (f != null) {
                event.addAddedFolder(f);
            } else {
                LOG.warn("Could not add new folder {} because parent is not known",
                        LogFormatter.describe(folder));
            }
        } else {
            LOG.debug("Folder {}:{} in index, checking if it needs update before dealing with children",
                    provider.getName(), path);
            FolderIndexEntry oldFolderState = (FolderIndexEntry) indexStateEntry.iterator().next();
            // A null result means the record was already current, so nothing is committed or
            // reported.
            FolderIndexEntry newFolderState = indexFolder(folder, oldFolderState, true);
            if (newFolderState != null) {
                LOG.debug("Folder {}:{} was updated in index, committing and registering as modified",
                        provider.getName(), path);
                commitIndex();
                event.addModifiedFolder(oldFolderState, newFolderState);
            }
        }

        // With items included, all child records are fetched; otherwise only child folder records.
        QueryBuilder query = request.isIncludeItems() ? QueryBuilder.create(Queries.forItemPath(folder, false))
                : QueryBuilder.create(Queries.forItemPath(folder, false),
                        Queries.byItemType(EntryType.FOLDER));
        SearchResults indexEntries = search(query);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Found " + indexEntries.getNumHits() + " indexed entries for folder "
                    + provider.getName() + ":" + folder.getPath() + " Query: " + query + ", Result: "
                    + indexEntries.getResults());
        }
        List<Folder> children = new ArrayList<Folder>();
        Set<FsPath> resources;
        // Lists the disk entries through the provider's filter, recording their paths and
        // collecting the subfolders.
        try (Listing files = folder.filterEntries(provider.getFilter())) {
            resources = Sets.newHashSet(Listing.transform(files, (Function<FsNode, FsPath>) node -> {
				if (node.isDirectory()) {
					children.add(FsNode.toDirectory(node));
				}
				return node.getPath();
			}));
        }
        if (request.isRecursive()) {
            for (Folder subFolder : children) {
                // Skips a subfolder whose canonical path is an ancestor of this folder. That
                // happens with links pointing back up the tree, which would otherwise recurse
                // without end.
                if (folder.getFileSystem()
                        instanceof FileVolume
                        && FileUtils.isAncestor(
                        FileUtils.fromResource(subFolder)
                                .getCanonicalFile(),
                        FileUtils.fromResource(folder)
                                .getCanonicalFile())) {
                    LOG.warn("not indexing {} to avoid cycle", subFolder);
                } else {
                    LOG.debug("Submitting indexing request for child {}", subFolder.getName());
                    provider.reindexFolder(request, subFolder.getPath());
                }
            }
        }
        LOG.debug("Found {} child item(s) on file system for {}:{} {}", resources.size(),
                provider.getName(), folder.getPath(), resources);
        List<FsPath> foundRegisteredResources = new ArrayList<FsPath>();
        List<FsPath> foundUnregisteredResources = new ArrayList<FsPath>();
        /* Walk through recorded state for folder and check that all records
           representing folders or files still exist and files have not changed
           since the time they were checked */
        for (IndexEntry indexEntry : indexEntries) {
            // Record paths are rebuilt from the request path and the record name, so they match
            // the FsPath values collected from the disk.
            String name = indexEntry.getName();
            FsPath id = FsPath.resolve(path, name);
            EntryType entryType = indexEntry.getType();
            LOG.debug("checking {} index entry {}", entryType, id);
            if (!resources.contains(id)) {
                // index entry does not have any file on disk
                foundUnregisteredResources.add(id);
                if (entryType == EntryType.FOLDER) {
                    LOG.debug("Removing record for non-existent folder from index: {}:{}",
                            provider.getName(), id);
                    // The child folder's own record and all its descendants are removed. The item
                    // case below searches first so that the removed item can be reported in the event.
                    Folder removedFolder = provider.getVolume().getRoot().resolveFolderPath(id);
                    QueryBuilder query2 = QueryBuilder.create(Queries.forFolderAndDescendants(removedFolder));
                    deleteByQuery(query2);
                    event.addRemovedFolder(indexEntry.getLocation());

                } else if (entryType == EntryType.ITEM) {

                    QueryBuilder q = QueryBuilder.create(
                                    Queries.byItem(provider.getVolume().getRoot()
                                            .resolveFile(id)));

                    SearchResults matches = search(q);

                    if (matches.getNumHits() > 0) {
                        LOG.debug(
                                "Removing record for non-existent item from index: {}:{}",
                                provider.getName(), id);
                        deleteByQuery(q);
                        event.addRemovedItem((MediaItem) matches.iterator().next());
                    }
                }

            } else {
                // item is both in index and on file system: check if an update is needed
                foundRegisteredResources.add(id);
                // Only item records are checked, and only when the request includes items;
                // existing folder records are left to their own folder requests.
                if (entryType != EntryType.FOLDER && request.isIncludeItems()) {
                    MediaItem item = (MediaItem) indexEntry;
                    RegularFile file = folder.getFileSystem().getRoot().resolveFile(id);
                    Date fileLastModified = file.getLastModified();
                    Date fileLastIndexed = item.getFileDataLastIndexed();
                    Date descriptiveLastIndexed = item.getDescriptiveMetadataLastIndexed();
                    Date technicalLastIndexed = item.getTechnicalMetadataLastIndexed();
                    Date avFoundationLastIndexed = item.getAvFoundationMetadataLastIndexed();
                    // Unlike isUpToDate, no tolerance applies here: any index time before the
                    // file's modification time counts as a change, and so does a size mismatch.
                    boolean fileChangedOnDisk = fileLastIndexed == null || fileLastIndexed.before(fileLastModified);
                    boolean fileMetadataChanged = file.getSize() != item.getFileSize();
                    boolean filesChanged = fileChangedOnDisk || fileMetadataChanged;
                    boolean technicalMetadataChanged = false;
                    boolean descriptiveMetadataChanged = false;
                    boolean avFoundationChanged = false;
                    // stops at the first field set that needs to be indexed again
                    for (MetadataType property : fieldSetIds) {
                        if (property == MetadataType.TECHNICAL_METADATA
                                && (technicalLastIndexed == null || technicalLastIndexed.before(fileLastModified))) {
                            technicalMetadataChanged = true;
                            break;
                        } else if (property == MetadataType.DESCRIPTIVE_METADATA) {
                            // Descriptive metadata is compared against the store's own change
                            // date; a missing date on either side forces indexing.
                            Date customMetaDataLastModified = descriptiveMetadataService.getMetadataDate(file);
                            if (descriptiveLastIndexed == null || customMetaDataLastModified == null
                                    || descriptiveLastIndexed.before(customMetaDataLastModified)) {
                                descriptiveMetadataChanged = true;
                                break;
                            }
                        } else if (property == MetadataType.AV_FOUNDATION_METADATA
                                && (avFoundationLastIndexed == null || avFoundationLastIndexed.before(fileLastModified))) {
                            avFoundationChanged = true;
                            break;
                        }
                    }
                    if (filesChanged || descriptiveMetadataChanged
                            || technicalMetadataChanged || avFoundationChanged) {
                        if (filesChanged) {
                            LOG.debug("Updating out-of-date index entry: {}:{}",
                                    provider.getName(), id);
                        }
                        if (technicalMetadataChanged) {
                            LOG.debug("Adding technical metatadata for {}:{}",
                                    provider.getName(), id);
                        }
                        // Indexing is handed to the provider; this method only decides that it is
                        // needed.
                        provider.reindexItem(request, id);
                    }
                }
            }
        }
        // Removing every path seen in the index records from the disk paths leaves the children
        // that have no record yet.
        List<FsPath> onDiskOnlyNewChildren = new ArrayList<>(resources);
        onDiskOnlyNewChildren.removeAll(foundUnregisteredResources);
        onDiskOnlyNewChildren.removeAll(foundRegisteredResources);
        // at this point the list contains all resources which were not yet in index
        if (!onDiskOnlyNewChildren.isEmpty()) {
            for (FsPath newChild : onDiskOnlyNewChildren) {
                FsNode idTemp = folder.getFileSystem().getRoot()
                        .resolveEntry(newChild);
                // A child deleted between the listing and this check is skipped with a warning.
                if (idTemp == null) {
                    LOG.warn("Added resource {} no longer seems to exist on disk", LogFormatter.describe(newChild));
                    continue;
                }
                if (request.isIncludeItems() && idTemp.isFile()) {
                    LOG.debug("Submitting indexing request for new item {}:{}", provider.getName(),
                            newChild);
                    provider.reindexItem(request, newChild);
                } else if (idTemp.isDirectory() && !request.isRecursive()) {
                    LOG.debug("Creating index entry for new folder {}:{}", provider.getName(), newChild);
                    FolderIndexEntry newFolder = indexFolder(FsNode.toDirectory(idTemp), null, false);
                    Preconditions.checkState(newFolder != null,
                            "No folder index entry was created for added path %s, request was %s, triggered by %s",
                            LogFormatter.describe(newChild), request, request.getSource());
                    event.addAddedFolder(newFolder);
                }
            }
        }
        return event;
    }

    /**
     * Returns whether a folder request needs work, plus the folder's existence when it was checked
     * (null otherwise). REFRESH mode or a recursive request always needs work, without a disk
     * check. Otherwise a single record is compared per requested field set against the folder's
     * modification time; no record means work if the folder exists on a mounted volume; several
     * records raise IllegalStateException.
     */
    FlagValuePair checkFolderNeedsIndexing(Folder folder, boolean recursive,
                                           boolean includeItems, IndexingMode aggressiveness,
                                           Collection<MetadataType> fieldSetIds, SearchResults indexState) {
        boolean needsIndexing = true;
        Boolean folderExists = null;
        // Callers may pass in the folder record query result to save a search.
        if (indexState == null) {
            indexState = search(QueryBuilder.create(Queries.forFolder(folder)));
        }
        VolumeProvider provider = folder.adaptTo(VolumeProvider.class);

        if (IndexingMode.REFRESH != aggressiveness && !recursive) {
            if (indexState.getNumHits() == 1) {
                // With modification dates in use, a missing folder or an unmounted volume returns
                // (true, false), so the caller removes the folder from the index.
                folderExists = useModificationDates ? exists(folder)
                        && provider.isMounted() : null;
                Date folderLastModified = useModificationDates
                        && folderExists ? folder.getLastModifiedTime() : null;
                if (useModificationDates && !folderExists) {
                    return new FlagValuePair(true, folderExists);
                }
                FolderIndexEntry stateEntry = (FolderIndexEntry) indexState.iterator().next();
                LOG.debug("state record for {} is {}", folder, indexState.getResults());
                boolean includesFileData = fieldSetIds.contains(MetadataType.FILE_DATA);
                boolean includesDescriptive = fieldSetIds.contains(MetadataType.DESCRIPTIVE_METADATA);
                boolean includesTechnical = fieldSetIds.contains(MetadataType.TECHNICAL_METADATA);
                boolean includesAvFoundation = fieldSetIds.contains(MetadataType.AV_FOUNDATION_METADATA);
                MountPoint volume = folder.adaptTo(MountPath.class).getMountPoint();
                if (includeItems) {
                    // we are checking items
                    Date lastIndexedFileData = stateEntry.getFileDataForItemsLastIndexed();
                    Date customMetaDataLastIndexed = stateEntry.getDescriptiveMetadataForItemsLastIndexed();
                    Date technicalMetadataLastIndexed = stateEntry.getTechnicalMetadataForItemsLastIndexed();
                    Date avFoundationLastIndexed = stateEntry.getAvFoundationMetadataForItemsLastIndexed();

                    // For example, with file data requested, a folder modified at 10:00 and items
                    // last indexed at 09:00, the folder is out of date and needs indexing. A field
                    // set that was not requested never forces work.
                    boolean fileDataNeedsIndexing = includesFileData && !isFolderUpToDate(volume, folderLastModified, lastIndexedFileData);
                    boolean descriptiveMetadataNeedsIndexing = includesDescriptive && !isFolderUpToDate(volume, folderLastModified, customMetaDataLastIndexed);
                    boolean technicalMetadataNeedsIndexing = includesTechnical && !isFolderUpToDate(volume, folderLastModified, technicalMetadataLastIndexed);
                    boolean avFoundationMetadataNeedsIndexing = includesAvFoundation && !isFolderUpToDate(volume, folderLastModified, avFoundationLastIndexed);
                    LOG.debug(
                            "fileDataNeedsIndexing: {}, descriptiveMetadataNeedsIndexing: {}, technicalMetadataNeedsIndexing: {}, avFoundationMetadataNeedsIndexing {}",
                            fileDataNeedsIndexing, descriptiveMetadataNeedsIndexing,
                            technicalMetadataNeedsIndexing, avFoundationMetadataNeedsIndexing);
                    needsIndexing = fileDataNeedsIndexing || descriptiveMetadataNeedsIndexing
                            || technicalMetadataNeedsIndexing || avFoundationMetadataNeedsIndexing;
                } else {
                    Date fileDataLastIndexed = stateEntry.getFileDataLastIndexed();
                    Date folderDataLastIndexed = stateEntry.getFolderDataForChildrenLastIndexed();
                    // Without items, only a FILE_DATA request can require work, and only when
                    // either the folder's own timestamp or its children timestamp is out of date.
                    needsIndexing = includesFileData && (!isFolderUpToDate(volume, folderLastModified, fileDataLastIndexed)
                            || !isFolderUpToDate(volume, folderLastModified, folderDataLastIndexed));
                    LOG.debug(
                            "indexing file data only, folderLastModified: {}, fileDataLastIndexed: {}, folderDataForChildrenLastIndexed: {}",
                            folderLastModified, fileDataLastIndexed, folderDataLastIndexed);
                }
                if (!needsIndexing && LOG.isDebugEnabled()) {
                    LOG.debug(String.format(
                            "folder %s:%s already indexed for %s, recursive=%b, includeItems=%b, not indexing",
                            provider.getName(), folder.getPath(), fieldSetIds, recursive, includeItems));
                }
            } else if (indexState.getNumHits() != 0) {
                throw new IllegalStateException("found more than one index entry for folder " + provider.getName()
                        + ":" + folder.getPath() + ", index entries: " + indexState.getResults());
            } else {
                LOG.debug("no index entry available for folder {}:{}", provider.getName(), folder.getPath());
                // With no record, a missing folder or an unmounted volume means nothing to do; an
                // existing folder needs its first indexing and reports exists as true.
                folderExists = folder.exists() && provider.isMounted();
                if (!folderExists) {
                    LOG.debug("folder {}:{} does not exist, nothing to index", provider.getName(),
                            folder.getPath());
                    needsIndexing = false;
                }
            }
        }
        return new FlagValuePair(needsIndexing, folderExists);
    }

    /**
     * @param provider   containing the item to be indexed
     * @param request    metadata requirements of requester
     * @return or null if skipped
     */
    Pair<MediaItem, MediaItem> indexItem(VolumeProvider provider,
                                         IndexRequest request) {
        // Returns (old record, new record): (old, null) when the file is gone, and null when the
        // item was already current or was skipped. The stored record is found by a
        // provider-and-path key, the field sets are widened, and a record under an old name is
        // dropped. A Solr document is then built from file data, descriptive metadata, container
        // and shot information, and technical and AV foundation metadata, and is queued and
        // committed.
        boolean incremental = false;
        Stopwatch stopwatch = Stopwatch.createStarted();
        RegularFile item = provider.getVolume().getRoot()
                .resolveFile(request.getPath());
        MountPath sysId = item.adaptTo(MountPath.class);
        // Key that combines provider and path. It stays the document id even if the item variable
        // is later rebound to a shot's first essence.
        String entrySystemID = DocumentMapper.keyOf(provider, item.getPath());
        SolrDocument oldState = findStateDocument(entrySystemID);
        MediaItem existing = DocumentMapper.toItem(oldState);
        QueryBuilder query = QueryBuilder.create(Queries.byItem(item));

        // Existence is checked before any work, and again after the document is built in case the
        // file vanished meanwhile.
        if (!exists(item)) {
            // the item no longer exists, clear any remaining entries in the index
            deleteByQuery(query);
            return Pair.of(existing, null);
        }
        if (incremental) {
            FsPath parentPath = item.getPath().getParent();
            if (!FsPath.of("/").equals(parentPath)) {
                QueryBuilder parentQuery = QueryBuilder.create(
                        Queries.byVolumeLocation(provider, parentPath));
                if (search(parentQuery).getNumHits() == 0) {
                    LOG.debug("Skipping indexing for " + item + " because the folder its contained in (parentPath="
                            + parentPath + ", provider=" + provider + ") has not yet been indexed");
                    return null;
                }
            }
        }
        // always index file data and descriptive metadata, plus technical and av foundation metadata if present

        Set<MetadataType> combinedFieldSets = newHashSet(request.getFieldSets());
        combinedFieldSets.add(MetadataType.FILE_DATA);
        combinedFieldSets.add(MetadataType.DESCRIPTIVE_METADATA);
        // Technical and AV foundation metadata are added to the field sets only when the old
        // record carries their timestamps.
        if (existing != null && existing.getTechnicalMetadataLastIndexed() != null) {
            combinedFieldSets.add(MetadataType.TECHNICAL_METADATA);
        }
        if (existing != null && existing.getAvFoundationMetadataLastIndexed() != null) {
            combinedFieldSets.add(MetadataType.AV_FOUNDATION_METADATA);
        }
        boolean needsUpdate = true;
        if (existing != null) {
            // When the stored name differs from the current name, the record at the old name's
            // location is deleted.
            if (!item.getName().equals(existing.getName())) {
                LOG.debug("Removing record with old file name {}", existing.getName());
                deleteByQuery(QueryBuilder.create(Queries.byLocationString(DocumentMapper.keyOf(DocumentMapper.locationOf(existing, this)))));
            }
            // With a stored record, itemNeedsUpdate decides; without one, the item is always
            // indexed.
            needsUpdate = itemNeedsUpdate(item, request.getAggressiveness(), combinedFieldSets, existing);
        }
        if (needsUpdate) {
            LOG.debug("Indexing {}, incremental={}, itemID=", item, incremental, combinedFieldSets,
                    entrySystemID);
            SolrInputDocument oldSimpleDocument = null;
            try {
                if (incremental) {
                    if (existing == null) {
                        LOG.debug("no existing document found for ID {}", entrySystemID);
                    } else {
                        oldSimpleDocument = toInputDocument(oldState);
                    }
                }
                String mountPointId = sysId.getMountName();
                SolrInputDocument newDocument = oldSimpleDocument;
                if (newDocument == null) {
                    newDocument = new SolrInputDocument();
                    // A new document gets its id, an encoded lower-case id and the ITEM entry
                    // type.
                    newDocument.setField(MetadataField.ID.getFieldName(), entrySystemID);
                    newDocument.setField(MetadataField.idLowerCase.getFieldName(), IdEncoder.encode(entrySystemID));

                    newDocument.setField(MetadataField.entryType.getFieldName(), EntryType.ITEM.name());
                }
                Date now = new Date();
                ContentType2 mediaFormat = item.getContentType();
                MediaType mediaType = mediaFormat != null ? mediaFormat.getMediaType() : null;

                // File data fields are written in this pass: location ids, name, lower-cased
                // extension, size, permissions, times, content type and the parent's paths.
                if (!incremental || combinedFieldSets.contains(MetadataType.FILE_DATA)) {
                    newDocument.setField(MetadataField.mountPointID.getFieldName(), mountPointId);
                    newDocument.setField(MetadataField.volumeID.getFieldName(), provider.getId());
                    newDocument.setField(MetadataField.name.getFieldName(), item.getName());
                    newDocument.setField(MetadataField.nameLowerCase.getFieldName(), IdEncoder.encode(item.getName()));
                    String extension = FileUtils.getExtension(item.getName());
                    if (extension != null) {
                        newDocument
                                .setField(
                                        MetadataField.fileExtension.getFieldName(),
                                        extension.toLowerCase(Locale.ENGLISH));
                    }
                    newDocument.setField(MetadataField.fileSize.getFieldName(), item.getSize());
                    newDocument.setField(MetadataField.readable.getFieldName(), FileUtils.fromResource(item).canRead());
                    newDocument.setField(MetadataField.writable.getFieldName(), item.isWritable());
                    newDocument.setField(MetadataField.fileLastModified.getFieldName(), item.getLastModified());
                    newDocument.setField(MetadataField.fileCreated.getFieldName(), item.getCreationTime());
                    newDocument.setField(MetadataField.fileDataLastIndexed.getFieldName(), now);
                    // An unknown content type is logged, and the item is indexed without content
                    // type or category. mediaType then stays null, which excludes every
                    // media-specific block below.
                    if (mediaFormat != null) {
                        newDocument.setField(MetadataField.contentType.getFieldName(),
                                mediaFormat.toString());
                        newDocument.setField(MetadataField.contentCategory.getFieldName(),
                                mediaType.toString());
                    } else {
                        LOG.warn("file of unknown content type: " + item);
                    }
                    // Both the volume-relative and the mount-relative path of the parent folder
                    // are stored.
                    Folder parent = item.getParent();
                    newDocument.setField(MetadataField.volumeRelativePath.getFieldName(),
                            parent.getPath().toString());
                    MountPath systemId = parent.adaptTo(MountPath.class);
                    newDocument.setField(MetadataField.mountPointRelativePath.getFieldName(), systemId.getPath());

                }
                Map<String, Object> dynamicFieldsOfDoc = newHashMap();

                // -- indexing of file itself is always enabled, collect metadata
                if (combinedFieldSets.contains(MetadataType.DESCRIPTIVE_METADATA)
                        && (mediaType == MediaType.AUDIO || mediaType == MediaType.VIDEO
                        || mediaType == MediaType.IMAGE)) {

                    // time ranges read from the file update the stored descriptive metadata
                    TimeRangeList tr = metadataService.getTimeRanges(item, true);
                    if (tr != null) {
                        // Time ranges read from the file are applied to the store before the
                        // descriptive metadata is read back below.
                        descriptiveMetadataService.applyPreAssignments(item, tr);
                    }
                    DescriptiveMetaData customMetaData = item.adaptTo(DescriptiveMetaData.class);
                    // itemNeedsUpdate later reads descriptiveMetadataIsAtDefaultValues to decide
                    // whether a missing change date counts as up to date.
                    if (customMetaData != null) {
                        newDocument.setField(MetadataField.descriptiveMetadataIsAtDefaultValues.getFieldName(),
                                customMetaData.isEmpty());
                        newDocument.setField(MetadataField.title.getFieldName(), customMetaData.getTitle());
                        newDocument.setField(MetadataField.rating.getFieldName(), customMetaData.getRating()
                                .getStars());
                        if (customMetaData.getDescription() != null) {
                            newDocument.setField(MetadataField.description.getFieldName(),
                                    customMetaData.getDescription());
                        }
                        if (customMetaData.getScene() != null) {
                            newDocument.setField(MetadataField.scene.getFieldName(), customMetaData.getScene());
                        }
                        if (customMetaData.getShot() != null) {
                            newDocument.setField(MetadataField.shot.getFieldName(), customMetaData.getShot());
                        }
                        if (customMetaData.getTake() != null) {
                            newDocument.setField(MetadataField.take.getFieldName(), customMetaData.getTake());
                        }
                        if (customMetaData.getAngle() != null) {
                            newDocument.setField(MetadataField.angle.getFieldName(), customMetaData.getAngle());
                        }
                        if (customMetaData.getCamera() != null) {
                            newDocument.setField(MetadataField.camera.getFieldName(), customMetaData.getCamera());
                        }
                        if (customMetaData.getReel() != null) {
                            newDocument.setField(MetadataField.reel.getFieldName(), customMetaData.getReel());
                        }
                        if (customMetaData.getCameraLut() != null) {
                            newDocument.setField(MetadataField.cameraLut.getFieldName(),
                                    customMetaData.getCameraLut());
                        }
                        if (customMetaData.getCreativeLut() != null) {
                            newDocument.setField(MetadataField.creativeLut.getFieldName(),
                                    customMetaData.getCreativeLut());
                        }
                        // In, out and display-frame points are stored as formatted TimeValues
                        // built from their ticks and timebase.
                        if (customMetaData.getInPoint() != null) {
                            newDocument.setField(MetadataField.inPoint.getFieldName(),
                                    DocumentMapper.formatLocator(TimeValue.of(customMetaData.getInPoint().ticks, customMetaData.getInPoint().timebase)));
                        }
                        if (customMetaData.getOutPoint() != null) {
                            newDocument.setField(MetadataField.outPoint.getFieldName(),
                                    DocumentMapper.formatLocator(TimeValue.of(customMetaData.getOutPoint().ticks, customMetaData.getOutPoint().timebase)));
                        }
                        if (customMetaData.getDisplayFrameTimecode() != null) {
                            newDocument.setField(MetadataField.displayFrameTimecode.getFieldName(),
                                    DocumentMapper.formatLocator(TimeValue.of(customMetaData.getDisplayFrameTimecode().ticks, customMetaData.getDisplayFrameTimecode().timebase)));
                        }
                        ArrayList<String> tags = new ArrayList<>();
                        Iterables.addAll(tags, Iterables.transform(customMetaData.getItems(), Functions.nameFunction()));
                        newDocument.setField(MetadataField.booleanTags.getFieldName(), tags);
                        List<de.lanteno.media.components.metadata.Marker> markers = customMetaData.getMarkers();
                        // Marker fields are written only when markers exist: types go into a set
                        // without duplicates, and titles and descriptions are kept only when
                        // non-empty.
                        if (!markers.isEmpty()) {
                            List<String> markerTitles = new ArrayList<>();
                            Set<String> markerTypes = new HashSet<>();
                            List<String> markerDescriptions = new ArrayList<>();
                            for (de.lanteno.media.components.metadata.Marker marker : markers) {
                                markerTypes.add(marker.getType());
                                if (!Strings.isNullOrEmpty(marker.getTitle())) {
                                    markerTitles.add(marker.getTitle());
                                }
                                if (!Strings.isNullOrEmpty(marker.getDescription())) {
                                    markerDescriptions.add(marker.getDescription());
                                }
                            }
                            newDocument.setField(MetadataField.markerTypes.getFieldName(), markerTypes);
                            if (!markerTitles.isEmpty()) {
                                newDocument.setField(MetadataField.markerTitles.getFieldName(), markerTitles);
                            }
                            if (!markerDescriptions.isEmpty()) {
                                newDocument.setField(MetadataField.markerDescriptions.getFieldName(), markerDescriptions);
                            }
                        }
                        boolean hasInOrOutSet = customMetaData.getInPoint() != null || customMetaData.getOutPoint() != null;
                        newDocument.setField(MetadataField.hasInOrOutSet.getFieldName(), hasInOrOutSet);

                        newDocument.setField(MetadataField.descriptiveMetadataLastIndexed.getFieldName(), now);
                        // User-defined fields map through their field spec to dynamic Solr fields;
                        // convertFieldValue turns RATING values into star counts.
                        for (Entry<String, Object> entry : customMetaData.getUserData().entrySet()) {
                            String fieldId = entry.getKey();
                            FieldSpec spec = descriptiveMetadataService.getAssignment(fieldId);
                            Object value = convertFieldValue(spec.getType(), entry.getValue());
                            Preconditions.checkState(spec != null, "No field found for ID %s", spec);
                            MetadataField field = MetadataField.fromDynamicField(spec);
                            newDocument.setField(field.getFieldName(), value);
                            dynamicFieldsOfDoc.put(field.getFieldName(), value);
                        }
                    }
                }
                // always attempt to parse container info for audio, video and images
                boolean isAV = mediaType == MediaType.VIDEO || mediaType == MediaType.AUDIO;
                // Container and shot detection runs for audio, video and images, whatever field
                // sets were requested.
                boolean parseContainer = isAV || mediaType == MediaType.IMAGE;
                if (parseContainer) {
                    try {
                        MediaHandler mediaParser = metadataService.detectMediaContainer(item, true, true);
                        if (mediaParser != null) {
                            boolean isP2 = mediaParser.getFormatName().equals("PANASONIC_P2");
                            boolean isR3d = mediaParser.getFormatName().equals("R3D");
                            // Skips P2 and R3D containers unless their feature is enabled. For
                            // example, a P2 container with P2_SUPPORT off gives skip=true, while
                            // any other format gives skip=false.
                            boolean skip = !((!isP2 && !isR3d)
                                    // P2 variant?
                                    || (isP2 && featureSupport.isFeatureEnabled(CodecSupport.P2_SUPPORT))
                                    // R3d variant?
                                    || (isR3d && featureSupport
                                    .isFeatureEnabled(CodecSupport.R3D_SUPPORT)));

                            if (!skip) {

                                Pair<EssenceRole, ShotInfo> roleRef = mediaParser.findShot(item);
                                if (roleRef != null) {
                                    EssenceRole role = roleRef.first;
                                    ShotInfo ref = roleRef.second;
                                    newDocument.setField(MetadataField.containerType.getFieldName(), ref
                                            .getHandler().getFormatName());
                                    newDocument.setField(MetadataField.containerShotName.getFieldName(),
                                            ref.getName());
                                    newDocument.setField(MetadataField.containerRole.getFieldName(),
                                            role.name());
                                    newDocument.setField(MetadataField.containerShotSpanned.getFieldName(),
                                            ref.hasMultipleEssences());
                                    newDocument.setField(MetadataField.containerProxySpanned.getFieldName(),
                                            ref.isProxySpanned());
                                    // For the primary essence, the rest of the method works on the
                                    // shot's first essence, and the indexed size becomes the
                                    // essence size; the document key stays the original path.
                                    if (role == EssenceRole.PRIMARY_ESSENCE) {
                                        item = ref.getFirstEssence();
                                        newDocument.setField(MetadataField.fileSize.getFieldName(),
                                                EssenceSizes.sizeOf(item));
                                        DescriptiveMetaData existingMetadata = descriptiveMetadataService.loadMetadataForContext(item);
                                        // Shot metadata fills in empty descriptive metadata and
                                        // triggers a descriptive-metadata event for the essence.
                                        if (existingMetadata == null || existingMetadata.isEmpty()) {
                                            DescriptiveMetaData shotMetadata = ref.getMetadata();
                                            if (shotMetadata != null) {
                                                descriptiveMetadataService.saveMetadataForContext(item, shotMetadata);
                                                reindexItems(Collections.singleton(item));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Container errors are logged, and indexing continues with the fields
                        // gathered so far.
                        LOG.warn("Error during container detection / shot info parsing of item {}",
                                LogFormatter.describe(item), ex);
                    }
                }

                MediaContainer container = null;
                StreamPair image = null;
                boolean doTechMetadata = false;
                // Cached metadata turns technical indexing on even when the request did not
                // include it.
                if (technicalMetadataEnabled) {
                    if (isAV) {
                        container = metadataService.getCachedMetadata(item, MediaContainer.class);
                        doTechMetadata = container != null;
                    } else if (mediaType == MediaType.IMAGE) {
                        image = metadataService.getCachedMetadata(item, StreamPair.class);
                        doTechMetadata = image != null;
                    }
                }
                if ((combinedFieldSets.contains(MetadataType.TECHNICAL_METADATA) || doTechMetadata)
                        && (mediaType == MediaType.AUDIO || mediaType == MediaType.VIDEO || mediaType == MediaType.IMAGE)) {
                    LOG.debug("indexing technical metadata of {}", item);
                    newDocument
                            .setField(MetadataField.techMetadataLastIndexed.getFieldName(), now);
                    if (isAV) {
                        try {
                            if (container == null) {
                                container = item.adaptTo(MediaContainer.class);
                            }

                            // The error flag is cleared first and is set to true only if the
                            // extraction below throws.
                            newDocument
                                    .setField(MetadataField.techMetadataHasError.getFieldName(), null);

                            // R3D containers contribute fields only with R3D support enabled; the
                            // timestamp and the cleared error flag are written either way.
                            if (container != null
                                    && (!ContainerFormat.R3D.equals(container.getFormat()) || featureSupport
                                    .isFeatureEnabled(CodecSupport.R3D_SUPPORT))) {
                                newDocument.setField(MetadataField.containerFormat.getFieldName(),
                                        container.getFormat().getName());
                                TimeValue containerDuration = container.getDuration();
                                if (containerDuration != null) {
                                    newDocument.setField(MetadataField.duration.getFieldName(),
                                            DocumentMapper.formatLocator(containerDuration));
                                }
                                newDocument.setField(MetadataField.bitRate.getFieldName(),
                                        container.getBitRate());
                                newDocument.setField(MetadataField.containerStartTime.getFieldName(),
                                        container.getStartTime().getSeconds());
                                Timecode timecode = container.getTimecode();
                                if (timecode != null) {
                                    newDocument.setField(MetadataField.timeCode.getFieldName(),
                                            DocumentMapper.formatSpan(timecode));
                                }
                                TimeBase timeBase = StartTimes.getTimeBase(container);
                                newDocument
                                        .setField(MetadataField.timeCodeTimeBase.getFieldName(),
                                                timeBase.toString());
                                newDocument.setField(MetadataField.fileEncoder.getFieldName(),
                                        container.getOperationalPatternLabel());

                                VideoStream video = container.getMainVideoStream();
                                // Dimensions, aspect ratios, pixel format, frame rates, scan type
                                // and codec are written only for video items that have a main
                                // video stream.
                                if (mediaType == MediaType.VIDEO && video != null) {
                                    newDocument.setField(MetadataField.displayWidth.getFieldName(),
                                            video.getDisplaySize().getWidth());
                                    newDocument.setField(MetadataField.displayHeight.getFieldName(), video
                                            .getDisplaySize().getHeight());
                                    newDocument.setField(MetadataField.width.getFieldName(),
                                            video.getWidth());
                                    newDocument.setField(MetadataField.height.getFieldName(),
                                            video.getHeight());
                                    newDocument.setField(
                                            MetadataField.displayAspectRatio.getFieldName(),
                                            video.getDisplayAspectRatio().toString());
                                    newDocument.setField(
                                            MetadataField.pixelAspectRatio.getFieldName(),
                                            video.getPixelAspectRatio().toString());
                                    PixelFormat pixelFormat = video.getPixelFormat();
                                    if (pixelFormat != null) {
                                        newDocument.setField(MetadataField.pixelFormat.getFieldName(),
                                                pixelFormat.name());
                                    }
                                    newDocument.setField(MetadataField.frameRate.getFieldName(),
                                            String.valueOf(video.getFrameRate()));
                                    if (video.getAvgFrameRate() != null) {
                                        newDocument.setField(MetadataField.avgFrameRate.getFieldName(),
                                                String.valueOf(video.getAvgFrameRate()));
                                    }
                                    newDocument.setField(MetadataField.scanType.getFieldName(), video
                                            .getScanType().name());
                                    if (video.getCodec() != null) {
                                        newDocument.setField(MetadataField.videoCodec.getFieldName(),
                                                video.getCodec().getName());
                                    }
                                }
                                AudioStream audio = container.getMainAudioStream();
                                if (audio != null) {
                                    if (audio.getStreamCodec() != null) {
                                        newDocument.setField(MetadataField.audioCodec.getFieldName(), audio
                                                .getStreamCodec().getName());
                                    }
                                    newDocument.setField(MetadataField.audioSampleRate.getFieldName(),
                                            audio.getSampleRate());
                                    // Bits per sample is written only when it is positive.
                                    if (audio.getStreamCodec() != null && audio.getStreamCodec().getBitsPerSample() > 0) {
                                        newDocument.setField(
                                                MetadataField.audioBitsPerSample.getFieldName(),
                                                audio.getStreamCodec().getBitsPerSample());
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            newDocument.setField(MetadataField.techMetadataHasError.getFieldName(), true);
                            LOG.warn("error extracting technical metadata from {}, marking as broken in index",
                                    LogFormatter.describe(item));
                        }
                    } else if (mediaType == MediaType.IMAGE) {
                        try {
                            // Images without cached data load their stream pair here; a null
                            // result leaves only the timestamp and the cleared error flag.
                            if (image == null) {
                                image = metadataService.getMetadata(item, StreamPair.class);
                            }

                            newDocument
                                    .setField(MetadataField.techMetadataHasError.getFieldName(), null);

                            if (image != null) {

                                if (image.getFirst().getCodec() != null) {
                                    newDocument
                                            .setField(MetadataField.imageCodec.getFieldName(), image
                                                    .getFirst().getCodec().getName());
                                }

                                newDocument.setField(MetadataField.displayWidth.getFieldName(),
                                        image.getFirst().getDisplaySize().getWidth());
                                newDocument.setField(MetadataField.displayHeight.getFieldName(), image
                                        .getFirst().getDisplaySize().getHeight());
                                newDocument.setField(MetadataField.width.getFieldName(),
                                        image.getFirst().getWidth());
                                newDocument.setField(MetadataField.height.getFieldName(),
                                        image.getFirst().getHeight());

                                newDocument.setField(
                                        MetadataField.displayAspectRatio.getFieldName(),
                                        image.getFirst().getDisplayAspectRatio().toString());
                                newDocument.setField(
                                        MetadataField.pixelAspectRatio.getFieldName(),
                                        image.getFirst().getPixelAspectRatio().toString());
                            }
                        } catch (Exception ex) {
                            newDocument.setField(MetadataField.techMetadataHasError.getFieldName(), true);
                            LOG.warn("error extracting technical metadata from {}, marking as broken in index",
                                    LogFormatter.describe(item));
                        }
                    }
                }

                // -- add the av foundation metadata
                if (combinedFieldSets.contains(MetadataType.AV_FOUNDATION_METADATA)
                        && (mediaType == MediaType.AUDIO || mediaType == MediaType.VIDEO)) {
                    LOG.debug("indexing AV foundation metadata of {}", item);
                    // AV foundation metadata is stored as the playable value from
                    // PlayableMetadata.
                    newDocument.setField(MetadataField.avFoundationMetadataLastIndexed.getFieldName(), now);
                    PlayableMetadata avFoundationMetadata = item.adaptTo(PlayableMetadata.class);
                    newDocument.setField(MetadataField.avFoundationMetadata.getFieldName(), avFoundationMetadata.getPlayable());
                }

                // Checks existence again after the extraction work, so a file removed meanwhile is
                // deleted from the index instead of being added again.
                if (!item.exists()) {
                    // file was removed / renamed during processing above
                    LOG.warn("item {} removed while indexing, removing from index", item);
                    deleteByQuery(query);
                    commitIndex();
                    return Pair.of(existing, null);
                } else {
                    queueDocument(newDocument);
                    LOG.debug(PERFORMANCE_MARKER, "Indexed item in {}", stopwatch);
                    // Builds the returned record from the queued document, so callers see the new
                    // state without another search.
                    SolrDocument indexedVersion = toDocument(newDocument);
                    commitIndex();
                    return Pair.of(existing, DocumentMapper.toItem(indexedVersion));
                }
            } catch (Exception ex) {
                // On failure, a file that vanished is removed from the index; otherwise the error
                // is wrapped in a MappingException.
                if (!item.exists()) {
                    // file was removed / renamed during processing above
                    LOG.warn("item {} removed while indexing, causing error {}",
                            item, ex.getMessage());
                    deleteByQuery(query);
                    commitIndex();
                    return Pair.of(existing, null);
                }
                throw new MappingException(
                        "error indexing " + item,
                        ex);
            }
        }
        // An up-to-date item returns null, the same as a skipped one.
        LOG.debug("Skipping up to date item {}", item);
        return null;
    }

    /**
     * Loads the stored record by the file's own key; returns null when there is none.
     */
    private MediaItem loadMediaItem(RegularFile file) {
        return DocumentMapper.toItem(findStateDocument(DocumentMapper.keyOf(file)));
    }

    /**
     * REFRESH always needs an update, and so does an item with no stored record. Otherwise each
     * requested field set is checked against its indexed timestamp, and a size change or a
     * different name also counts.
     */
    boolean itemNeedsUpdate(RegularFile item, IndexingMode aggressiveness,
                            Collection<MetadataType> fieldSetIds, MediaItem existing) {
        boolean needsUpdate = true;
        if (aggressiveness != IndexingMode.REFRESH) {
            if (existing == null) {
                existing = loadMediaItem(item);
                if (existing == null) {
                    return true;
                }
            }
            Date itemModified = useModificationDates ? item.getLastModified() : null;
            MountPoint oldMountPoint = ignoreOwnership ? null : item
                    .getParent().adaptTo(MountPath.class)
                    .getMountPoint();
            // For example, modified at 10:00:00, indexed at 10:00:01 and a tolerance of 2000 ms
            // give not up to date, so the item is indexed again. Equal sizes are also required.
            boolean fileDataUpToDate = !fieldSetIds.contains(MetadataType.FILE_DATA)
                    || isUpToDate(oldMountPoint, itemModified, existing.getFileDataLastIndexed())
                    && item.getSize() == existing.getFileSize();
            boolean technicalMetdataUpToDate = !fieldSetIds
                    .contains(MetadataType.TECHNICAL_METADATA)
                    || isUpToDate(oldMountPoint, itemModified,
                    existing.getTechnicalMetadataLastIndexed());
            boolean customMetaDataUpToDate = true;
            if (fieldSetIds.contains(MetadataType.DESCRIPTIVE_METADATA)) {
                Date changedOn = descriptiveMetadataService.getMetadataDate(item);
                // There are three cases. No change date with a record at default values is up to
                // date. No change date with non-default values in the record is out of date. A
                // change date is compared against descriptiveMetadataLastIndexed, with the
                // tolerance.
                customMetaDataUpToDate = (changedOn != null || existing
                        .isDescriptiveMetadataIsAtDefaultValues())
                        && (changedOn == null || isUpToDate(
                        oldMountPoint,
                        changedOn, existing.getDescriptiveMetadataLastIndexed()));
            }
            boolean avFoundationMetadataUpToDate = !fieldSetIds
                    .contains(MetadataType.AV_FOUNDATION_METADATA)
                    || isUpToDate(oldMountPoint, itemModified,
                    existing.getAvFoundationMetadataLastIndexed());
            needsUpdate = !item.getName().equals(existing.getName())
                    || !fileDataUpToDate || !technicalMetdataUpToDate
                    || !customMetaDataUpToDate || !avFoundationMetadataUpToDate;
            if (LOG.isTraceEnabled()) {
                LOG.trace("Uptodate check: file=" + fileDataUpToDate + ", descr="
                        + customMetaDataUpToDate + ", tech=" + technicalMetdataUpToDate
                        + ", avFoundation=" + avFoundationMetadataUpToDate);
            }
        }
        return needsUpdate;
    }

    /**
     * A missing index date or modification date is never up to date. With modification dates, the
     * index time must exceed modification plus the tolerance: for a file modified at 12:00:00.000
     * with 2000 ms, an index time of 12:00:01.900 gives false and 12:00:02.100 gives true. Without
     * them, a record is current unless its mount point was created after it was indexed.
     */
    private boolean isUpToDate(MountPoint mountPoint, Date lastModified, Date lastIndexed) {
        if (lastIndexed == null) {
            return false;
        } else if (lastModified == null) {
            return false;
        }
        if (useModificationDates) {
            // indexed sufficiently after the last modification
            return lastIndexed.after(new Date(lastModified.getTime() + timestampToleranceMs));
        } else {
            // The mount point is null when ownership is ignored; the short-circuit means it is
            // never read in that case.
            return ignoreOwnership || !mountPoint.getCreatedAt().after(lastIndexed);
        }
    }

    private boolean isFolderUpToDate(MountPoint mountPoint, Date lastModified, Date lastIndexed) {
        // Folder records on a non-persistent mount point always count as out of date, so such
        // folders are checked again every time.
        return (mountPoint.isPersistent()) && isUpToDate(mountPoint, lastModified, lastIndexed);
    }

    /**
     * Rating values become their star count and other field types pass through unchanged; a
     * non-Rating value for a RATING field throws IllegalArgumentException.
     */
    private Object convertFieldValue(FieldType type, Object object) {
        Object value;
        if (type == FieldType.RATING) {
            Preconditions.checkArgument(object instanceof Rating, "rating type expected: %s",
                    object);
            value = ((Rating) object).getStars();
        } else {
            value = object;
        }
        return value;
    }


    /**
     * Stamps folder records after a provider has finished indexing them. For each folder path with
     * exactly one record, the document is copied, the timestamps matching the request flags are
     * set to one shared time, and it is queued. One commit follows, then a single folders-modified
     * event with the old and new records.
     */
    void setIndexedState(VolumeProvider provider, IndexRequest request,
                         Collection<FsPath> recent, boolean isContained, boolean includesItems,
                         Set<MetadataType> fieldSets) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Setting indexed state for " + recent + " in " + provider.getName()
                    + " recursive=" + isContained + ", withItems=" + includesItems
                    + ", fieldsets=" + fieldSets);
        }
        Date date = new Date();
        List<Pair<FolderIndexEntry, FolderIndexEntry>> updatedFoldersVolumIterator = Lists.newArrayList();
        for (FsPath folderPath : recent) {
            LOG.debug("Checking index state for path {} ", folderPath);
            QueryBuilder q = QueryBuilder.create(Queries.forFolder(provider.getVolume().getRoot().resolveFolderPath(folderPath)));
            SearchResults results = search(q);
            SolrDocumentList docList = results.getResults();

            // A missing record is skipped, with a warning only if the folder exists on disk; a
            // path with several records is skipped with an error.
            if (docList.size() == 0) {
                if (provider.getVolume().getRoot().resolveFolderPath(folderPath).exists()) {
                    LOG.warn("No records found for existing indexed folder {}:{}", provider,
                            LogFormatter.describe(folderPath));
                }
                continue;
            } else if (docList.size() > 1) {
                LOG.error("More than one record found for indexed folder {}:{}", provider,
                        folderPath);
                continue;
            }
            SolrDocument doc = docList.get(0);
            FolderIndexEntry oldState = DocumentMapper.toContainer(doc);
            SolrInputDocument document = toInputDocument(doc);
            // With items, the file data and descriptive timestamps for items are set, plus their
            // descendant variants when isContained is true. isContained alone sets the folder-data
            // descendants timestamp. Technical and AV foundation stamps need both their field set
            // and items.
            if (includesItems) {
                document.setField(MetadataField.fileDataItemsLastIndexed.getFieldName(), date);
                if (isContained) {
                    document.setField(
                            MetadataField.fileDataDescendantsLastIndexed.getFieldName(),
                            date);
                }
            }
            if (isContained) {
                document.setField(MetadataField.folderDataDescendantsLastIndexed.getFieldName(),
                        date);
            }
            if (includesItems) {
                document.setField(
                        MetadataField.descriptiveMetadataItemsLastIndexed.getFieldName(), date);
                if (isContained) {
                    document.setField(
                            MetadataField.descriptiveMetadataDescendantsLastIndexed.getFieldName(),
                            date);
                }
            }
            if (fieldSets.contains(MetadataType.TECHNICAL_METADATA)) {
                if (includesItems) {
                    document.setField(
                            MetadataField.techMetadataItemsLastIndexed.getFieldName(), date);
                    if (isContained) {
                        document.setField(
                                MetadataField.techMetadataDescendantsLastIndexed.getFieldName(),
                                date);
                    }
                }
            }
            if (fieldSets.contains(MetadataType.AV_FOUNDATION_METADATA)) {
                if (includesItems) {
                    document.setField(
                            MetadataField.avFoundationMetadataItemsLastIndexed.getFieldName(), date);
                    if (isContained) {
                        document.setField(
                                MetadataField.avFoundationMetadataDescendantsLastIndexed.getFieldName(),
                                date);
                    }
                }
            }
            queueDocument(document);
            updatedFoldersVolumIterator.add(Pair.of(oldState,
                    DocumentMapper.toContainer(toDocument(document))));
        }
        // Commits even when no folder was updated, and the event is published either way, possibly
        // with an empty list.
        commitIndex();
        eventBus.publish(IndexEvent.makeFoldersModified(provider, request, updatedFoldersVolumIterator));
    }

    /**
     * Returns the single record stored under the location key, or null if there is none; several
     * records raise IllegalStateException.
     */
    private SolrDocument findStateDocument(final String systemId) {
        QueryBuilder query = QueryBuilder.create(Queries.byLocationString(systemId));
        SolrDocumentList rawResults = search(query).getResults();
        LOG.trace("Index entry state query returned {} results, query: {}", rawResults.size(), query);
        if (rawResults.size() > 1) {
            throw new IllegalStateException("Found more than one result for state of entry '" + systemId
                    + "', result was " + rawResults);
        }
        return !rawResults.isEmpty() ? rawResults.get(0) : null;
    }

    /**
     * Synchronized on this instance together with flushQueue, commitIndex and deleteByQuery, so
     * the pending list never changes concurrently; the 100th document triggers a flush.
     */
    private synchronized void queueDocument(SolrInputDocument document) {
        LOG.debug("Queuing document {}", document);
        pendingDocuments.add(document);
        if (pendingDocuments.size() >= batchSize) {
            flushQueue();
        }
    }

    /**
     * Sends all pending documents in one add. The list is cleared only after success, so on a Solr
     * error the documents stay queued for the next flush.
     */
    private synchronized void flushQueue() {
        if (pendingDocuments.isEmpty()) {
            return;
        }
        LOG.debug("Flushing queue of {} documents", pendingDocuments.size());
        Stopwatch w = Stopwatch.createStarted();
        try {
            solrClient.add(pendingDocuments);
            pendingDocuments.clear();
        } catch (SolrServerException | IOException ex) {
            throw new MappingException("Error flushing queue", ex);
        }
        LOG.debug(PERFORMANCE_MARKER, "Flushed in {}", w);
    }

    /**
     * Flushes the queue first so queued documents are part of the commit. commit(true, true, true)
     * waits for the flush and a new searcher and is a soft commit, which makes the changes visible
     * to the next search.
     */
    synchronized void commitIndex() {
        Stopwatch w = Stopwatch.createStarted();
        flushQueue();
        try {
            LOG.trace(SOLR_MARKER, "Committing index changes");
            solrClient.commit(true, true, true);
            LOG.trace(PERFORMANCE_MARKER, "Committed index changes in {}", w);
        } catch (SolrServerException | IOException e) {
            throw new MappingException("Error committing index changes", e);
        }
    }

    /**
     * Sends the delete immediately without flushing the queue, so documents still pending reach
     * Solr later and are not affected by it. Errors become a MappingException.
     */
    synchronized void deleteByQuery(final QueryBuilder query) {
        LOG.debug(SOLR_MARKER, "Deleting by query {}", query);
        Stopwatch w = Stopwatch.createStarted();
        try {
            solrClient.deleteByQuery(query.toString());
        } catch (SolrServerException | IOException ex) {
            throw new MappingException("Error executing deletion query", ex);
        }
        LOG.debug(PERFORMANCE_MARKER, "Deleted index entries by query in {}", w);
    }

    /**
     * @return the new updated index entry or null if none was added
     */
    FolderIndexEntry indexFolder(Folder src, FolderIndexEntry old, boolean recursive) {
        // Writes the folder's record when there is no old one, when readability, writability or
        // modification time changed, or when a recursive request finds no children timestamp. A
        // non-root folder needs an indexed parent, otherwise null is returned. Root folders get
        // extra volume-level fields.
        Preconditions.checkNotNull(src);
        Volume volume = src.getFileSystem();
        VolumeProvider provider = getVolume(volume);
        String id = provider.getId();
        String entryId = DocumentMapper.keyOf(provider, src.getPath());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Indexing folder " + src + ", " + provider + ", entryID=" + entryId);
        }
        boolean isRoot = volume.getRoot().equals(src);
        if (!isRoot) {
            Folder parent = src.getParent();
            QueryBuilder parentQuery = QueryBuilder.create(
                    Queries.forFolder(parent));
            SearchResults results = search(parentQuery);
            if (results.getNumHits() == 0) {
                LOG.debug("Skipping indexing for " + src + " because the folder's parent (" + parent
                        + ", provider= " + provider + ") has not yet been indexed");
                return null;
            }
        }
        MountPath sysId = src.adaptTo(MountPath.class);
        Preconditions.checkState(sysId != null, "no system id for folder " + provider.getName()
                + ":" + src.getPath());
        FolderIndexEntry result = null;
        boolean readable = FileUtils.fromResource(src).canRead();
        // On Windows, mount points that ignore permissions always index as not writable.
        boolean writable = (!Platform.isWindows()
                || !sysId.getMountPoint().ignoresPermissions())
                ? src.isWritable() : false;
        Date lastModified = src.getLastModifiedTime();
        Date created = src.getCreationTime();
        if (old == null || old.isReadable() != readable || old.isWritable() != writable
                || !Objects.equal(old.getFileLastModified(), lastModified) || (old.getFolderDataForChildrenLastIndexed() == null && recursive)) {
            LOG.trace(
                    "Reindexing {}, lastModified = {}, readable = {},  writable = {}, oldIndexEntry = {}, oldLastModified = {}, oldWritable={}",
                    src, lastModified, readable, writable, old,
                    old != null ? old.getFileLastModified() : null, old != null ? old.isWritable() : null);
            Folder parent = src.getParent();
            // Starting from the old record keeps its fields, such as timestamps written by
            // setIndexedState, unless they are overwritten below.
            SolrInputDocument newDocument = DocumentMapper.toSolrDocument(old);
            newDocument.setField(MetadataField.ID.getFieldName(), entryId);
            newDocument.setField(MetadataField.mountPointID.getFieldName(),
                    sysId.getMountName());
            newDocument.setField(MetadataField.volumeID.getFieldName(), id);
            newDocument.setField(MetadataField.entryType.getFieldName(),
                    EntryType.FOLDER.name());
            // The root's name and lower-case name are empty strings.
            newDocument.setField(MetadataField.name.getFieldName(), isRoot ? "" : src.getName());
            newDocument.setField(MetadataField.readable.getFieldName(), readable);
            newDocument.setField(MetadataField.writable.getFieldName(), writable);
            newDocument.setField(MetadataField.fileLastModified.getFieldName(), lastModified);
            newDocument.setField(MetadataField.fileCreated.getFieldName(), created);
            newDocument.setField(MetadataField.nameLowerCase.getFieldName(),
                    isRoot ? "" : IdEncoder.encode(src.getName()));
            Date date = new Date();
            newDocument.setField(MetadataField.folderDataLastIndexed.getFieldName(), date);
            // recursive adds the children timestamp that the reindex condition above checks.
            if (recursive) {
                newDocument.setField(MetadataField.folderDataChildrenLastIndexed.getFieldName(),
                        date);
            }
            newDocument.setField(MetadataField.volumeRelativePath.getFieldName(),
                    parent == null ? "" : parent.getPath().toString());
            // Only root records carry the volume-level flags, read from the provider and the
            // volume; the drive letter is added on Windows.
            if (isRoot) {
                newDocument.setField(MetadataField.internalDriveRoot.getFieldName(),
                        provider.isMountedSystemVolume());
                newDocument.setField(MetadataField.networkDriveRoot.getFieldName(),
                        provider.isDefaultSystemVolume());
                newDocument.setField(MetadataField.removableDriveRoot.getFieldName(),
                        provider.isUnmountedSystemVolume());
                newDocument.setField(MetadataField.mountPointRoot.getFieldName(),
                        provider.isOwnedBySystem());
                newDocument.setField(MetadataField.volumeConnected.getFieldName(),
                        provider.isMounted());
                newDocument.setField(MetadataField.volumeReadOnly.getFieldName(), volume.isReadOnly());
                newDocument.setField(MetadataField.extraPathInfo.getFieldName(), getExtraPathInfo(provider));
                newDocument.setField(MetadataField.userHome.getFieldName(), provider.isHomeFolder());
                if (Platform.isWindows()) {
                    newDocument.setField(MetadataField.mountPointCharacter.getFieldName(),
                            getMountPointCharacter(provider));
                }
            }
            newDocument.setField(MetadataField.displayName.getFieldName(),
                    FileDisplayNames.displayName(new File(src.toUri())));
            queueDocument(newDocument);
            // Returns the queued state as a record; it is not committed here.
            result = DocumentMapper.toContainer(toDocument(newDocument));
        }
        return result;
    }

    /**
     * Returns the first character of the system root path, so "C:\" gives "C".
     */
    private String getMountPointCharacter(VolumeProvider provider) {
        return provider.getSystemRoot().getPath().substring(
                0, 1);
    }

    /**
     * Describes where a non-home volume lives. It returns null for the home folder, for a root
     * without a parent, or for a volume directly under /Volumes; otherwise the parent path with
     * /Users/ or /Volumes/ stripped. For example, /Volumes/Disk/Projects gives "Disk" and
     * /srv/media/clips gives "/srv/media".
     */
    private String getExtraPathInfo(VolumeProvider provider) {
        File file = new File(provider.getVolume().getRoot().toUri());
        File parentFile = file.getParentFile();

        if (provider.isHomeFolder() || parentFile == null) {
            return null;
        }

        String absolutePath = parentFile.getAbsolutePath();
        if (absolutePath.equals("/Volumes")) {
            return null;
        }
        return normalizeVolumePath(absolutePath);
    }

    /**
     * Strips a leading /Users/ first and then a leading /Volumes/, so /Volumes/Disk becomes Disk;
     * other paths pass unchanged.
     */
    private String normalizeVolumePath(String id) {
        return LineSeparators.removeStart(LineSeparators.removeStart(id,
                "/Users/"),
                "/Volumes/");
    }

    private static boolean exists(FsNode node) {
        return node.exists();
    }

    /**
     * Returns the index entries of the child folders of the given path.
     */
    public List<FolderIndexEntry> getChildEntries(String volumeId, FsPath path) {
        // The volume id must be non-empty. The query combines the FOLDER type with the direct
        // children of the path, and at trace level a short stack excerpt shows the caller.
        Checks.checkNotEmpty(volumeId, "empty mediaID");
        LOG.trace("getting children for {}:{}", volumeId, path);
        if (LOG.isTraceEnabled()) {
            LOG.trace(DebugDumps.getCurrentStackTraceString(2, 7));
        }
        QueryBuilder query = QueryBuilder.create(Queries.byItemType(
                EntryType.FOLDER),
                Queries.inFolder(volumeId, path, false));
        SearchResults results = search(query);
        List entries = new ArrayList<>(results.getNumHits());
        Iterables.addAll(entries, results);
        LOG.trace("getChildren returned {}", entries);
        return entries;
    }

    /**
     * Returns the single index record at a volume id and path, or null; more than one record fails
     * with IllegalStateException.
     */
    @Override
    public IndexEntry findProvider(String volumeId, FsPath resourceId) {
        Checks.checkNotEmpty(volumeId, "empty volumeID");
        Preconditions.checkNotNull(resourceId, "no path for index entry given");
        LOG.trace("getting index entry for {}:{}", volumeId, resourceId);
        QueryBuilder query = QueryBuilder.create(Queries.byLocation(volumeId,
                resourceId));
        SearchResults results = search(query);
        Preconditions.checkState(results.getNumHits() <= 1, "More than one record found for " + volumeId + ":" + resourceId);
        return results.getNumHits() != 0 ? results.iterator().next() : null;
    }

    /**
     * Asks every registered provider, iterating over a snapshot, to clear its index.
     */
    @Override
    public void flush() {
        getVolumes().forEach(VolumeProvider::clearIndex);
    }

    /**
     * Fixed text, also printed by the dispose log line.
     */
    @Override
    public String toString() {
        return "VolumeProviderService";
    }

    /**
     * Copies every field and child document, recursively, into a writable input document, so a
     * stored record can be edited and queued again.
     */
    private SolrInputDocument toInputDocument(SolrDocument doc) {
        SolrInputDocument newDoc = new SolrInputDocument();
        doc.forEach(newDoc::addField);
        if (doc.getChildDocuments() != null) {
            doc.getChildDocuments().forEach(cd -> newDoc.addChildDocument(toInputDocument(cd)));
        }
        return newDoc;
    }

    /**
     * Reverse conversion that stores each input field's value. It is used to report queued
     * documents as records before they can be searched.
     */
    private SolrDocument toDocument(SolrInputDocument newDoc) {
        SolrDocument doc = new SolrDocument();
        newDoc.forEach((k, v) -> doc.addField(k, v.getValue()));
        if (newDoc.getChildDocuments() != null) {
            newDoc.getChildDocuments().forEach(cd -> doc.addChildDocument(toDocument(cd)));
        }
        return doc;
    }
}
