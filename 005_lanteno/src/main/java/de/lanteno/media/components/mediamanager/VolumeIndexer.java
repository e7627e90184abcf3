/*
 * Keeps the search index of one volume current and answers index and state questions about that
 * volume. Callers queue folder and item requests through submitTask, submitTaskWithPriority and
 * recordEvent. Each request passes the entry filter, has its missing ancestors queued first at one
 * priority higher, and then lands in a priority queue; start() launches an IndexQueueWorker thread
 * built on this indexer. Update checks run apart from that queue, on a single-thread executor, and
 * are tracked per path in pendingChecks. Storage, index and file system event settings start from
 * defaults chosen by cloud service type and, while the VOLUME_SETTINGS feature is on, are read
 * from and written to volume-settings.xml files under .LP_Store. Event bus subscriptions made in
 * the constructor publish provider state events, and on unregistration they drop every
 * subscription and block until indexing has terminated.
 */
package de.lanteno.media.components.mediamanager;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.lanteno.app.context.AppContext;
import de.lanteno.app.event.EventBus;
import de.lanteno.app.event.Subscription;
import de.lanteno.base.StackTraces;
import de.lanteno.filesystem.AccessOption;
import de.lanteno.filesystem.ClientContext;
import de.lanteno.filesystem.Digest;
import de.lanteno.filesystem.Directory;
import de.lanteno.filesystem.Entry;
import de.lanteno.filesystem.FilePath;
import de.lanteno.filesystem.MediaItem;
import de.lanteno.filesystem.Volume;
import de.lanteno.filesystem.VolumeException;
import de.lanteno.h.filevolume.FileVolume;
import de.lanteno.filesystem.local.FileVolumeUtils;
import de.lanteno.util.Descriptions;
import de.lanteno.xml.XmlFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexer for a specific volume
 */
class VolumeIndexer implements MediaProvider
{
    /**
     * Shared by all instances and named after MediaProvider rather than this class, so its output
     * appears under that logger's name.
     */
    protected static Logger logger = LoggerFactory.getLogger(MediaProvider.class);

    /** Queue capacity */
    private static final int QUEUE_CAPACITY = 200;

    private static final int DEFAULT_LIMIT = 50;

    /**
     * Orders requests by descending priority, then by ascending sequence number
     */
    private static final Comparator<IndexRequest> PRIORITY_ORDER = Ordering.compound(
            Lists.newArrayList(
                    (first, second) -> Integer.compare(second.getPriority(), first.getPriority()),
                    Comparator.comparingLong(IndexRequest::getSequence)));
    /** The id of this volume provider */
    private final String volumeId;
    /** The mount point of this volume provider */
    private final String mountPoint;
    /** The volume */
    private final Volume volume;
    /** The cloud service type of the volume, if known */
    @Nullable
    private final CloudService volumeType;
    /**
     * Built once in the constructor from createDefaultSettings and changed afterwards only by
     * setPolicies, reindex and readSettings.
     */
    private final VolumeSettings volumeSettings;
    private final VolumeGroup group;
    /** Event bus service */
    final EventBus eventBus;
    /**
     * Latch used to block calling thread until indexing has terminated
     */
    final CountDownLatch terminated = new CountDownLatch(1);
    /**
     * Backing service for the indexer
     */
    final VolumeProviderService indexStore;
    /**
     * Consulted for Feature.VOLUME_SETTINGS, which gates every settings read and write. It must be
     * assigned before createDefaultSettings runs.
     */
    private final AppContext appContext;
    /**
     * Source of the sequence numbers that break priority ties. The first folder request gets 1,
     * the next 2, and so on.
     */
    private final AtomicLong requestCounter = new AtomicLong();
    /**
     * When true, no worker thread or update executor is created, and every submit, cancel,
     * schedule and terminate method returns early.
     */
    private final boolean noIndex;
    /**
     * Policy for index maintenance associated with this store
     */
    private IndexPolicy indexPolicy = null;
    /**
     * Policy for storage of technical metadata associated with this store
     */
    private StoragePolicy storagePolicy = null;
    /**
     * Set once the volume has been unregistered, suppresses index cleared events
     */
    private boolean indexed;
    /**
     * Filter deciding which file system entries are indexed
     */
    private Predicate<Entry> filter;
    /**
     * Priority index queue
     */
    PriorityBlockingQueue<IndexRequest> indexQueue = new PriorityBlockingQueue<>(QUEUE_CAPACITY,
            PRIORITY_ORDER);
    /**
     * Volume provider worker thread
     */
    private Thread worker;

    /**
     * Flag indicating whether provider is currently indexing
     */
    volatile boolean indexing = false;

    /**
     * Time in milliseconds at which the current indexing run has started
     */
    long indexStartTime = 0;
    /**
     * Remembers which indexing state notifyIndexingState last published, so that only transitions
     * produce events.
     */
    private boolean started = false;
    /**
     * Source of the currently known mount points, used by isOnline.
     */
    private final MountPointRegistry mountPoints;
    /**
     * Holds null when noIndex is set. Its monitor is also the lock that guards pendingChecks in
     * scheduleTask and cancelUpdateChecks.
     */
    private final ExecutorService updateExecutor;
    /**
     * Maps each path to its most recently scheduled update check. Finished futures are pruned when
     * the next check is scheduled.
     */
    private Map<FilePath, Future<Void>> pendingChecks = new HashMap<>();

    /**
     * Create a new indexer for the given volume.
     *
     * @param volumeId    the id of this volume provider
     * @param mountPoint  the mount point of the volume
     * @param volume      the volume
     * @param volumeType  the cloud service type of the volume, if known
     * @param group       the volume group
     * @param noIndex     when set to true, the volume indexer will not accept any change requests
     * @param indexStore  the volume service backing the index
     * @param eventBus    event bus
     * @param mountPoints mount point registry
     * @param appContext  application context
     */
    VolumeIndexer(String volumeId, String mountPoint, Volume volume, @Nullable CloudService volumeType,
            VolumeGroup group,
            boolean noIndex, final VolumeService indexStore, EventBus eventBus, MountPointRegistry mountPoints,
            AppContext appContext)
    {
        // Each of these throws NullPointerException with the given message. volumeType is left
        // unchecked because it may be null.
        Preconditions.checkNotNull(volumeId, "id is null");
        Preconditions.checkNotNull(volume, "volume is null");
        Preconditions.checkNotNull(group, "group is null");
        Preconditions.checkNotNull(mountPoint, "mountpoint is null");

        this.volumeId = volumeId;
        this.mountPoint = mountPoint;
        this.volume = volume;
        this.volumeType = volumeType;
        this.group = group;
        this.noIndex = noIndex;
        // The parameter is declared as VolumeService but is stored as VolumeProviderService, so
        // any other implementation fails here with ClassCastException.
        this.indexStore = (VolumeProviderService) indexStore;
        this.eventBus = eventBus;
        this.mountPoints = mountPoints;
        this.appContext = appContext;
        // This must follow the assignments of volume, volumeType and appContext above, because
        // createDefaultSettings reads all three.
        this.volumeSettings = createDefaultSettings();

        /* Assemble set of filters used to exclude certain file system objects from indexing */
        filter = entry ->
        {
            try
            {
                // An entry is treated as hidden either when it carries both the system and hidden
                // attributes, or when its name starts with a dot, such as ".DS_Store". Hidden
                // entries are rejected before any other check.
                final boolean systemHidden = entry.isSystemFile() && entry.isHidden();
                final boolean startsWithDot = entry.getName().startsWith(".");
                final boolean hidden = systemHidden || startsWithDot;

                if (hidden)
                {
                    return false;
                }

                /* check specific patterns that are excluded from indexing */
                for (String pattern : indexStore.getIgnorePatterns())
                {
                    // Patterns are matched against the entry name only, so an ignore pattern
                    // excludes directories as well as files.
                    if (FileVolumeUtils.matches(entry.getName(), pattern, true))
                    {
                        return false;
                    }
                }

                /* always index folders */
                if (entry.isDirectory())
                {
                    return true;
                }

                /* index non-media files only if configured */
                if (indexStore.isIndexNonMediaFiles())
                {
                    return true;
                }

                // For files, the decision rests on the content digest. Only video, audio and image
                // kinds pass, and only when the digest is not the EXCLUDED_TYPE marker.
                final Digest digest = Entry.of(entry).getDigest();
                final ClientContext kind = digest.getKind();
                return (ClientContext.VIDEO == kind || ClientContext.AUDIO == kind
                        || ClientContext.IMAGE == kind) && !hidden && Digest.EXCLUDED_TYPE != digest;
            }
            catch (IOException io)
            {
                // A failed attribute or digest read excludes the entry instead of propagating, so
                // one unreadable file does not abort a whole submitTask call.
                logger.warn("Failed filtering {}", Descriptions.describe(entry), io);
                return false;
            }
        };


        /* Collect event subscriptions in list */
        final List<Subscription> list = new ArrayList<>();

        /* when mount points are added or removed, report the state of this volume */
        list.add(eventBus.subscribe(ev ->
        {
            // The handler is registered for ProviderStateEvent, but it reacts only when the event
            // is a mount point added or removed event whose mount point belongs to this volume.
            if (ev instanceof MountPointAddedEvent || ev instanceof MountPointRemovedEvent)
            {
                if (ev.getMountPoint().isVolume(volume))
                {
                    logger.debug(VolumeService.LOG_TAG, "Publishing state event for {} due to event {}",
                            getVolumeName(), ev);
                    eventBus.post(TaskFactory.createTreeProvider(this));
                }
            }
        }, ProviderStateEvent.class));

        /* when folders in the tree are updated, report the state of this volume */
        list.add(eventBus.subscribe(ev ->
        {
            // Only folder changes on this indexer count, and of those only changes that add or
            // remove the root path. Changes to subfolders publish nothing.
            if (ev.getIndexer().equals(this))
            {
                final boolean addRoot =
                        ev.getType() == FolderEventType.FOLDERS_ADDED
                                && ev.getFolders().stream().anyMatch(fp -> fp.equals(FilePath.ROOT));
                final boolean removeRoot =
                        ev.getType() == FolderEventType.FOLDERS_REMOVED
                                && ev.getFolders()
                                .stream()
                                .anyMatch(fp -> fp.equals(FilePath.ROOT));
                
                if (addRoot || removeRoot)
                {
                    logger.debug(VolumeService.LOG_TAG,
                            "Publishing state event for {} due to event {}", getVolumeName(), ev);
                    eventBus.post(TaskFactory.createTreeProvider(this));
                }
            }
        }, FolderChangedEvent.class));


        // PathChangedEvent handling needs java.io.File paths, so it is subscribed only for
        // FileVolume volumes.
        if (getVolume() instanceof FileVolume)
        {
            /* when files change on the file system, report the state of the parent folder */
            list.add(eventBus.subscribe(ev ->
            {
                final MountPoint mp = ev.getMountPoint();
                try
                {
                    // The changed path is resolved in the volume of the event's own mount point,
                    // which may differ from this volume. FileVolumeUtils.isWithin then relates the
                    // resulting file to this volume's root.
                    File stateFile = FileVolumeUtils.toFile(mp.getProvider().getVolume().resolve(ev.getPath()));
                    File volumeRoot = FileVolumeUtils.toFile(volume.getRoot());
                    if (FileVolumeUtils.isWithin(stateFile, volumeRoot))
                    {
                        logger.debug("Ancestor {} of {} changed, publishing state event, change event was {}",
                                stateFile, getVolumeName(), ev);
                        eventBus.post(TaskFactory.createTreeProvider(this));
                    }
                }
                catch (IOException e)
                {
                    logger.debug("Error checking for parent folder change. Event: {}, mountpoint: {}",
                            ev, mp, e);
                }
            }, PathChangedEvent.class));
        }
        else
        {
            logger.debug("PathChangedEvent not supported for volume type {}",
                    getVolume().getClass().getName());
        }

        /* when the volume is going to be unregistered, shut down */
        list.add(eventBus.subscribe(ev ->
        {
            // The list also holds this handler, so after unregistration the indexer receives no
            // further events of any of the subscribed types.
            if (ev.getIndexer().equals(this))
            {
                list.forEach(eventBus::unsubscribe);

                /* Process termination */
                indexed = true;
                // Setting indexed first suppresses the IndexClearedEvent posts in refresh and
                // clearCache. terminateIndexing then blocks the thread that delivers this event
                // until the terminated latch is released.
                terminateIndexing();
            }
        }, UnregisteredEvent.class));

        /* create executor for update checks */
        if (!noIndex)
        {
            // The thread name combines the volume name and id, so that checks from different
            // volumes can be told apart in thread dumps.
            this.updateExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                    .setNameFormat(
                            "Index Update Executor " + getVolumeName() + " (" + getId()
                                    + ")")
                    .build());
        }
        else
        {
            // Leaving the executor null is safe only because every method that uses it checks
            // either noIndex or null before doing so.
            updateExecutor = null;
        }
    }

    @Override
    public String getId()
    {
        return volumeId;
    }

    String getMountPoint()
    {
        return mountPoint;
    }

    @Override
    public String getVolumeName()
    {
        return volume.getName();
    }

    @Override
    public Volume getVolume()
    {
        return volume;
    }

    @Override
    public VolumeGroup getStatusInfo()
    {
        return group;
    }

    @Override
    @Nullable
    public CloudService getServiceType()
    {
        return volumeType;
    }

    @Override
    public boolean isOnline()
    {
        // A volume is online only while the registry lists a mount point whose path string exactly
        // equals this indexer's mount point.
        for (final MountPoint p : this.mountPoints.getMountPoints())
        {
            if (p.getPath().equals(mountPoint))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether the volume root exists (for file volumes) and the volume is online
     */
    @Override
    public boolean isSyncing()
    {
        // For file volumes, a missing root directory reports not syncing even when the mount point
        // is still registered.
        if (volume instanceof FileVolume)
        {
            File syncRoot = FileVolumeUtils.toFile(volume.getRoot());
            if (!syncRoot.exists())
            {
                return false;
            }
        }

        return isOnline();
    }

    @Override
    @Nonnull
    public StoragePolicy getStoragePolicy()
    {
        // Resolution order: first the value set through setStoragePolicy, then the index store's
        // policy for this provider, then the default from the volume settings. Only the last step
        // cannot return null.
        if (this.storagePolicy != null)
        {
            return this.storagePolicy;
        }
        final StoragePolicy policy = indexStore.getStoragePolicy(this);
        if (policy != null)
        {
            return policy;
        }
        return volumeSettings.getStoragePolicy().getDefault();
    }

    @Override
    @Nullable
    public StoragePolicy getOverrideStoragePolicy()
    {
        return volumeSettings.getStoragePolicy().getOverride();
    }

    @Override
    @Nullable
    public Directory getLocalRoot()
    {
        return volumeSettings.getStoragePolicy().getOverrideSource();
    }

    @Override
    @Nonnull
    public StoragePolicy getEffectiveStoragePolicy()
    {
        return volumeSettings.getStoragePolicy().getEffective();
    }

    @Override
    public void setStoragePolicy(final StoragePolicy policy)
    {
        this.storagePolicy = policy;
    }

    @Override
    @Nonnull
    public IndexPolicy getIndexPolicy()
    {
        // Resolved in the same three steps as getStoragePolicy: the value from setIndexPolicy,
        // then the index store's policy, then the settings default.
        if (this.indexPolicy != null)
        {
            return this.indexPolicy;
        }
        final IndexPolicy policy = indexStore.getIndexingPolicy(this);
        if (policy != null)
        {
            return policy;
        }
        return volumeSettings.getIndexPolicy().getDefault();
    }

    @Override
    @Nullable
    public IndexPolicy getOverrideIndexPolicy()
    {
        return volumeSettings.getIndexPolicy().getOverride();
    }

    @Override
    @Nullable
    public Directory getIndexRoot()
    {
        return volumeSettings.getIndexPolicy().getOverrideSource();
    }

    @Override
    @Nonnull
    public IndexPolicy getEffectiveIndexPolicy()
    {
        return volumeSettings.getIndexPolicy().getEffective();
    }

    @Override
    public void setIndexPolicy(IndexPolicy policy)
    {
        this.indexPolicy = policy;
    }

    @Override
    public boolean hasFilesystemEvents()
    {
        return volumeSettings.getHasFilesystemEvents().getDefault();
    }

    @Override
    @Nullable
    public Boolean getFilesystemEventsOverride()
    {
        return volumeSettings.getHasFilesystemEvents().getOverride();
    }

    @Override
    @Nullable
    public Directory getEventRoot()
    {
        return volumeSettings.getHasFilesystemEvents().getOverrideSource();
    }

    @Override
    public boolean getEffectiveFilesystemEvents()
    {
        return volumeSettings.getHasFilesystemEvents().getEffective();
    }

    /**
     * @return whether the settings file of this volume can be written
     */
    @Override
    public boolean isSettingsWritable()
    {
        return getSourceLocation().isWritable();
    }

    @Override
    @Nonnull
    public MediaItem getSourceLocation()
    {
        // The settings file sits at .LP_Store/volume-settings.xml below the volume root.
        // getSettingsFile builds the same relative path below any directory, which reindex uses
        // for ancestors.
        return getSettingsFile(volume.getRoot());
    }

    @Nonnull
    public MediaItem getSettingsFile(@Nonnull Directory directory)
    {
        return directory.child(".LP_Store", "volume-settings.xml");
    }

    @Override
    public void setPolicies(@Nullable final StoragePolicy storagePolicy,
            @Nullable final IndexPolicy indexPolicy, @Nullable final Boolean hasFilesystemEvents)
    {
        // When the feature is off this returns silently, and nothing is stored in memory either.
        if (!appContext.isEnabled(Feature.VOLUME_SETTINGS))
        {
            return;
        }
        // Null arguments are passed through, so a call with all three null leaves no changes, and
        // writeSettings then deletes an existing settings file.
        volumeSettings.setStoragePolicy(storagePolicy);
        volumeSettings.setIndexPolicy(indexPolicy);
        volumeSettings.setHasFilesystemEvents(hasFilesystemEvents);
        writeSettings();
    }

    @Override
    public void reindex()
    {
        if (!appContext.isEnabled(Feature.VOLUME_SETTINGS))
        {
            return;
        }
        // The overrides are cleared first, so values left over from an earlier run cannot stop
        // readSettings from reading the volume's own file.
        volumeSettings.clearOverrides();
        readSettings(getSourceLocation(), null);

        // When the index store has no directory for the volume root, the ancestor walk and the
        // write are both skipped.
        final Directory root = indexStore.getRoot(volume.getRoot());
        if (root == null)
        {
            return;
        }

        Directory parent = root.getParent();

        // Ancestor settings files are read from the nearest parent upwards until hasPendingValues
        // reports true or no parent is left. Each value read is recorded together with the
        // directory it came from.
        while (!volumeSettings.hasPendingValues() && parent != null)
        {
            readSettings(getSettingsFile(parent), parent);
            parent = parent.getParent();
        }

        /* persist the resulting settings */
        writeSettings();
    }

    /**
     * Create the default settings for this volume based on its cloud service type
     * NOTE: volume must have been set before calling this
     */
    @Nonnull
    private VolumeSettings createDefaultSettings()
    {
        // Called from the constructor, so this fails only if the constructor's assignment order
        // changes.
        Preconditions.checkNotNull(volume, "Volume not set. Make sure #getDefaultVolumeSettings "
                + "is called after setting the volume to obtain the root mount point");
        if (appContext.isEnabled(Feature.VOLUME_SETTINGS))
        {
            // An explicit volume type wins over the one reported by the mount point from
            // getConfig.
            final CloudService type =
                    this.volumeType != null ? this.volumeType : getConfig().getCloudService();

            if (type != null)
            {
                // Only these five service types get the cloud defaults. Any other type, a null
                // type or a disabled feature falls through to local cache, manual indexing and
                // file system events on.
                switch (type)
                {
                    case JELLYFISH:
                    case POSTLAB_DRIVE:
                    case LUCIDLINK:
                    case DROPBOX:
                    case GOOGLE_DRIVE:
                        return new VolumeSettings(StoragePolicy.LP_STORE,
                                IndexPolicy.REINDEX_ON_RESOURCE_EVENTS, true);
                }
            }
        }

        return new VolumeSettings(StoragePolicy.LOCAL_CACHE, IndexPolicy.MANUAL, true);
    }

    @SneakyThrows
    void readSettings(@Nonnull final MediaItem file, @Nullable Directory context)
    {
        // Throws IllegalStateException when the feature is off, unlike setPolicies and reindex,
        // which return quietly.
        Preconditions.checkState(appContext.isEnabled(Feature.VOLUME_SETTINGS),
                "Cannot read volume settings, feature not supported");

        // Once values are pending, later files are not read at all. This is what ends the reindex
        // ancestor walk.
        if (volumeSettings.hasPendingValues())
        {
            return;
        }

        /* nothing to read if the settings file is missing */
        if (!file.exists())
        {
            return;
        }

        // SneakyThrows lets this checked IOException, and the one wrapping a parse error, reach
        // callers even though the method declares none.
        if (!file.isReadable())
        {
            throw new IOException(Descriptions.describe(file) + " not readable, cannot read volume settings.");
        }
        Element root;
        try
        {
            // The file is parsed as UTF-8. The false flag is passed through to XmlFiles as it
            // stands.
            root = XmlFiles.readXml(file, "UTF-8", false).getRootElement();
        }
        catch (JDOMException e)
        {
            throw new IOException("Error parsing settings file", e);
        }

        // Each of the three settings is taken from the file only while its isOverridden() reports
        // true. Otherwise its element is ignored.
        if (volumeSettings.getStoragePolicy().isOverridden())
        {
            final String value = root.getChildTextTrim("technical-metadata-storage-policy");

            if (!Strings.isNullOrEmpty(value))
            {
                // A missing or blank element leaves the setting unchanged. A name that matches no
                // StoragePolicy constant makes valueOf throw IllegalArgumentException.
                StoragePolicy storagePolicy = StoragePolicy.valueOf(value);
                // A null context means the volume's own file, so the value is set directly.
                // Otherwise it is stored together with the ancestor directory it came from.
                if (context == null)
                {
                    volumeSettings.setStoragePolicy(storagePolicy);

                }
                else
                {
                    volumeSettings.setStoragePolicyFrom(storagePolicy, context);
                }
            }
        }
        if (volumeSettings.getIndexPolicy().isOverridden())
        {
            final String value = root.getChildTextTrim("index-policy");

            if (!Strings.isNullOrEmpty(value))
            {
                IndexPolicy indexPolicy = IndexPolicy.valueOf(value);
                if (context == null)
                {
                    volumeSettings.setIndexPolicy(indexPolicy);
                }
                else
                {
                    volumeSettings.setIndexPolicyFrom(indexPolicy, context);
                }
            }
        }
        if (volumeSettings.getHasFilesystemEvents().isOverridden())
        {
            final String value = root.getChildTextTrim("has-filesystem-events");
            if (value != null)
            {
                // An element present but empty counts as true. For example
                // "<has-filesystem-events/>" gives true, "false" gives false, and "yes" gives
                // false through Boolean.parseBoolean. A missing element, where JDOM returns null,
                // leaves the setting unchanged.
                final boolean hasEvents = value.equals("") || Boolean.parseBoolean(value);
                if (context == null)
                {
                    volumeSettings.setHasFilesystemEvents(hasEvents);
                }
                else
                {
                    volumeSettings.setHasFilesystemEventsFrom(hasEvents, context);
                }
            }
        }
    }

    /**
     * Store the content of the volume settings to the designated settings file. If no changes have been done, the
     * existing settings file will be deleted instead.
     */
    @SneakyThrows
    private void writeSettings()
    {
        // Like readSettings, this requires the feature. IOExceptions escape unchecked through
        // SneakyThrows.
        Preconditions.checkNotNull(volumeSettings, "Volume settings cannot be null");
        Preconditions.checkState(appContext.isEnabled(Feature.VOLUME_SETTINGS),
                "Cannot write volume settings, feature not supported");

        final MediaItem file = getSourceLocation();
        Directory directory = file.getParent();

        // With no changes nothing is written. A stale file is deleted, but only when both its
        // directory and the file itself exist.
        if (!volumeSettings.hasChanges())
        {
            if (directory.exists() && file.exists())
            {
                try
                {
                    // A failed delete is rethrown with a new message only; the original exception
                    // is not attached as the cause.
                    file.delete();
                }
                catch (IOException e)
                {
                    throw new IOException("Cannot delete existing volume settings " + Descriptions.describe(file));
                }
            }

            return;
        }

        // Creates the .LP_Store directory, and any missing parents, on first write.
        if (!directory.exists())
        {
            directory.createDirectories();
        }

        // The writability check happens after the directory has been created, so a failure here
        // can leave an empty .LP_Store directory behind.
        if (!file.isWritable())
        {
            throw new IOException("Cannot write settings to " + Descriptions.describe(file.getParent()));
        }

        Element root = new Element("volume-settings");
        // An element is written only for a setting that hasValue(). Its text, however, comes from
        // getStoragePolicy(), getIndexPolicy() and hasFilesystemEvents(), which resolve through
        // their own lookup order.
        if (volumeSettings.getStoragePolicy().hasValue())
        {
            root.addContent(new Element("technical-metadata-storage-policy").setText(getStoragePolicy()
                    .name()));
        }
        if (volumeSettings.getIndexPolicy().hasValue())
        {
            root.addContent(new Element("index-policy").setText(getIndexPolicy().name()));
        }
        if (volumeSettings.getHasFilesystemEvents().hasValue())
        {
            root.addContent(
                    new Element("has-filesystem-events").setText(String.valueOf(hasFilesystemEvents())));
        }

        final Document document = new Document(root);

        // The file is written as pretty-printed UTF-8, with the OVERWRITE and ATOMIC access
        // options passed to XmlFiles.
        XmlFiles.writeXml(document, file, "UTF-8", Format.getPrettyFormat(), AccessOption.OVERWRITE,
                AccessOption.ATOMIC);
    }

    @Override
    public void refresh()
    {
        logger.debug("Clearing index for {}", getVolumeName());
        // Deletes every index entry matched by this provider's id and commits before announcing
        // the clear, so listeners that query afterwards do not see stale entries.
        indexStore.deleteByQuery(
                SearchQuery.of(new Criterion[]{SearchCriteria.byDirectory(getId())}));
        indexStore.commit();

        if (!indexed)
        {
            // After unregistration no clear event is posted.
            eventBus.post(IndexClearedEvent.of(this, null, Set.of(FilePath.ROOT)));
        }
    }

    @Override
    public void clearCache(FilePath path)
    {
        logger.debug("Clearing index for {}:{}", getVolumeName(), path);
        // The path is resolved against the volume root. Entries under that folder are removed
        // through the recursive folder criterion, and the deletion is committed.
        final Directory folder = this.volume.getRoot().resolve(path);
        indexStore.deleteByQuery(SearchQuery.of(
                new Criterion[]{SearchCriteria.forFolderRecursive(folder, true)}));
        indexStore.commit();

        // describePath runs after the commit, so updateFields receives whatever entry still
        // matches this folder afterwards, including null when none does. All the listed state and
        // date fields are updated on it.
        FolderIndexingState state = describePath(path);
        indexStore.updateFields(state,
                IndexField.AV_FOUNDATION_STATE,
                IndexField.AV_FOUNDATION_FOLDER_STATE,
                IndexField.AV_FOUNDATION_FOLDER_DATE,
                IndexField.AV_FOUNDATION_ITEM_STATE,
                IndexField.AV_FOUNDATION_ITEM_DATE,
                IndexField.DESCRIPTIVE_STATE,
                IndexField.DESCRIPTIVE_FOLDER_STATE,
                IndexField.DESCRIPTIVE_FOLDER_DATE,
                IndexField.DESCRIPTIVE_ITEM_STATE,
                IndexField.DESCRIPTIVE_ITEM_DATE,
                IndexField.FILE_DATA_STATE,
                IndexField.FILE_DATA_FOLDER_STATE,
                IndexField.FILE_DATA_FOLDER_DATE,
                IndexField.FILE_DATA_FOLDER_ERROR,
                IndexField.FILE_DATA_ITEM_DATE,
                IndexField.FILE_DATA_ITEM_STATE,
                IndexField.FILE_DATA_ITEM_ERROR,
                IndexField.FILE_DATA_ITEM_INFO,
                IndexField.FILE_DATA_ITEM_CHECK_DATE,
                IndexField.FILE_DATA_ITEM_FLAGS,
                IndexField.TECHNICAL_FOLDER_STATE,
                IndexField.TECHNICAL_FOLDER_DATE,
                IndexField.TECHNICAL_ITEM_STATE,
                IndexField.TECHNICAL_ITEM_DATE);

        if (!indexed)
        {
            eventBus.post(IndexClearedEvent.of(this, null, Set.of(path)));
        }
    }

    @Override
    public SearchResult getItemAt(final SearchQuery query)
    {
        // The caller's query object is changed in place: it gains the provider and ITEM-type
        // criteria before the search runs.
        query.add(SearchCriteria.byDirectory(volumeId));
        query.add(SearchCriteria.ofType(ItemType.ITEM));
        return indexStore.search(query);
    }

    @Override
    public Predicate<Entry> getFilter()
    {
        return filter;
    }

    @Override
    public List<FolderIndexingState> listChildren(final FilePath path)
    {
        return indexStore.findEntries(getId(), path);
    }

    @Override
    public boolean containsPath(final FilePath path)
    {
        // An offline volume reports no paths, even if entries for it remain in the index.
        if (!isOnline())
        {
            return false;
        }

        return listChildren(path).size() > 0;
    }

    @Override
    public FolderIndexingState getRootItem()
    {
        SearchResult searchResult = indexStore.search(SearchQuery.of(
                new Criterion[]{SearchCriteria.forFolder(this, FilePath.ROOT)}));

        // Throws IllegalStateException when more than one root entry exists. Returns null when the
        // index has none yet.
        Preconditions.checkState(searchResult.size() <= 1,
                "more than one index entry found for root");

        return searchResult.size() > 0 ? (FolderIndexingState) searchResult.iterator().next() : null;
    }

    /**
     * Return the index entry of the given folder path of this volume.
     *
     * @param path the path to check
     *
     * @return the index entry, or null if the path is not in the index
     */
    @Override
    public FolderIndexingState describePath(final FilePath path)
    {
        SearchResult searchResult = indexStore.search(SearchQuery.of(
                new Criterion[]{SearchCriteria.forFolder(this, path)}));

        // Same rule as getRootItem: at most one entry per folder path, otherwise
        // IllegalStateException.
        Preconditions.checkState(searchResult.size() <= 1,
                "more than one index entry found for path '%s'", Descriptions.describe(path));

        return searchResult.size() > 0 ? (FolderIndexingState) searchResult.iterator().next() : null;
    }

    @Override
    public String toString()
    {
        return String.format("[VolumeProvider<%s> name: %s, group: %s]",
                getId(),
                getVolumeName(),
                getStatusInfo());
    }

    @Override
    public List<IndexRequest> getTasks()
    {
        // An immutable snapshot. A PriorityBlockingQueue iterator follows no particular order, so
        // this list is not in processing order.
        return List.copyOf(this.indexQueue);
    }

    @Override
    public int getTaskCount()
    {
        return this.indexQueue.size();
    }

    @Override
    public IndexRequest getCurrentTask()
    {
        // The head of the queue, meaning the request that ranks first under PRIORITY_ORDER, or
        // null when the queue is empty.
        return this.indexQueue.peek();
    }

    @Override
    public boolean isBusy()
    {
        return this.indexing;
    }

    @Override
    public boolean isClosed()
    {
        // Returns true while any scheduled update check has not finished, and false once all of
        // them are done or none exist. The map is read without taking the updateExecutor lock.
        return pendingChecks.entrySet().stream().anyMatch(entry -> !entry.getValue().isDone());
    }

    @Override
    public IndexRequest submitTask(final FilePath folder,
            final IndexMode aggressiveness, boolean recursive,
            final boolean includeItems,
            final int priority, final Object source, final FieldSet... fieldSets)
    {
        logger.debug(VolumeService.LOG_TAG,
                "Ensure folder indexed {}:{}, {}, recursive:{}, includeItems:{}, prio:{}, fieldSets:{}, "
                        + "path:{}, src:{}",
                getVolumeName(),
                getDescription(folder),
                aggressiveness,
                recursive,
                includeItems,
                priority,
                Arrays.asList(fieldSets),
                folder, source);

        if (logger.isTraceEnabled())
        {
            logger.trace("Called from {}", StackTraces.stackTrace(2, 10));
        }

        /*
         * Check the folder and all its parents. Once one path fails, we ignore all.
         */
        boolean isValid = true;
        // Checks the folder and each ancestor up to, but not including, ROOT. Example: for /a/b
        // the filter sees /a/b, then /a. If /a is ".hidden", the loop stops and the request is
        // dropped. A ROOT folder skips the loop entirely and is valid.
        FilePath current = folder;
        while (!FilePath.ROOT.equals(current))
        {
            isValid &= this.filter.apply(volume.getRoot().resolve(current));
            if (!isValid)
            {
                break;
            }
            current = current.getParent();
        }

        // Ancestors are queued at priority + 1. Because higher priority is served first, a missing
        // parent folder is indexed before the requested folder.
        if (isValid)
        {
            /* make sure that all ancestors are indexed and prepend requests before issuing the actual one */
            ensureAncestorsIndexed(folder, priority + 1, source);

            // The returned request is built even when noIndex makes submitFolderRequest drop it,
            // so a non-null result does not prove the request was queued.
            return createFolderRequest(folder,
                    aggressiveness,
                    recursive,
                    includeItems, priority,
                    source,
                    System.currentTimeMillis(),
                    fieldSets);
        }
        else
        {
            logger.debug("ignoring index update request for folder {}", folder);
        }
        // null tells callers that the filter rejected the folder or one of its ancestors.
        return null;
    }

    /**
     * Turn a request path into a human readable path.
     */
    static String getDescription(FilePath path)
    {
        // ROOT gets its own toString form. Every other path is described by its key.
        if (FilePath.ROOT.equals(path))
        {
            return FilePath.ROOT.toString();
        }
        else
        {
            return path.getKey();
        }
    }

    @Override
    public boolean isReadOnly()
    {
        // Only a volume whose root file equals the user.home directory is reported read-only.
        return FileVolumeUtils.toFile(volume.getRoot()).equals(new File(
                System.getProperty("user.home")));
    }


    @Override
    public boolean isIndexed()
    {
        final MountPoint mp = getConfig();
        // These four checks all require a configured mount point whose provider volume has the
        // same root path as this volume. This one further needs the mount point to be pending and
        // not mounted.
        return mp != null && mp.isPending() && !mp.isMounted()
                && mp.getProvider().getVolume().getRootPath().equals(volume.getRoot().getRootPath());
    }

    @Override
    public boolean isOffline()
    {
        // True for a matching mount point that is mounted.
        final MountPoint mp = getConfig();
        return mp != null && mp.isMounted()
                && mp.getProvider().getVolume().getRootPath().equals(volume.getRoot().getRootPath());
    }

    @Override
    public boolean isEnabled()
    {
        final MountPoint mp = getConfig();
        // True for a matching mount point that is a network mount.
        return mp != null
                && mp.isNetwork()
                && mp.getProvider().getVolume().getRootPath().equals(volume.getRoot().getRootPath());
    }

    @Override
    public boolean isSearchable()
    {
        final MountPoint mp = getConfig();
        // True for any matching mount point, whatever its state.
        return mp != null
                && mp.getProvider().getVolume().getRootPath().equals(volume.getRoot().getRootPath());
    }

    @Override
    public MountPoint getConfig()
    {
        final MountPoint mountPoint;
        try
        {
            // The mount point is found through the SystemIdItem attached to the volume root. If
            // the root has none, a warning is logged and null is returned.
            final SystemIdItem item = this.volume.getRoot().lookup(SystemIdItem.class);
            if (item == null)
            {
                logger.warn("Could not determine system id for root of {}", this);
                return null;
            }
            mountPoint = item.getMountPoint();
        }
        catch (Exception e)
        {
            // Any lookup failure, checked or unchecked, becomes an IllegalStateException that
            // names this provider.
            throw new IllegalStateException("Error retrieving mount point for volume " + this, e);
        }

        return mountPoint;
    }

    /**
     * Queues index requests for all ancestors of the given folder that are not in the index yet, topmost first.
     * Nothing is queued if one of these ancestors is excluded by the filter.
     *
     * @param folder   the folder for which the existence of parents should be asserted
     * @param priority the queue priority for the ancestor requests
     * @param source   the source which issued the request
     */
    private void ensureAncestorsIndexed(final FilePath folder,
            final int priority,
            final Object source)
    {
        logger.debug(VolumeService.LOG_TAG,
                "Ensure ancestors indexed {}:{}, path:{}, prio:{}, src:{}",
                getVolumeName(),
                getDescription(folder),
                folder,
                priority,
                source);
        // The walk starts at the parent, so the folder itself is never queued here, and it stops
        // at the first ancestor that already has an index entry.
        FilePath current = folder.getParent();
        try
        {
            List<FilePath> autoIndex = new ArrayList<>();
            while (current != null)
            {
                if (indexStore.search(SearchQuery.of(new Criterion[]{SearchCriteria.forFolder(
                        this.volume.getRoot().resolve(current))})).size() == 0)
                {
                    if (this.filter.apply(this.volume.getRoot().resolve(current)))
                    {
                        // Inserting at the front keeps the topmost ancestor first. Example: for
                        // /a/b/c with neither /a/b nor /a indexed, the list becomes [/a, /a/b],
                        // and the increasing sequence numbers then serve /a before /a/b at equal
                        // priority.
                        autoIndex.add(0, current);
                        current = current.getParent();
                    }
                    else
                    {
                        logger.debug("ignoring index update request for ancestor {}", current);
                        // One filtered-out ancestor cancels every ancestor request, including
                        // those already collected, because the queuing loop below only runs after
                        // the walk completes.
                        return;
                    }
                }
                else
                {
                    break;
                }
            }

            if (!autoIndex.isEmpty())
            {
                for (final FilePath path : autoIndex)
                {
                    logger.debug("Autoindexing ancestor {}", path);
                    createFolderRequest(path, IndexMode.NORMAL, false, false, priority,
                            source, System.currentTimeMillis());
                }
            }
        }
        catch (Exception e)
        {
            // Search and filter failures, like exceptions from queuing, surface as one unchecked
            // exception.
            throw new RuntimeException("Error checking ancestor index state", e);
        }
    }

    /**
     * Queue a copy of the given folder request for another path.
     *
     * @param original the request to copy
     * @param path     the folder path of the new request
     */
    void requeueFolder(IndexRequest original, FilePath path)
    {
        // Changes the target of the original request as well, then submits a copy of the request
        // for the new path.
        original.getTarget().setFolderPath(path);
        submitFolderRequest(IndexRequest.forFolder(original, path));
    }

    /**
     * Create and submit a request for updating the index information of a folder
     *
     * @param path         the path to check
     * @param aggressive   flag indicating how aggressively the cache and index should be validated
     * @param recursive    whether sub folders should be included
     * @param includeItems whether items should be included
     * @param priority     the queue priority for this check
     * @param source       the source which issued the update request
     * @param ts           the request time
     * @param fieldSets    the field set indicating which properties should be determined
     */
    IndexRequest createFolderRequest(final FilePath path, final IndexMode aggressive,
            final boolean recursive, final boolean includeItems, final int priority,
            final Object source, final long ts, final FieldSet... fieldSets)
    {
        /* default field sets */
        final FieldSet[] fsets;
        // With no field sets given, requests cover file data and descriptive metadata.
        if (fieldSets.length == 0)
        {
            fsets = new FieldSet[]{FieldSet.FILE_DATA, FieldSet.DESCRIPTIVE_METADATA};
        }
        else
        {
            fsets = fieldSets;
        }

        final IndexRequest request =
                IndexRequest.folderRequest(path, aggressive, recursive, includeItems, priority, source, ts,
                        fsets);

        /* update model */
        request.getTarget().setFolderPath(path);

        /* submit request */
        submitFolderRequest(request);

        return request;
    }

    /**
     * Put a single folder request on the index queue
     *
     * @param request the request to submit
     */
    private void submitFolderRequest(final IndexRequest request)
    {
        if (this.noIndex)
        {
            logger.warn("Ignoring doSubmitFolderIndexRequest call because of noIndex option");
            return;
        }
        if (!logger.isTraceEnabled())
        {
            logger.debug("Submitting folder index request {}:{}, request: {}",
                    getVolumeName(),
                    request.getKey(),
                    request);
        }
        else
        {
            logger.trace("Submitting folder index request {}:{}, request: {}, caller: {}",
                    getVolumeName(),
                    request.getKey(),
                    request,
                    StackTraces.stackTrace(3, 5));
        }

        // Setting the sequence just before the offer gives equal-priority folder requests
        // first-in, first-out order under PRIORITY_ORDER.
        request.setSequence(requestCounter.incrementAndGet());
        // PriorityBlockingQueue is unbounded, so QUEUE_CAPACITY only sizes its initial storage,
        // and offer never blocks or rejects a request.
        this.indexQueue.offer(request);
    }

    @Override
    public IndexRequest submitTaskWithPriority(final FilePath path,
            final IndexMode aggressive,
            final int priority, final Object source, final FieldSet... fieldSets)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(VolumeService.LOG_TAG,
                    "Ensure item indexed {}:{}, {}, prio={}, fieldsets:{}, path:{}, source:{}",
                    getVolumeName(),
                    getDescription(path),
                    aggressive,
                    priority,
                    Arrays.asList(fieldSets),
                    path,
                    source);
        }
        /*
         * Ignore items whose content type is unknown or unsupported.
         */
        final Digest digest;
        try
        {
            // The digest is read without the filter, so hidden or ignored files are screened here
            // only by content type.
            digest = getVolume().getRoot().entryFor(path).getDigest();
        }
        catch (IOException e)
        {
            throw new VolumeException("Error extracting content type", e);
        }

        // A missing digest, or a media kind that the index store does not support, drops the
        // request and returns null, and no ancestor folders are queued.
        if (digest == null)
        {
            logger.debug("ignoring indexing request for item of unknown content type {}", path);
            return null;
        }
        if (!this.indexStore.getMediaKinds().contains(digest.getKind()))
        {
            logger.debug("ignoring indexing request for item of unsupported content type {}", path);
            return null;
        }

        final long ts = System.currentTimeMillis();

        /*
         * Make sure the parent folders are indexed, so newly indexed items can be browsed. Prepend requests for
         * the ancestors.
         */
        ensureAncestorsIndexed(path, priority + 1, source);

        // Ancestor folder requests are already queued at priority + 1 by this point, so the item's
        // folder chain is served before the item itself.
        return createItemRequest(path, aggressive, priority, source, ts, fieldSets);
    }

    /**
     * Queue a copy of the given item request for another path.
     *
     * @param original the request to copy
     * @param path     the item path of the new request
     */
    void requeueItem(IndexRequest original, FilePath path)
    {
        // As in requeueFolder, the original request's target is redirected to the new path before
        // the copy is queued.
        original.getTarget().setItemPath(path);
        submitItemRequest(IndexRequest.forItem(original, path));
    }

    /**
     * Create and submit an index request for a single item.
     *
     * @param path         the path to check
     * @param aggressive   flag indicating how aggressively the cache and index should be validated
     * @param priority     the queue priority for this check
     * @param source       the source which issued the update request
     * @param fields       the field set indicating which properties should be determined
     * @param ts           the request time
     */
    IndexRequest createItemRequest(final FilePath path, final IndexMode aggressive,
            final int priority, final Object source, final long ts, final FieldSet... fields)
    {
        /* default field sets */
        final FieldSet[] fieldSets;
        // Same defaults as for folders: file data and descriptive metadata.
        if (fields.length == 0)
        {
            fieldSets = new FieldSet[]{FieldSet.FILE_DATA, FieldSet.DESCRIPTIVE_METADATA};
        }
        else
        {
            fieldSets = fields;
        }

        final IndexRequest request =
                IndexRequest.itemRequest(path, aggressive, priority, source, fieldSets);

        submitItemRequest(request);
        return request;
    }

    /**
     * Put a single item request on the index queue
     *
     * @param request the request to submit
     */
    private void submitItemRequest(final IndexRequest request)
    {
        if (this.noIndex)
        {
            logger.warn("Ignoring doSubmitItemIndexRequest call because of noIndex option");
            return;
        }
        if (logger.isTraceEnabled())
        {
            logger.trace("Submitting index request {}. Caller: {}", request,
                    StackTraces.stackTrace(2, 5));
        }
        // Unlike submitFolderRequest, this sets no sequence number before the offer, so the
        // request keeps whatever sequence IndexRequest.itemRequest gave it.
        this.indexQueue.offer(request);
    }

    @Override
    public void start()
    {
        logger.debug("initializing {}", this);

        // No worker exists for noIndex volumes, so their queue is never drained.
        if (!this.noIndex)
        {
            worker = new IndexQueueWorker(this);
            // As a daemon thread, the worker does not keep the JVM alive on shutdown.
            worker.setDaemon(true);
            worker.setName("Index Queue Worker for " + this.getVolumeName());
            worker.start();
        }
    }

    /**
     * Notify all listeners whether this volume is in scanning state. This method sends
     * {@link IndexingTask} objects on the event bus.
     */
    final void notifyIndexingState()
    {
        IndexingTask indexingTask = null;

        // Fires only on transitions. Example: indexing turning true while started is false posts
        // STARTED and records indexStartTime; repeated calls while indexing post nothing; indexing
        // turning false posts FINISHED once.
        if (!this.started && this.indexing)
        {
            this.indexStartTime = System.currentTimeMillis();
            indexingTask = TaskFactory.createObjectTask(this, null, IndexingState.STARTED);
            this.started = true;

        }
        else if (this.started && !this.indexing)
        {
            // started is reset here, so the next indexing run publishes STARTED again with a fresh
            // start time.
            indexingTask = TaskFactory.createObjectTask(this, null, IndexingState.FINISHED);
            this.started = false;
        }
        if (indexingTask != null)
        {
            logger.debug("Indexing {} for {}", indexingTask.getState().name(), getVolumeName());
            eventBus.post(indexingTask);
        }
    }

    /**
     * Issue a cancel request for any indexing activity issued by the given source.
     *
     * @param source the source for which all requests should be cancelled
     */
    @Override
    public void notifyChanged(final Object source)
    {
        if (this.noIndex)
        {
            logger.warn("Ignoring cancelIndexRequestsFrom call because of noIndex option");
            return;
        }
        // The cancellation travels through the same priority queue as ordinary requests, rather
        // than removing queued entries directly.
        IndexRequest request = IndexRequest.cancelFrom(source);
        logger.debug("Issued cancel request for {}: {}", this, request);
        this.indexQueue.offer(request);
    }

    @Override
    public void cancelUpdateChecks()
    {
        if (updateExecutor != null)
        {
            logger.debug("Canceling index update checks for {}", this);
            // Locks the same monitor as scheduleTask, so a check cannot be added while the map is
            // being cancelled and cleared.
            synchronized (updateExecutor)
            {
                // cancel(true) also interrupts a check that is already running on the executor
                // thread.
                pendingChecks.entrySet()
                        .stream()
                        .forEach(en -> en.getValue().cancel(true));
                pendingChecks.clear();
            }
        }
    }

    /**
     * Terminate the indexing service (graceful shutdown)
     */
    private void terminateIndexing()
    {
        if (this.noIndex)
        {
            logger.debug("Ignoring terminateIndexing call because of noIndex option");
            return;
        }
        // After shutdown, checks already submitted may still finish, but later scheduleTask calls
        // fail, because a shut-down executor rejects new tasks.
        this.updateExecutor.shutdown();
        // The terminator is queued like any other request, so requests ranked ahead of it under
        // PRIORITY_ORDER are taken from the queue first.
        this.indexQueue.offer(IndexRequest.terminator());

        try
        {
            // Blocks until the terminated latch is counted down. A second call, from dispose after
            // unregistration for example, returns at once if the latch already stands at zero.
            this.terminated.await();
        }
        catch (InterruptedException ie)
        {
            logger.warn("Interrupted while waiting for indexing termination to finish");
            // Restores the interrupt flag so that callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void dispose()
    {
        terminateIndexing();
    }

    @Override
    @SneakyThrows
    protected void finalize()
    {
        // Only warns. A live worker here means dispose or unregistration never completed for this
        // provider.
        if (this.worker != null && this.worker.isAlive())
        {
            logger.warn("Undisposed volume provider is finalized {}, potential resource leak!!!", this);
        }
        super.finalize();
    }

    @Override
    public String getDescription()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("Root mount point: " + getConfig() + System.lineSeparator());

        // A copy of the queue, listed in iteration order, which for a PriorityBlockingQueue is not
        // priority order.
        List<IndexRequest> requests = new ArrayList<>(this.indexQueue);

        if (requests.isEmpty())
        {
            builder.append("Index queue empty");
        }
        else
        {
            builder.append("Index queue:\n");
            requests.forEach(request -> builder.append(request.getKey()
                    + ", f="
                    + request.getMode()
                    + ", "
                    + request.getSource()
                    + " ("
                    + request.getTimestamp()
                    + ")\n"));
        }

        return String.format("Debug info for %s (%s):\n%s",
                getVolumeName(),
                getId(),
                builder);
    }

    @Override
    public void scheduleTask(FilePath path, IndexMode mode, boolean recursive, boolean includeItems,
            Object source,
            FieldSet... fields)
    {
        if (this.noIndex)
        {
            logger.warn("Ignoring runIndexUpdateCheck call because of noIndex option");
            return;
        }

        // The linked set keeps the order of the given field sets and drops duplicates. Passing
        // FILE_DATA twice yields one entry.
        final IndexingParameters params = IndexingParameters.builder()
                .withVolumeProvider(this)
                .withPath(path)
                .withAggressiveness(mode)
                .withRecursive(recursive)
                .withIncludeItems(includeItems)
                .withContext(source)
                .withFieldSets(Sets.newLinkedHashSet(Arrays.asList(fields)))
                .build();

        // With noIndex handled above, updateExecutor is non-null here and can serve as the lock
        // for pendingChecks.
        synchronized (updateExecutor)
        {
            // Only one check per path is kept. Scheduling /a twice cancels, and may interrupt, the
            // first check on /a before the second is submitted.
            final Future<Void> future = pendingChecks.get(path);
            if (future != null)
            {
                logger.debug("Canceling conflicting check on {}", Descriptions.describe(path));
                future.cancel(true);
            }

            // The new future replaces the cancelled one in the map. Checks on different paths run
            // one after another on the single executor thread.
            pendingChecks.put(path, updateExecutor.submit(indexStore.createUpdateCheck(params)));

            // Pruning after insertion keeps the map limited to unfinished checks, and the new
            // entry stays unless it has already finished.
            pendingChecks.entrySet().removeIf(entry -> entry.getValue().isDone());
        }
    }

    @Override
    public boolean tryRemove(final FilePath path, final boolean recursive, final boolean includeItems,
            final FieldSet... fields)
    {
        // Without a configured mount point there is no reference date, so nothing is reported as
        // stale.
        final MountPoint mp = getConfig();
        if (mp == null)
        {
            return false;
        }

        List<Criterion> oldItemOrConditions = Lists.newArrayList();
        List<Criterion> oldStoreConditions = Lists.newArrayList();

        Date ts = mp.getDate();
        FilePath currentPath = path;
        // Collects one folder criterion for the path and one for each ancestor. For /a/b that
        // gives /a/b and /a, plus further parents as long as getParent returns non-null.
        while (currentPath != null)
        {
            Criterion crit = SearchCriteria.forFolder(this, currentPath);
            oldItemOrConditions.add(crit);
            currentPath = currentPath.getParent();
        }

        // The entries matched are any of those folders, combined with OR.
        Criterion oldPathTree = SearchCriteria.any(oldItemOrConditions.toArray(
                new Criterion[oldItemOrConditions.size()]));

        // Each field set contributes dateRange criteria that pair its date field with the mount
        // point date ts and null.
        for (FieldSet set : fields)
        {
            switch (set)
            {
                case AV_FOUNDATION_METADATA:
                    if (recursive)
                    {
                        oldStoreConditions.add(
                                SearchCriteria.dateRange(IndexField.AV_FOUNDATION_FOLDER_DATE, ts, null));
                        if (includeItems)
                        {
                            oldStoreConditions.add(
                                    SearchCriteria.dateRange(IndexField.AV_FOUNDATION_ITEM_DATE, ts, null));
                        }
                    }
                    break;
                case DESCRIPTIVE_METADATA:
                    if (recursive)
                    {
                        oldStoreConditions.add(SearchCriteria.dateRange(IndexField.DESCRIPTIVE_FOLDER_DATE, ts, null));
                        if (includeItems)
                        {
                            oldStoreConditions.add(SearchCriteria.dateRange(IndexField.DESCRIPTIVE_ITEM_DATE, ts, null));
                        }
                    }
                    break;
                case TECHNICAL_METADATA:
                    if (recursive)
                    {
                        oldStoreConditions.add(SearchCriteria.dateRange(IndexField.TECHNICAL_FOLDER_DATE, ts, null));
                        if (includeItems)
                        {
                            oldStoreConditions.add(SearchCriteria.dateRange(IndexField.TECHNICAL_ITEM_DATE, ts, null));
                        }
                    }
                    break;
                // Unlike the other field sets, file data adds its item criteria whenever
                // includeItems is set, even when recursive is false, and it checks both the item
                // date and the item check date.
                case FILE_DATA:
                /* add file data refresh age criterion */
                    if (recursive)
                    {
                        oldStoreConditions.add(SearchCriteria.dateRange(IndexField.FILE_DATA_FOLDER_DATE, ts, null));
                    }
                    /* add item age criterion */
                    if (includeItems)
                    {
                        oldStoreConditions.add(SearchCriteria.dateRange(IndexField.FILE_DATA_ITEM_DATE, ts, null));
                        oldStoreConditions.add(SearchCriteria.dateRange(IndexField.FILE_DATA_ITEM_CHECK_DATE, ts, null));
                    }
                    break;

                default:
                    // Any other field set makes the whole call fail instead of being skipped.
                    throw new UnsupportedOperationException("Field set " + set
                            + " not supported");
            }
        }

        Criterion oldStoreConstraint =
                SearchCriteria.any(oldStoreConditions.toArray(
                        new Criterion[oldStoreConditions.size()]));

        // A match needs both conditions: one of the path's folder entries, and at least one of the
        // date criteria.
        SearchQuery oldStoreQuery = SearchQuery.of(new Criterion[]{SearchCriteria.all(
                oldPathTree,
                oldStoreConstraint)});

        // Returns true as soon as the combined query finds any entry.
        return indexStore.search(oldStoreQuery).size() > 0;
    }

    @Override
    public void recordEvent(@Nonnull FilePath path,
            @Nonnull IndexingParameters params,
            @Nonnull Date date,
            int priority)
    {
        // Event requests take the event's date as their timestamp and go through
        // submitFolderRequest, so they receive a sequence number and are dropped when noIndex is
        // set.
        submitFolderRequest(IndexRequest.eventRequest(
                path,
                params.getAggressiveness(),
                params.isRecursive(),
                params.isIncludeItems(),
                priority,
                params.getContext(),
                date.getTime(),
                params.getFieldSets().toArray(new FieldSet[0])));
    }
}
