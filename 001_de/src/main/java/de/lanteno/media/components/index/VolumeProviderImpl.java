/*
 * Implements a volume provider for one volume: it decides which nodes may be indexed, turns folder
 * and item requests into entries of a priority queue drained by an IndexQueueWorker thread, and
 * answers index queries restricted to this volume. run must be called before anything drains the
 * queue; dispose or a ProviderShutdownEvent for this provider enqueues a terminate request and
 * blocks on the terminated latch. The constructor subscribes to mount point, resource and path
 * events and republishes a state event when one may affect this volume. Per-volume policies are
 * read lazily from XML settings files in the volume root and the nearest ancestor folder that has
 * one, and written back to the volume's own file.
 */
package de.lanteno.media.components.index;

import static com.google.common.base.Preconditions.checkState;
import static de.lanteno.content.FsPath.ROOT;
import static de.lanteno.file.FileUtils.fromResource;
import static de.lanteno.file.FileUtils.isAncestor;
import static de.lanteno.media.components.index.EntryType.ITEM;
import static de.lanteno.media.components.index.IndexControl.INDEX_CONTROL_FLOW_MARKER;
import static de.lanteno.media.components.index.Queries.byItemType;
import static de.lanteno.media.components.index.Queries.byMountPointPath;
import static de.lanteno.media.components.index.Queries.byVolumeLocation;
import static de.lanteno.media.components.index.Queries.forFolder;
import static de.lanteno.media.components.index.Queries.forItemPath;
import static de.lanteno.media.components.index.ResourceEventType.FOLDERS_ADDED;
import static de.lanteno.media.components.index.ResourceEventType.FOLDERS_REMOVED;
import static de.lanteno.util.Describer.describe;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import de.lanteno.base.DebugDumps;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;
import de.lanteno.content.ContentType2;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.content.Volume;
import de.lanteno.file.FileUtils;
import de.lanteno.file.FileVolume;
import de.lanteno.media.components.index.MediaProvider.ReindexMode;
import de.lanteno.media.components.index.MediaProvider.StoreType;
import de.lanteno.media.components.mediamanager.IndexPolicy;
import de.lanteno.media.components.mediamanager.StoragePolicy;
import de.lanteno.xml.XmlFiles;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("ucd")
class VolumeProviderImpl implements VolumeProvider {
    protected static Logger log = LoggerFactory.getLogger(VolumeProvider.class);

    /**
     * The indexing service, cast from the IndexControl passed in; searches, deletions, commits and
     * the feature switch all go through it.
     */
    final VolumeProviderService index;
    final EventBus eventBus;
    private final MountPointRegistry mountRegistry;
    private final String volumeId;
    private final String mountPoint;
    private final Volume volume;
    private final VolumeKind group;
    /**
     * Starts at one; stopWorker waits on it after enqueueing the terminate request.
     */
    final CountDownLatch terminated = new CountDownLatch(1);
    /**
     * Source of the numbers stamped into folder requests as their completedTime, giving 1, 2, 3 in
     * submission order as a tie-break between equal priorities.
     */
    private final AtomicLong sequence = new AtomicLong();
    private boolean closed;
    private Predicate<FsNode> filter;

    /**
     * Only the initial capacity: a PriorityBlockingQueue grows without bound, so offer never
     * rejects a request because of size.
     */
    private static final int QUEUE_CAPACITY = 200;
    private static final int BATCH_SIZE = 50;
    /**
     * Higher priority first, then the smaller completedTime. Example: two folder requests at 1000
     * stamped 3 and 7 run as 3 then 7, and a request at 1001 runs before both.
     */
    private static final Comparator<IndexRequest> PRIORITY_ORDER = Ordering.compound(Lists.<Comparator<IndexRequest>>newArrayList(
            new PriorityComparator(),
            (e1, e2) -> new Long(e1.getCompletedTime()).compareTo(e2.getCompletedTime())));
    /**
     * Shared between callers and the worker; holds index requests as well as cancel and terminate
     * control requests.
     */
    PriorityBlockingQueue<IndexRequest> queue = new PriorityBlockingQueue<>(QUEUE_CAPACITY, PRIORITY_ORDER);
    /**
     * Set by run; finalize reads it.
     */
    private Thread worker;
    /**
     * Volatile because isIndexing reads it from threads other than the one that sets it.
     */
    volatile boolean indexing = false;
    long indexingStartedAt = 0;
    /**
     * Remembers which event updateIndexingState sent last, so STARTED and FINISHED are each sent
     * once per run of indexing.
     */
    private boolean indexingStarted = false;

    VolumeProviderImpl(String volumeId, String mountPoint, Volume volume, VolumeKind group,
            IndexControl service, EventBus eventBus, MountPointRegistry mountRegistry) {
        super();

        // eventBus and mountRegistry are not checked here.
        Preconditions.checkNotNull(volumeId, "id is null");
        Preconditions.checkNotNull(volume, "volume is null");
        Preconditions.checkNotNull(group, "group is null");
        Preconditions.checkNotNull(mountPoint, "mountpoint is null");

        this.volumeId = volumeId;
        this.mountPoint = mountPoint;
        this.volume = volume;
        this.group = group;
        // Fails with ClassCastException unless the service is a VolumeProviderService.
        this.index = (VolumeProviderService) service;
        this.eventBus = eventBus;
        this.mountRegistry = mountRegistry;

        // Rejects hidden existing nodes, dot-names and names matching any ignore pattern; accepts
        // every directory; accepts a file only if the service indexes non-media types or its media
        // type is video, audio or image. The ignore patterns are read from the service on each
        // call, so changes apply without rebuilding the filter.
        filter = (FsNode node) -> {
            try {
                // The hidden check needs an existing node, while the dot test also rejects a
                // missing node such as .cache.
                boolean ignore = (node.exists() && node.isHidden()) || node.getName().startsWith(".");
                if (ignore) {
                    return false;
                }
                for (String blackListed : service.getIgnorePatterns()) {
                    boolean matches = FileUtils.matchesWildcard(node.getName(), blackListed, true);
                    if (matches) {
                        return false;
                    }
                }
                if (node.isDirectory()) {
                    return true;
                } else if (service.isIndexNonMediaFileTypes()) {
                    return true;
                } else {
                    MediaType mediaType = FsNode.toFile(node).getContentType().getMediaType();
                    return (MediaType.VIDEO == mediaType
                            || MediaType.AUDIO == mediaType
                            || MediaType.IMAGE == mediaType)
                            && !ignore;
                }
            } catch (IOException e) {
                // A node whose properties cannot be read is rejected rather than failing the
                // caller.
                log.warn("Failed filtering {}", describe(node), e);
                return false;
            }
        };

        // Collected so the shutdown handler can unsubscribe all of them, itself included; the list
        // has three or four entries depending on the volume type.
        List<EventHandler> handlers = new ArrayList<>();
        handlers.add(eventBus.subscribe(event -> {
            if (event instanceof MountPointAddedEvent || event instanceof MountPointRemovedEvent) {
                // Mount points that do not contain this volume are ignored.
                if (!event.getMountPoint().contains(this.volume)) {
                    return;
                }
                log.debug(INDEX_CONTROL_FLOW_MARKER, "Publishing state event for {} due to event {}", getName(), event);
                eventBus.publish(ProviderEventFactory.stateEvent(this));
            }
        }, MountPointEvent.class));
        handlers.add(eventBus.subscribe(event -> {
            if (!event.getProvider().equals(this)) {
                return;
            }
            // Only a change of ROOT itself counts: FOLDERS_ADDED for [ROOT] publishes a state
            // event, FOLDERS_ADDED for [/a] does not.
            if (
            // roots added or removed?
                    (event.getType() == FOLDERS_ADDED && event.getPaths().stream().anyMatch(p -> p.equals(ROOT)))
                            || (event.getType() == FOLDERS_REMOVED && event.getPaths().stream().anyMatch(p -> p.equals(ROOT)))) {
                log.debug(INDEX_CONTROL_FLOW_MARKER, "Publishing state event for {} due to event {}", getName(), event);
                eventBus.publish(ProviderEventFactory.stateEvent(this));
            }
        }, ResourceEvent.class));
        // Path change handling needs a java.io.File for the volume root, which fromResource gives
        // only for file volumes.
        if (getVolume() instanceof FileVolume) {
            handlers.add(eventBus.subscribe((PathChangedEvent event) -> {
                MountPoint mountPoint1 = event.getMountPoint();
                try {
                    File parent = fromResource(mountPoint1.getLocation().getRoot().resolveFolderPath(event.getRelativePath()));

                    // A rename or removal of a folder above the volume root changes where the
                    // volume lives, so listeners are told to refresh its state.
                    if (isAncestor(parent, fromResource(volume.getRoot()))) {
                        log.debug("Ancestor {} of {} changed, publishing state event, change event was {}", parent,
                                getName(), event);

                        eventBus.publish(ProviderEventFactory.stateEvent(this));
                    }
                } catch (Exception e) {
                    log.error("Error checking for parent folder change. Event: {}, mountpoint: {}", event, mountPoint1,
                            e);
                }
            }, PathChangedEvent.class));
        } else {
            log.warn("PathChangedEvent not supported for volume type {}", getVolume().getClass().getName());
        }
        handlers.add(eventBus.subscribe((ProviderShutdownEvent event) -> {
            if (!event.getProvider().equals(this)) {
                return;
            }
            // Runs on the publishing thread, which then blocks in stopWorker until the latch is
            // released.
            handlers.forEach(eventBus::unsubscribe);
            closed = true;
            stopWorker();
        }, ProviderShutdownEvent.class));
    }

    @Override
    public String getId() {
        return volumeId;
    }

    String getMountPoint() {
        return mountPoint;
    }

    @Override
    public String getName() {
        return volume.getName();
    }

    /**
     * @return the volume
     */
    @Override
    public Volume getVolume() {
        return volume;
    }

    /**
     * @return the group
     */
    @Override
    public VolumeKind getGroup() {
        return group;
    }

    @Override
    public boolean isMounted() {
        // Linear scan comparing the stored mount point string with each registered mount point's
        // UUID.
        for (MountPoint m : mountRegistry.getMountPoints()) {
            if (m.getUuid().equals(mountPoint)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAvailable() {
        if (volume instanceof FileVolume) {
            FileVolume fileVolume = (FileVolume) volume;
            // A file volume also needs its base directory to exist, so a mounted volume whose
            // directory is gone counts as unavailable.
            return fileVolume.getBaseDir().exists() && isMounted();
        }
        return isMounted();
    }

    @Override
    public void clearIndex() {
        log.debug("Clearing index for {}", getName());
        // Removes every index document of this provider's id; the commit makes the deletion
        // visible before the event is published.
        index.deleteByQuery(QueryBuilder.create(byMountPointPath(getId())));
        index.commitIndex();
        // After shutdown, clearing still happens but no FoldersRemoved event is announced.
        if (!closed) {
            eventBus.publish(IndexEvent.makeFoldersRemoved(this, null, singletonList(ROOT)));
        }
    }

    @Override
    public void clearFolderIndex(FsPath path) {
        log.debug("Clearing index for {}:{}", getName(), path);
        Folder folder = volume.getRoot().resolveFolderPath(path);
        // Deletes the folder's entries by item path, then commits, as clearIndex does.
        index.deleteByQuery(QueryBuilder.create(forItemPath(folder, true)));
        index.commitIndex();
        if (!closed) {
            eventBus.publish(IndexEvent.makeFoldersRemoved(this, null, singletonList(path)));
        }
    }

    @Override
    public SearchResults query(QueryBuilder query) {
        // The restrictions are added to the caller's builder itself, not to a copy.
        query.add(byMountPointPath(volumeId));
        query.add(byItemType(ITEM));
        return index.search(query);
    }

    @Override
    public Predicate<FsNode> getFilter() {
        return filter;
    }

    @Override
    public List<FolderIndexEntry> getIndexEntries(FsPath path) {
        return index.getChildEntries(getId(), path);
    }

    @Override
    public boolean isFolderIndexed(FsPath path) {
        // Returns false for an unmounted volume without consulting the index.
        return isMounted() && getIndexEntries(path).size() > 0;
    }

    @Override
    public FolderIndexEntry getRootEntry() {
        SearchResults result = index.search(QueryBuilder.create(byVolumeLocation(this, ROOT)));
        // Throws IllegalStateException for two or more root entries; with none the method returns
        // null.
        checkState(result.getNumHits() <= 1, "more than one index entry found for root");
        return (FolderIndexEntry) (result.getNumHits() > 0 ? result.iterator().next() : null);
    }

    @Override
    public String toString() {
        return String.format("[VolumeProvider<%s> name: %s, group: %s]", getId(), getName(), getGroup());
    }

    @Override
    public int getQueueSize() {
        // Counts cancel and terminate control requests too, as they share the queue.
        return queue.size();
    }

    @Override
    public IndexRequest peekRequest() {
        return queue.peek();
    }

    @Override
    public List<IndexRequest> getQueuedRequests() {
        // Iteration over a PriorityBlockingQueue has no defined order, so the snapshot is sorted
        // with the queue's own comparator.
        List<IndexRequest> requests = new ArrayList<>(queue);
        requests.sort(PRIORITY_ORDER);
        return requests;
    }

    @Override
    public boolean isIndexing() {
        return indexing;
    }

    @Override
    public IndexRequest indexFolder(FsPath path, IndexingMode aggressiveness, boolean recursive,
            boolean includeItems, int priority, Object source, MetadataType... fieldSets) {
        log.debug(INDEX_CONTROL_FLOW_MARKER,
                "Ensure folder indexed {}:{}, {}, recursive:{}, includeItems:{}, prio:{}, fieldSets:{}, path:{}, src:{}",
                getName(), describePath(path), aggressiveness, recursive, includeItems, priority, asList(fieldSets),
                path, source);
        if (log.isTraceEnabled()) {
            log.trace("Called from {}", DebugDumps.getCurrentStackTraceString(2, 10));
        }
        boolean autoAddable = true;
        FsPath current = path;
        // Checks each folder from the requested one up to, but not including, ROOT; any rejected
        // folder, such as the .cache step in /media/.cache/x, drops the whole request and null is
        // returned. A request for ROOT itself is always accepted.
        while (!ROOT.equals(current)) {
            if (!filter.apply(volume.getRoot().resolveFolderPath(current))) {
                autoAddable = false;
                break;
            }
            current = current.getParent();
        }
        if (autoAddable) {
            // Missing ancestors are queued one priority higher: for a request at 1000 they go in
            // at 1001 and therefore run first.
            indexAncestors(path, priority + 1, source);
            return createFolderRequest(path, aggressiveness, recursive, includeItems, priority, source,
                    System.currentTimeMillis(), fieldSets);
        }
        log.debug("ignoring index update request for folder {}", path);
        return null;
    }

    static String describePath(FsPath path) {
        // Gives the last name only, so logs stay short; ROOT has no such name and prints as
        // itself.
        return ROOT.equals(path) ? ROOT.toString() : path.getFileName();
    }

    @Override
    public boolean isHomeFolder() {
        // Compares the volume root directory with the user.home system property via java.io.File
        // equality.
        return fromResource(volume.getRoot()).equals(new java.io.File(System.getProperty("user.home")));
    }

    @Override
    public boolean isUnmountedSystemVolume() {
        // Each system-volume test below calls getSystemRoot, so an IllegalStateException from it
        // propagates, and a null mount point makes the test false.
        MountPoint rootMountPoint = getSystemRoot();
        return rootMountPoint != null && rootMountPoint.isTemporary() && !rootMountPoint.isPersistent()
                && rootMountPoint.getLocation().getRoot().toUri().equals(volume.getRoot().toUri());
    }

    @Override
    public boolean isMountedSystemVolume() {
        MountPoint rootMountPoint = getSystemRoot();
        return rootMountPoint != null && rootMountPoint.isPersistent()
                && rootMountPoint.getLocation().getRoot().toUri().equals(volume.getRoot().toUri());
    }

    @Override
    public boolean isDefaultSystemVolume() {
        MountPoint rootMountPoint = getSystemRoot();
        return rootMountPoint != null && rootMountPoint.isNetwork()
                && rootMountPoint.getLocation().getRoot().toUri().equals(volume.getRoot().toUri());
    }

    @Override
    public boolean isOwnedBySystem() {
        MountPoint rootMountPoint = getSystemRoot();
        return rootMountPoint != null && rootMountPoint.getLocation().getRoot().toUri().equals(volume.getRoot().toUri());
    }

    @Override
    public MountPoint getSystemRoot() {
        try {
            Folder folder = volume.getRoot();
            // A root that cannot be adapted to a MountPath yields null with a warning instead of
            // an exception.
            MountPath path = folder.adaptTo(MountPath.class);
            if (path == null) {
                log.warn("Could not determine system id for root of {}", this);
                return null;
            }
            return path.getMountPoint();
        } catch (Exception e) {
            // Every failure, checked or not, is wrapped in IllegalStateException.
            throw new IllegalStateException("Error retrieving mount point for volume " + this, e);
        }
    }

    private void indexAncestors(FsPath path, int priority, Object source) {
        log.debug(INDEX_CONTROL_FLOW_MARKER, "Ensure ancestors indexed {}:{}, path:{}, prio:{}, src:{}", getName(),
                describePath(path), path, priority, source);
        // Walks upwards from the parent and stops at the first ancestor that already has a folder
        // entry, running one index search per level.
        FsPath current = path.getParent();
        try {
            List<FsPath> ancestorPaths = new ArrayList<>();
            while (current != null
                    && index.search(QueryBuilder.create(forFolder(volume.getRoot().resolveFolderPath(current)))).getNumHits() == 0) {
                // If any missing ancestor is rejected by the filter, nothing is queued, not even
                // the ancestors already collected.
                if (!filter.apply(volume.getRoot().resolveFolderPath(current))) {
                    log.debug("ignoring index update request for ancestor {}", current);
                    return;
                }
                // Inserting at the front yields outermost-first order: for /a/b/c with neither /a
                // nor /a/b indexed the list is [/a, /a/b], and the increasing sequence numbers
                // make /a run first.
                ancestorPaths.add(0, current);
                current = current.getParent();
            }

            for (FsPath ancestorPath : ancestorPaths) {
                log.debug("Autoindexing ancestor {}", ancestorPath);
                // Ancestors are indexed as single folders: normal mode, not recursive, without
                // items.
                createFolderRequest(ancestorPath, IndexingMode.NORMAL, false, false, priority, source,
                        System.currentTimeMillis());
            }
        } catch (Exception ex) {
            // Any failure, including one from queueing, surfaces as an unchecked RuntimeException.
            throw new RuntimeException("Error checking ancestor index state", ex);
        }
    }

    void reindexFolder(IndexRequest original, FsPath childPath) {
        // Records the child in the folder tree of the original request before queueing a request
        // derived from it, stamped like any folder request.
        original.getFolderTree().registerFolder(childPath);
        submitFolderRequest(IndexRequest.updateFolderRequestFrom(original, childPath));
    }

    IndexRequest createFolderRequest(FsPath path, IndexingMode aggressiveness, boolean recursive,
            boolean includeItems, int priority, Object source, long timeIssued, MetadataType... fieldSets) {

        // An empty varargs array is replaced by a new array with FILE_DATA and
        // DESCRIPTIVE_METADATA; a caller's non-empty array is used as is.
        if (fieldSets.length == 0) {
            fieldSets = new MetadataType[] {
                    MetadataType.FILE_DATA,
                    MetadataType.DESCRIPTIVE_METADATA
            };
        }

        IndexRequest req = IndexRequest.updateFolderRequest(path, aggressiveness, recursive, includeItems, priority,
                source, timeIssued, fieldSets);
        // The new request's own folder tree starts with its path.
        req.getFolderTree().registerFolder(path);
        submitFolderRequest(req);
        return req;
    }

    private void submitFolderRequest(IndexRequest request) {
        if (log.isTraceEnabled()) {
            log.trace("Submitting folder index request {}:{}, request: {}, caller: {}", getName(),
                    request.getPath(), request, DebugDumps.getCurrentStackTraceString(3, 5));
        } else {
            log.debug("Submitting folder index request {}:{}, request: {}", getName(),
                    request.getPath(), request);
        }
        // completedTime holds the submission number, not a time; PRIORITY_ORDER uses it to keep
        // equal-priority folder requests first in, first out.
        request.setCompletedTime(sequence.incrementAndGet());
        queue.offer(request);
    }

    @Override
    public IndexRequest indexItem(FsPath path, IndexingMode aggressiveness, int priority, Object source,
            MetadataType... fieldSets) {
        if (log.isTraceEnabled()) {
            log.trace(INDEX_CONTROL_FLOW_MARKER, "Ensure item indexed {}:{}, {}, prio={}, fieldsets:{}, path:{}, source:{}",
                    getName(), describePath(path), aggressiveness, priority, asList(fieldSets), path, source);
        }
        ContentType2 contentType;
        try {
            // A failure to read the content type is rethrown as ResourceException.
            contentType = getVolume().getRoot().resolveFile(path).getContentType();
        } catch (IOException e) {
            throw new ResourceException("Error extracting content type", e);
        }
        if (contentType == null) {
            log.debug("ignoring indexing request for item of unknown content type {}", path);
            return null;
        }
        // Only media types present in the service's provider collection are accepted; other items
        // are ignored with a null result.
        if (!index.getProviders().contains(contentType.getMediaType())) {
            log.debug("ignoring indexing request for item of unsupported content type {}", path);
            return null;
        }
        long now = System.currentTimeMillis();
        // As for folders, missing ancestors are queued one priority above the item and may stop at
        // a rejected ancestor without affecting the item request.
        indexAncestors(path, priority + 1, source);
        return createItemRequest(path, aggressiveness, priority, source, now, fieldSets);
    }

    void reindexItem(IndexRequest original, FsPath childPath) {
        // Registers the child as an item in the original request's tree, then queues the derived
        // request without a sequence stamp.
        original.getFolderTree().registerItem(childPath);
        submitRequest(IndexRequest.updateItemRequestFrom(original, childPath));
    }

    IndexRequest createItemRequest(FsPath path, IndexingMode aggressiveness, int priority, Object source,
            long timeIssued, MetadataType... fieldSets) {
        // Same default field sets as createFolderRequest.
        if (fieldSets.length == 0) {
            fieldSets = new MetadataType[] {
                    MetadataType.FILE_DATA,
                    MetadataType.DESCRIPTIVE_METADATA
            };
        }
        IndexRequest req = IndexRequest.updateItemRequest(path, aggressiveness, priority, source, fieldSets);
        submitRequest(req);
        return req;
    }

    /**
     * Unlike submitFolderRequest this stamps no sequence number, so equal-priority item requests
     * are ordered only by whatever completedTime the request already carries.
     */
    private void submitRequest(IndexRequest request) {
        if (log.isTraceEnabled()) {
            log.trace("Submitting index request {}. Caller: {}", request, DebugDumps.getCurrentStackTraceString(2, 5));
        }
        queue.offer(request);
    }

    @Override
    public void run() {
        log.debug("initializing {}", this);
        worker = new IndexQueueWorker(this);
        worker.setDaemon(true);
        worker.setName("Index Queue Worker" + " for " + getName());
        worker.start();
    }

    /**
     * Edge-triggered: with indexing true, true, then false over three calls, it publishes STARTED,
     * nothing, then FINISHED.
     */
    final void updateIndexingState() {
        IndexRunEvent event = null;
        if (!indexingStarted && indexing) {
            indexingStartedAt = System.currentTimeMillis();
            event = ProviderEventFactory.indexingStatusEvent(this, null, IndexRunEventType.STARTED);
            indexingStarted = true;
        } else if (indexingStarted && !indexing) {
            event = ProviderEventFactory.indexingStatusEvent(this, null, IndexRunEventType.FINISHED);
            indexingStarted = false;
        }
        if (event != null) {
            log.debug("Indexing {} for {}", event.getType().name(), getName());
            eventBus.publish(event);
        }
    }

    @Override
    public void cancel(Object source) {
        // Removes nothing itself; the cancel request carrying the source goes through the same
        // queue as everything else.
        IndexRequest request = IndexRequest.cancelRequest(source);
        log.debug("Issued cancel request for {}: {}", this, request);
        queue.offer(request);
    }

    private void stopWorker() {
        // Blocks without a time limit until the terminated latch is released.
        queue.offer(IndexRequest.terminateRequest());
        // wait until the termination request was processed by the worker thread
        try {
            terminated.await();
        } catch (InterruptedException e) {
            log.warn("Interrupted while waiting for indexing termination to finish");
            // Restores the interrupt flag so the caller can still see the interruption; the method
            // then returns without the worker having stopped.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void dispose() {
        stopWorker();
    }

    @Override
    protected void finalize() {
        try {
            // Only warns when the worker is still running at garbage collection; it does not stop
            // it.
            if (worker.isAlive()) {
                log.warn("Undisposed volume provider is finalized {}, potential resource leak!!!", this);
            }
            super.finalize();
        } catch (Throwable t) {
            // Any Throwable from the check or from Object.finalize is rethrown unchecked through
            // sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    @Override
    public String getDebugInfo() {
        StringBuilder sb = new StringBuilder();
        // getSystemRoot may throw IllegalStateException out of this method.
        sb.append("Root mount point: " + getSystemRoot() + System.lineSeparator());

        // Lists a snapshot in the queue's iteration order, which is not priority order.
        ArrayList<IndexRequest> copy = new ArrayList<>(queue);
        if (copy.isEmpty()) {
            sb.append("Index queue empty");
        } else {
            sb.append("Index queue:\n");
            copy.forEach(r -> sb.append(r.getPath() + ", f=" + r.getFieldSets() + ", " + r.getAggressiveness() + " ("
                    + r.getSource() + ")\n"));
        }
        return String.format("Debug info for %s (%s):\n%s", getName(), getId(), sb);
    }

    /** Settings of this volume, read on first use; see {@link #reindex()}. */
    private VolumeSettings volumeSettings;

    /**
     * Synchronized lazy creation; defaults are LOCAL_CACHE, MANUAL and true. The field is assigned
     * before readAllSettings because readSettings writes into it.
     */
    private synchronized VolumeSettings settings() {
        if (volumeSettings == null) {
            volumeSettings = new VolumeSettings(StoreType.LOCAL_CACHE, ReindexMode.MANUAL, true);
            readAllSettings();
        }
        return volumeSettings;
    }

    private boolean volumeSettingsEnabled() {
        // Checked on each call, so enabling the feature later takes effect at the next read or
        // write.
        return index.featureSupport.isFeatureEnabled(CodecSupport.VOLUME_SETTINGS);
    }

    // the two enums hold the same constants
    private static <E extends Enum<E>> E as(Class<E> type, Enum<?> value) {
        // Maps a constant by name, and null to null; a name missing in the target type makes
        // Enum.valueOf throw IllegalArgumentException.
        return value == null ? null : Enum.valueOf(type, value.name());
    }

    @Override
    public StoragePolicy getStoragePolicy() {
        return getEffectiveStoragePolicy();
    }

    @Override
    public StoragePolicy getOverrideStoragePolicy() {
        // The pending value is the one readSettings took from an ancestor folder's file; it is
        // null when no ancestor sets it.
        return as(StoragePolicy.class, settings().getTechnicalPolicySetting().getPendingValue());
    }

    @Override
    public StoragePolicy getEffectiveStoragePolicy() {
        return as(StoragePolicy.class, settings().getTechnicalPolicySetting().getEffectiveValue());
    }

    @Override
    public Folder getLocalRoot() {
        // The folder whose settings file supplied the inherited value, as recorded by
        // readSettings.
        return settings().getTechnicalPolicySetting().getSource();
    }

    @Override
    public IndexPolicy getIndexPolicy() {
        return getEffectiveIndexPolicy();
    }

    @Override
    public IndexPolicy getOverrideIndexPolicy() {
        return as(IndexPolicy.class, settings().getIndexPolicySetting().getPendingValue());
    }

    @Override
    public IndexPolicy getEffectiveIndexPolicy() {
        return as(IndexPolicy.class, settings().getIndexPolicySetting().getEffectiveValue());
    }

    @Override
    public Folder getIndexRoot() {
        return settings().getIndexPolicySetting().getSource();
    }

    @Override
    public boolean hasFilesystemEvents() {
        return getEffectiveFilesystemEvents();
    }

    @Override
    public Boolean getFilesystemEventsOverride() {
        // Boxed, because null means no ancestor folder sets the value.
        return settings().getHasFileSystemEventsSetting().getPendingValue();
    }

    @Override
    public boolean getEffectiveFilesystemEvents() {
        return settings().getHasFileSystemEventsSetting().getEffectiveValue();
    }

    @Override
    public Folder getFilesystemEventsRoot() {
        return settings().getHasFileSystemEventsSetting().getSource();
    }

    @Override
    public boolean isSettingsWritable() {
        return getSettingsFile().isWritable();
    }

    @Override
    public RegularFile getSettingsFile() {
        return settingsFile(volume.getRoot());
    }

    // <folder>/.LP_Store/volume-settings.xml; the dot keeps the folder out of the index
    private static RegularFile settingsFile(Folder folder) {
        return folder.resolveFile(".LP_Store", VolumeSettings.DEFAULT_SETTINGS_FILE);
    }

    @Override
    public synchronized void setPolicies(StoragePolicy storagePolicy, IndexPolicy indexPolicy, Boolean hasFilesystemEvents) {
        // When the feature is off the call does nothing and nothing is written.
        if (!volumeSettingsEnabled()) {
            return;
        }
        // Each enum is converted by constant name; null clears the user value.
        settings().setTechnicalPolicy(as(StoreType.class, storagePolicy));
        settings().setIndexPolicy(as(ReindexMode.class, indexPolicy));
        settings().setHasFileSystemEvents(hasFilesystemEvents);
        // Writes at once, so the file always reflects the last setPolicies call.
        writeSettings();
    }

    @Override
    public synchronized void reindex() {
        if (!volumeSettingsEnabled()) {
            return;
        }
        // Inherited values must be dropped first: the ancestor walk in readAllSettings stops once
        // pending sources exist, so stale ones would end it before any folder is read.
        settings().clearPending();
        readAllSettings();
        writeSettings();
    }

    // the volume's own file gives user values; the nearest folder above that has a file gives the inherited ones
    private void readAllSettings() {
        if (!volumeSettingsEnabled()) {
            return;
        }
        // The volume's own file is read with a null source, so its values become user values
        // rather than inherited ones.
        readSettings(getSettingsFile(), null);
        Folder parent = volume.getRoot().getParent();
        // Walks towards the top of the tree, one settings file per folder, and stops as soon as
        // hasPendingSources reports true or no parent is left.
        while (!volumeSettings.hasPendingSources() && parent != null) {
            readSettings(settingsFile(parent), parent);
            parent = parent.getParent();
        }
    }

    private void readSettings(RegularFile file, Folder source) {
        // A missing file changes nothing.
        if (!file.exists()) {
            return;
        }
        Element root;
        try {
            root = XmlFiles.readDocument(file, "UTF-8", false).getRootElement();
        } catch (IOException | JDOMException e) {
            log.warn("Cannot read volume settings {}", file.getPath(), e);
            return;
        }
        // A missing or blank element leaves the setting untouched; text that is not a constant
        // name makes valueOf throw IllegalArgumentException.
        String value = root.getChildTextTrim(VolumeSettings.TECHNICAL_POLICY_KEY);
        if (!Strings.isNullOrEmpty(value)) {
            if (source == null) {
                volumeSettings.setTechnicalPolicy(StoreType.valueOf(value));
            } else {
                volumeSettings.setPendingTechnicalPolicy(StoreType.valueOf(value), source);
            }
        }
        value = root.getChildTextTrim(VolumeSettings.INDEX_POLICY_KEY);
        if (!Strings.isNullOrEmpty(value)) {
            if (source == null) {
                volumeSettings.setIndexPolicy(ReindexMode.valueOf(value));
            } else {
                volumeSettings.setPendingIndexPolicy(ReindexMode.valueOf(value), source);
            }
        }
        value = root.getChildTextTrim(VolumeSettings.HAS_FILESYSTEM_EVENTS_KEY);
        if (value != null) {
            // an empty element counts as true
            boolean hasEvents = value.isEmpty() || Boolean.parseBoolean(value);
            if (source == null) {
                volumeSettings.setHasFileSystemEvents(hasEvents);
            } else {
                volumeSettings.setPendingHasFileSystemEvents(hasEvents, source);
            }
        }
    }

    // only user values are stored; with none the file goes
    private void writeSettings() {
        RegularFile file = getSettingsFile();
        try {
            if (!volumeSettings.hasPendingChanges()) {
                if (file.exists()) {
                    // The result of the delete is not checked.
                    file.delete();
                }
                return;
            }
            // The settings folder is created before the file can be written into it.
            if (!file.getParent().exists()) {
                file.getParent().create();
            }
            Element root = new Element(VolumeSettings.SETTINGS_ROOT_NAME);
            // Only user values are written; inherited values stay in the ancestor files they came
            // from.
            addSetting(root, VolumeSettings.TECHNICAL_POLICY_KEY, volumeSettings.getTechnicalPolicySetting().getUserValue());
            addSetting(root, VolumeSettings.INDEX_POLICY_KEY, volumeSettings.getIndexPolicySetting().getUserValue());
            addSetting(root, VolumeSettings.HAS_FILESYSTEM_EVENTS_KEY, volumeSettings.getHasFileSystemEventsSetting().getUserValue());
            XmlFiles.writeDocument(new Document(root), file, "UTF-8", Format.getPrettyFormat());
        } catch (IOException e) {
            // Callers of setPolicies and reindex receive the failure as UncheckedIOException.
            throw new UncheckedIOException("Cannot write volume settings " + file.getPath(), e);
        }
    }

    private static void addSetting(Element root, String key, Object value) {
        // A null value writes no element, which readSettings then treats as unset.
        if (value != null) {
            root.addContent(new Element(key).setText(value.toString()));
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown unchanged; the RuntimeException
        // return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
