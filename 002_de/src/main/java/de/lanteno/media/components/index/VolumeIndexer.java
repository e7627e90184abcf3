/*
 * Indexes one volume into the shared media index store and answers queries against it. Callers
 * queue folder, item and cancel requests into a priority queue, which an IndexQueueWorker started
 * by run() drains; publishIndexingState turns the worker's busy flag into STARTED and FINISHED
 * events. Before queuing a folder or item, any unindexed ancestors are queued at one priority
 * higher. Subscriptions made in the constructor republish the provider's cached state on mount,
 * root-folder and ancestor-path changes, and a ProviderView for this provider unsubscribes them
 * and stops the worker. run() must start the worker before dispose, since only the worker counts
 * down the latch that stopAndWait awaits.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import de.lanteno.base.HexUtil;
import de.lanteno.file.FileUtils;
import de.lanteno.files.FileVolume;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FsPath;
import de.lanteno.content.FsException;
import de.lanteno.content.Volume;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.events.EventHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VolumeIndexer implements FileSystemProvider {

   protected static Logger log = LoggerFactory.getLogger(FileSystemProvider.class);

   
   /**
    * IndexQueueWorker reads this field directly, along with eventBus, queue, indexing, terminated
    * and indexStartTime.
    */
   final VolumeProviderService indexStore;
   final EventBus eventBus;
   private final DeviceManager mountRegistry;
   private final String volumeId;
   private final String mountPoint;
   private final Volume volume;
   private final VolumeKind group;
   
   /**
    * Counted down once by the worker when its loop ends; stopAndWait blocks on it.
    */
   final CountDownLatch terminated = new CountDownLatch(1);
   private final AtomicLong sequence = new AtomicLong();
   /**
    * Set when a ProviderView for this provider shuts it down; after that, clearIndex and
    * clearFolderIndex publish no foldersRemoved event.
    */
   private boolean indexingDone;


   /**
    * A file is rejected if it is hidden and hideable, or if its name starts with a dot. Folders
    * otherwise pass. Any other file must be a RegularFile of category VIDEO, AUDIO or IMAGE. An
    * IOException is logged and counts as rejection.
    */
   private static Predicate<RegularFile> indexableFilter = file -> {
      
      try {
         // The dot rule applies whether or not the file is hideable, so a folder named .cache is
         // rejected too.
         boolean hidden = (file.isHidden() && file.isHideable()) || file.getName().startsWith(".");
         if(hidden)
            return false;
         if(file instanceof Folder) {
            return true;
         } else {
            de.lanteno.content.MediaType category = ((RegularFile) file).getMediaType().getMediaType();
            return (de.lanteno.content.MediaType.VIDEO == category || de.lanteno.content.MediaType.AUDIO == category || de.lanteno.content.MediaType.IMAGE == category) && !hidden;
         }
      } catch (IOException e) {
         log.warn("Failed filtering " + file, e);
         return false;
      }
   };


   /**
    * Only the initial capacity: PriorityBlockingQueue grows without bound, so offer never rejects
    * a request.
    */
   private final static int QUEUE_CAPACITY = 200;
   private final static int BATCH_SIZE = 50;

   /**
    * Higher priority first, with ties broken by ascending start time; folder requests take
    * increasing start times from sequence, so folders of equal priority come out in the order they
    * were submitted.
    */
   private final static Comparator<IndexRequest> REQUEST_ORDER = Ordering.compound(Lists.<Comparator<IndexRequest>>newArrayList(new RequestPriorityComparator(), // prioritize
                                                                                                      // the
                                                                                                      // request
                                                                                                      // with
                                                                                                      // the
                                                                                                      // best
                                                                                                      // priority
               (o1, o2) -> new Long(o1.getStartTime()).compareTo(o2.getStartTime())));

   /**
    * Shared with the worker, which takes from it and removes cancelled, flushed or cut-off
    * requests in place.
    */
   PriorityBlockingQueue<IndexRequest> queue = new PriorityBlockingQueue<>(QUEUE_CAPACITY, REQUEST_ORDER);

   private Thread worker;
   /**
    * Written by the worker thread and read through isIndexing from other threads, hence volatile.
    */
   volatile boolean indexing = false;
   
   VolumeIndexer(String volumeId, String mountPoint, Volume volume, VolumeKind group, MediaManager indexStore, EventBus eventBus,
            DeviceManager mountRegistry) {
      Preconditions.checkNotNull(volumeId, "id is null");
      Preconditions.checkNotNull(volume, "volume is null");
      Preconditions.checkNotNull(group, "group is null");
      Preconditions.checkNotNull(mountPoint, "mountpoint is null");
      
      this.volumeId = volumeId;
      this.mountPoint = mountPoint;
      this.volume = volume;
      this.group = group;
      // The MediaManager passed in must also be a VolumeProviderService, or this cast throws
      // ClassCastException.
      this.indexStore = (VolumeProviderService) indexStore;
      this.eventBus = eventBus;
      this.mountRegistry = mountRegistry;
      // Handlers are kept in a list so the ProviderView handler can unsubscribe all four, itself
      // included, before stopping.
      List<EventHandler> subscriptions = new ArrayList<>();
      subscriptions.add(eventBus.subscribe(event -> {
            
         VolumeIndexer self = VolumeIndexer.this;
         
         // Only mount add and remove events whose mount point contains this volume refresh the
         // provider cache.
         if (!(event instanceof MountPointAddedEvent || event instanceof MountPointRemovedEvent))
            return;
         if (!event.getMountPoint().contains(self.volume)) 
            return;

         log.debug(MediaManager.CONTROL_FLOW_MARKER, "Publishing state event for {} due to event {}", self.getName(), event);
         eventBus.publish(ProviderFactory.newProviderCache(self));
         
      }, MountPointEvent.class));
      subscriptions.add(eventBus.subscribe(event -> {
         
         VolumeIndexer self = VolumeIndexer.this;
         
         if (!event.getProvider().equals(self))
            return;
         // Lets through only FOLDERS_ADDED or FOLDERS_REMOVED events for this provider whose paths
         // include the root; any other resource event returns early.
         if ( ! ((event.getType() == ResourceEventType.FOLDERS_ADDED && 
                  event.getPaths().stream().anyMatch(path -> path.equals(FsPath.ROOT))) 
               || (event.getType() == ResourceEventType.FOLDERS_REMOVED &&
                   event.getPaths().stream().anyMatch(path -> path.equals(FsPath.ROOT)))))
            return;

         log.debug(MediaManager.CONTROL_FLOW_MARKER, "Publishing state event for {} due to event {}", self.getName(), event);
         eventBus.publish(ProviderFactory.newProviderCache(self));
               
      }, VolumeProviderResourceEvent.class));
      subscriptions.add(eventBus.subscribe(event -> {
         
         MountPoint point = event.getMountPoint();
         
         try {
            // Resolves the changed path under the event's mount point to a java.io.File and
            // refreshes the cache when FileUtils.isAncestor relates it to this volume's root; an
            // IOException is only logged.
            File file = FileUtils.fromContent(point.getVolume().getRoot().getFolder(event.getPath()));
            
            if(FileUtils.isAncestor(file, FileUtils.fromContent(volume.getRoot()))) {
               log.debug("Ancestor {} of {} changed, publishing state event, change event was {}", new Object[]{file, getName(), event});
               eventBus.publish(ProviderFactory.newProviderCache(this));
            }
            
         } catch (IOException e) {
            log.error("Error checking for parent folder change", e);
         }
      }, PathChangedEvent.class));
      subscriptions.add(eventBus.subscribe(view -> {
        
        if(!view.getProvider().equals(this)) {
           return;
        }
        
        // unsubscribe before disposing
        subscriptions.forEach(eventBus::unsubscribe);
        
        // Set before stopping, so later clear calls publish no foldersRemoved event; stopAndWait
        // then blocks this handler's thread until the worker reaches TERMINATE.
        this.indexingDone = true;
        stopAndWait();
        
      }, ProviderView.class));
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
      return this.volume.getName();
   }
   
   @Override
   public Volume getVolume() {
      return this.volume;
   }
   
   @Override
   public VolumeKind getGroup() {
      return group;
   }

   @Override
   public boolean isMounted() {
      // mountPoint holds a UUID string; the volume counts as mounted when any registered mount
      // point has the same UUID.
      for (MountPoint j : mountRegistry.getMountPoints()) {
         if (j.getUuid().equals(mountPoint)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public boolean isAvailable() {
      // check if this is a file volume in which case we want to make sure
      // it's actually reachable

      // otherwise (e.g. remote volume, cd) just check for mount
      return
            volume instanceof FileVolume ?
            ((FileVolume) volume).getBaseDir().exists() && isMounted() : // files
            isMounted(); // other
   }
   
   @Override
   public void clearIndex() {
      log.debug("Clearing index for {}", this.getName());
      
      // Works directly on the store, bypassing the queue: every entry in this provider's folder
      // tree is deleted, then committed at once.
      indexStore.deleteByQuery(SolrQueryBuilder.of(IndexFilters.byFolderTree(this.getId())));
      indexStore.commitIndex();
      
      if(!indexingDone) {
         eventBus.publish(IndexEvent.foldersRemoved(this, null, Collections.singletonList(FsPath.ROOT)));
      }
   }

   @Override
   public void clearFolderIndex(FsPath path) {
      
      log.debug("Clearing index for {}:{}", this.getName(), path);

      Folder folder = volume.getRoot().resolveFolder(path);
      
      // Deletes the resolved folder's entries through byFolder with true, and commits before the
      // event goes out.
      indexStore.deleteByQuery(SolrQueryBuilder.of(IndexFilters.byFolder(folder, true)));
      indexStore.commitIndex();

      if(!indexingDone) {
         eventBus.publish(IndexEvent.foldersRemoved(this, null, Collections.singletonList(path)));
      }

   }
   
   @Override
   public SearchResults queryItems(SolrQueryBuilder query) {
      
      // Adds both filters to the caller's query object itself, so a reused query keeps them.
      query.addFilter(IndexFilters.byFolderTree(volumeId)); // this filter is always on
      query.addFilter(IndexFilters.byEntryType(EntryType.ITEM)); // show only items, not folders
      return indexStore.search(query);
   }


   /**
    * Get the filter predicate which is used to filter out 
    * all unwanted files from the list
    */
   @Override
   public Predicate<RegularFile> getFilter() {
      return indexableFilter;
   }
   
   
   @Override
   public List<FolderEntry> getChildren(FsPath path) {
      
      return indexStore.getChildEntries(getId(), path);
   }
   
   @Override
   public boolean hasChildren(FsPath path) {
      // An unmounted volume reports no children, even while the index still holds entries for it.
      return isMounted() && getChildren(path).size() > 0;
   }
   
   @Override
   public FolderEntry getRootFolder() {
      
      SearchResults x = indexStore.search(SolrQueryBuilder.of(IndexFilters.byProviderPath(this, FsPath.ROOT)));
      
      // Zero hits returns null; two or more throw IllegalStateException.
      Preconditions.checkState(x.getNumHits() <= 1, "more than one index entry found for root");
      return (FolderEntry) (FolderEntry) (x.getNumHits() > 0 ? x.iterator().next() : null);
   }
   
   @Override
   public String toString() {
      return String.format("[VolumeProvider<%s> name: %s, group: %s]", getId(), getName(), getGroup());
   }
   
   @Override
   public int getQueueSize() {
      
      return queue.size();
   }

   @Override
   public boolean isIndexing() {
      
      return indexing;
   }


   /**
    * Triggers a refresh of the metadata representation of a folder's items.
    * 
    * @param path the resource path
    * @param recursive if true, the folder will be processed recursively
    * @param fieldSets the field sets
    */
   @Override
   public IndexRequest indexFolder(FsPath path, IndexingMode mode, final boolean recursive, final boolean includeItems, int priority, Object source, MetadataType... fieldSets) {

      log.debug(MediaManager.CONTROL_FLOW_MARKER, "Ensure folder indexed {}:{}, {}, recursive:{}, includeItems:{}, prio:{}, fieldSets:{}, path:{}, src:{}",
            getName(), pathOf(path), mode, recursive, includeItems, priority, Arrays.asList(fieldSets), path, source);
      
      if(log.isTraceEnabled()) {
         log.trace("Called from {}", HexUtil.callStack(2, 10));
      }

      boolean accepted = true;

      FsPath x = path;

      // Tests each folder from path upward, not including the root. For /a/.b/c the walk tests
      // /a/.b/c, then /a/.b, which the dot rule rejects, so nothing is queued and null is
      // returned.
      while (!FsPath.ROOT.equals(x)) {
         if (!indexableFilter.apply(volume.getRoot().resolveFolder(x))) {
            accepted = false;
            break;
         }
         x = x.getParent();
      }

      if (accepted) {
         // Ancestors are queued at priority + 1; with priority 5 they go in at 6 and are taken
         // before the folder itself.
         indexAncestors(path, priority + 1, source);
         return enqueueFolder(path, mode, recursive, includeItems, priority, source, System.currentTimeMillis(), fieldSets);
      } else {
         log.debug("ignoring index update request for folder {}", path);
      }

      return null;
   }
   
  
  static String pathOf(FsPath path) {
     // The root is printed with toString, every other path with asString.
     return FsPath.ROOT.equals(path) ? FsPath.ROOT.toString() : path.asString();
  }

   @Override
   public boolean isHomeDirectory() {
      // True only when the volume root's file equals the directory named by the user.home system
      // property.
      return FileUtils.fromContent(volume.getRoot()).equals(new File(System.getProperty("user.home")));
   }

   @Override
   public boolean isRemovable() {
      final MountPoint j = getMountInfo();

      // True when the mount point is internal, not ejectable, and its volume root has the same
      // location as this volume's; missing mount info gives false.
      return j == null ? false : j.isInternal() && !j.isEjectable() && j.getVolume().getRoot().getLocation().equals(volume.getRoot().getLocation());
   }

   @Override
   public boolean isInternal() {
      final MountPoint j = getMountInfo();

      // Requires an ejectable mount point whose volume root has the same location.
      return j == null ? false : j.isEjectable() && j.getVolume().getRoot().getLocation().equals(volume.getRoot().getLocation());
   }

   @Override
   public boolean isOptical() {
      final MountPoint j = getMountInfo();

      // Requires a removable mount point whose volume root has the same location.
      return j == null ? false : j.isRemovable() && j.getVolume().getRoot().getLocation().equals(volume.getRoot().getLocation());
   }

   @Override
   public boolean isOnVolume() {
      final MountPoint j = getMountInfo();

      return j == null ? false : j.getVolume().equals(volume);
   }

   @Override
   public MountPoint getMountInfo() {
      MountPoint mountPoint;
      try {
         
         // When the root cannot adapt to MountPointPath, a warning is logged and null is returned,
         // which the checks above read as false; any exception during the lookup becomes
         // IllegalStateException.
         MountPointPath mountPointPath = volume.getRoot().adaptTo(MountPointPath.class);
         
         if (mountPointPath == null) {
            log.warn("Could not determine system id for root of {}", this);
            mountPoint = null;
         } else {
            mountPoint = mountPointPath.getMountPoint();
         }
      } catch (Exception ex) {
         throw new IllegalStateException("Error retrieving mount point for volume " + this, ex);
      }

      return mountPoint;

   }
   
   private void indexAncestors(FsPath path, int priority, Object source) {
      
      log.debug(MediaManager.CONTROL_FLOW_MARKER, "Ensure ancestors indexed {}:{}, path:{}, prio:{}, src:{}", getName(), pathOf(path), path,
            priority, source);
      
      FsPath parent = path.getParent();

      try {
         List<FsPath> ancestors = new ArrayList<>();
         // Walks upward while the store has no entry for the parent, stopping at the first indexed
         // folder or when getParent gives null. Ancestors are prepended, so the list runs root
         // first; for /a/b/c with /a indexed and /a/b not, only /a/b is queued.
         while (parent != null && indexStore.search(SolrQueryBuilder.of(IndexFilters.byFolderEntry(volume.getRoot().resolveFolder(parent)))).getNumHits() == 0) {
            // One rejected unindexed ancestor cancels this step entirely: nothing collected so far
            // is queued.
            if (!indexableFilter.apply(volume.getRoot().resolveFolder(parent))) {
               log.debug("ignoring index update request for ancestor {}", parent);
               return;
            } else {
               ancestors.add(0, parent);
            }
            parent = parent.getParent();
         }

         for (final FsPath ancestor : ancestors) {
            log.debug("Autoindexing ancestor {}", ancestor);
            // Each ancestor is queued non-recursive, without items, with default field sets and
            // the same priority, so they come out root first.
            enqueueFolder(ancestor, IndexingMode.NORMAL, false, false, priority, source, System.currentTimeMillis());
         }

      } catch (final Exception ex) {
         // Any failure while checking or queuing reaches callers as a RuntimeException that
         // carries the cause.
         throw new RuntimeException("Error checking ancestor index state", ex);
      }
   }
   
   
   /**
    * Queues a folder derived from an existing request; it shares that request's tracker, which is
    * told first.
    */
   void requeueFolder(IndexRequest request, FsPath path) {

      // notify folder tracker that the folder will be processed
      request.getFolderNode().folderWillBeIndexed(path);

      // enqueue the request in the index queue.
      submitFolderRequest(IndexRequest.folderRequestFor(request, path));
   }

   IndexRequest enqueueFolder(FsPath path, IndexingMode mode, final boolean recursive, final boolean includeItems,
         int priority, Object source, long timeIssued, MetadataType... fieldSets) {
      
      // Empty field sets default to FILE_DATA plus DESCRIPTIVE_METADATA.
      if (fieldSets.length == 0) {
         fieldSets = new MetadataType[] { MetadataType.FILE_DATA, MetadataType.DESCRIPTIVE_METADATA };
      }

      // The tracker is told of the folder before the request is offered, so the worker cannot
      // report the folder done before the tracker counts it as pending.
      IndexRequest request = IndexRequest.newFolderRequest(path, mode, recursive, includeItems, priority, source,
            timeIssued, fieldSets);

      // notify folder tracker that the folder will be processed
      request.getFolderNode().folderWillBeIndexed(path);

      // enqueue the request in the index queue.
      submitFolderRequest(request);

      return request;

   }

   private void submitFolderRequest(IndexRequest request) {

      if(log.isTraceEnabled())
         log.trace("Submitting folder index request {}:{}, request: {}, caller: {}", getName(), request.getPath(), request, HexUtil.callStack(3, 5));
      else
         log.debug("Submitting folder index request {}:{}, request: {}", getName(), request.getPath(), request);
      // A fresh sequence number as start time breaks priority ties in submission order;
      // submitItemRequest sets no start time.
      request.setStartTime(sequence.incrementAndGet());
      queue.offer(request);
   }

   /**
    * An IOException becomes a FsException. An unknown media type or a category the store does
    * not support returns null and queues nothing.
    */
   @Override
   public IndexRequest indexItem(FsPath path, IndexingMode mode, int priority, Object source, MetadataType... fieldSets) {
      
      if(log.isTraceEnabled()) {
         log.trace(MediaManager.CONTROL_FLOW_MARKER, "Ensure item indexed {}:{}, {}, prio={}, fieldsets:{}, path:{}, source:{}", getName(),
            pathOf(path), mode, priority, Arrays.asList(fieldSets), path, source);
      }

      ContentType2 type;
      try {
         type = getVolume().getRoot().resolveFile(path).getMediaType();
      } catch (IOException e) {
         throw new FsException("Error extracting content type", e);
      }

      if (type == null) {
         log.debug("ignoring indexing request for item of unknown content type {}", path);
         return null;
      }

      // Checks the media category of the type against the categories the store supports.
      if(!indexStore.getSupportedTypes().contains(type.getMediaType())) {
         log.debug("ignoring indexing request for item of unsupported content type {}", path);
         return null;
      }

      final long now = System.currentTimeMillis();

      // Ancestors are queued at priority + 1, just as for folders.
      indexAncestors(path, priority + 1, source);

      return enqueueItem(path, mode, priority, source, now, fieldSets);
   }

   /**
    * Like requeueFolder, but tells the shared tracker about an item instead of a folder.
    */
   void requeueItem(IndexRequest request, FsPath path) {

      // notify folder tracker that the item will be processed
      request.getFolderNode().itemWillBeIndexed(path);

      // enqueue the request in the index queue.
      submitItemRequest(IndexRequest.itemRequestFor(request, path));
   }

   IndexRequest enqueueItem(FsPath path, IndexingMode mode, int priority, Object source, long timeIssued, 
         MetadataType... fieldSets) {
      
      if (fieldSets.length == 0) {
         fieldSets = new MetadataType[] { MetadataType.FILE_DATA, MetadataType.DESCRIPTIVE_METADATA };
      }

      IndexRequest request = IndexRequest.newItemRequest(path, mode, priority, source, fieldSets);

      // enqueue the request in the index queue.
      submitItemRequest(request);

      return request;
   }

   private void submitItemRequest(IndexRequest request) {

      if (log.isTraceEnabled()) {
         log.trace("Submitting index request {}. Caller: {}", request, HexUtil.callStack(2, 5));
      }

      queue.offer(request);
   }
   
  
   @Override
   public void run() {

      log.debug("initializing {}", this);
      
      worker = new IndexQueueWorker(this);
      // A daemon thread, so the worker does not keep the JVM alive.
      worker.setDaemon(true);
      worker.setName("Index Queue Worker for " + getName());
      worker.start();
   }
   
   
   /**
    * Set when a run starts; until the worker's first publish, its 200 ms window counts from here.
    */
   long indexStartTime = 0;
   private boolean indexingStarted = false;

   final void publishIndexingState() {
      
      IndexRunEvent runEvent = null;
      // Edge-triggered: an event goes out only when indexing differs from indexingStarted. For
      // example, two busy calls in a row give one STARTED, and a later idle call gives one
      // FINISHED.
      if(!indexingStarted && indexing) {
         indexStartTime = System.currentTimeMillis();
         runEvent = ProviderFactory.newTask(this, null, IndexRunType.STARTED);
         indexingStarted = true;
      } else if(indexingStarted && !indexing) {
         runEvent = ProviderFactory.newTask(this, null, IndexRunType.FINISHED);
         indexingStarted = false;
      }
      if(runEvent != null) {
         log.debug("Indexing {} for {}", runEvent.getType().name(), getName());
         eventBus.publish(runEvent);
      }
   }

   @Override
   public void cancel(Object source) {
      // The worker removes queued requests from this source issued before this request; a request
      // it has already taken still runs to the end.
      IndexRequest request = IndexRequest.newCancelRequest(source);
      log.debug("Issued cancel request for {}: {}", this, request);
      queue.offer(request);
   }
   
   private void stopAndWait() {
      // TERMINATE goes through the queue, so the worker reaches it in queue order, and this call
      // blocks until the worker ends; an interrupt stops the wait, is logged and is set again on
      // this thread.
      queue.offer(IndexRequest.newTerminateRequest()); // no more updates
      try {
         terminated.await();
      } catch (InterruptedException e) {
         log.warn("Interrupted while waiting for indexing termination to finish");
         Thread.currentThread().interrupt();
      }
   }

   @Override
   public void dispose() {
      stopAndWait();
   }

   @Override
   protected void finalize() throws Throwable {
      // A worker still alive at finalization means the provider was never stopped; this is only
      // logged.
      if (worker.isAlive()) {
         log.warn("Undisposed volume provider is finalized {}, potential resource leak!!!", this);
      }
      super.finalize();
   }

   @Override
   public void dumpDebugInfo() {
      
      StringBuilder builder = new StringBuilder();
      
      // Copies the queue; its iteration order is not priority order, so the dump lists requests
      // unsorted.
      List<IndexRequest> requests = new ArrayList<>(queue);
      
      if(requests.isEmpty()) {
         builder.append("Index queue empty");
      } else {
         builder.append("Index queue:\n");
         requests.forEach(request -> {
            builder.append(request.getPath() + ", f=" + request.getFieldSets() + ", " + request.getAggressiveness() + " (" + request.getSource() + ")\n");
         });
      }
      
      log.info("Debug info for {} ({}):\n{}", getName(), getId(), builder);
   }
}
