/*
 * Runs the single consumer loop for one VolumeIndexer. It takes requests from the indexer's shared
 * priority queue, indexes folders and items through the indexer's store, and turns the results
 * into events on the indexer's event bus. Item changes are buffered per root request in three
 * multimaps and published in batches by publishPending. Folders that trackers report as finished
 * collect in a local list and are written back as indexed state after each request. A TERMINATE
 * request ends the loop and counts down the indexer's latch, which releases stopAndWait.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Objects;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import de.lanteno.base.Pair;
import de.lanteno.content.FsPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Queue worker thread which asynchronously processes indexing requests
 * for a single provider.
 */
class IndexQueueWorker extends Thread {

   /**
    * Set only by a TERMINATE request, and checked before each take, so requests still queued
    * behind TERMINATE are never processed.
    */
   private boolean stopped = false;

   /**
    * Change buffers keyed by the root request that caused each change, so publishPending sends one
    * event per root request and change kind; item requests fill them and only publishPending
    * empties them.
    */
   Multimap<IndexRequest, IndexedItem> addedItems = ArrayListMultimap.create();
   /**
    * Holds the whole pair from the store when both sides are non-null.
    */
   Multimap<IndexRequest, Pair<IndexedItem, IndexedItem>> modifiedItems = ArrayListMultimap.create();
   Multimap<IndexRequest, IndexedItem> deletedItems = ArrayListMultimap.create();
   /**
    * Time of the last batch publish; -1 means none yet, so through Math.max the 200 ms window is
    * then measured from indexer.indexStartTime.
    */
   long lastPublish = -1;
   final VolumeIndexer indexer;

   IndexQueueWorker(VolumeIndexer indexer) {
      this.indexer = indexer;
   }
      
   @Override
   public void run() {
      
      // Folders the trackers report as finished; filled during one request, then stored as indexed
      // and cleared before the next take.
      final List<FsPath> indexedFolders = new ArrayList<>();

      while (!stopped) {
         try {

            // Blocks until a request is available; higher priority comes out first, then earlier
            // start time.
            final IndexRequest request = indexer.queue.take();

            // Marked busy before publishIndexingState, so the first request of a run emits STARTED
            // and records indexStartTime.
            indexer.indexing = true;
            
            VolumeIndexer.log.debug("Processing indexing request {}:{}", indexer.getName(), request);

            indexer.publishIndexingState();

            if (request.getType() == RequestType.UPDATE_ITEM) {

               final Stopwatch s = Stopwatch.createStarted();
               try {

                  // Null means the item was already up to date; otherwise the null sides of the
                  // pair tell whether it was added, modified or deleted.
                  Pair<IndexedItem, IndexedItem> changes
                         = indexer.indexStore.indexItem(indexer, request);

                  VolumeIndexer.log.trace("Item indexing result for {} was {}", request, changes);

                  if(changes != null) {
                     // we can issue the change events as soon as we have committed 
                     // all changes to the underlying index
                     IndexRequest root = request.getRoot();
                     // Grouping by root request puts item changes caused by one folder run into
                     // the same batched event.
                     if(changes.first == null && changes.second != null) {
                        addedItems.put(root, changes.second);
                     } else if(changes.first != null && changes.second != null) {
                        modifiedItems.put(root, changes);
                     } else if(changes.first != null && changes.second == null) {
                        deletedItems.put(root, changes.first);
                     } else {
                        // nothing to do
                        VolumeIndexer.log.debug("item {} neither added, deleted nor modified, result was {}", request.getPath(), changes);
                     }
                  } else {
                     VolumeIndexer.log.trace("item {} up to date", request.getPath());
                  }

                  // Published for each item at once, unlike the change events, which wait for
                  // publishPending.
                  indexer.eventBus.publish(IndexEvent.itemUpdateProcessed(indexer, request));

                  // notify folder tracker of item change
                  FolderIndexTracker tracker = request.getFolderNode();

                  if (tracker != null) {
                     indexedFolders.addAll(tracker.itemWasIndexed(request.getPath()));

                     // Once the tracker's processed count reaches the store's item count for this
                     // provider, the run is cut off: a MAX_ITEMS_EXCEEDED task is published, and
                     // every queued request sharing this tracker is removed.
                     if (tracker.getProcessedItems() >= indexer.indexStore.countItems(indexer)) {

                        VolumeIndexer.log.warn("Canceling indexing run on {} because max items was exceeded", indexer.getName());

                        indexer.eventBus.publish(ProviderFactory.newTask(indexer, request.getSource(), IndexRunType.MAX_ITEMS_EXCEEDED));

                        indexer.queue.removeAll(Sets.newHashSet(Iterables.filter(indexer.queue,
                                                                                                queued -> tracker.equals(queued.getFolderNode()))));
                     }
                  }

                  VolumeIndexer.log.debug("indexed item {} in {}", request.getPath(), s);

               } catch (Exception ex) {
                  // A failing item is only logged; the publish and indexed-state steps below still
                  // run for this request.
                  VolumeIndexer.log.warn("Error indexing item", ex);
               }
            } else if (request.getType() == RequestType.UPDATE_FOLDER) {

               try {
                  
                  UpdateResult res
                         = indexer.indexStore.indexVolumeFolder(indexer, request);
                  
                  // When anything changed, the store is committed before the folder events are
                  // published, so listeners read the committed state.
                  if(!res.isUnchanged()) {
                     
                     VolumeIndexer.log.trace("result: {}", res);
                     
                     // commit the update operation
                     indexer.indexStore.commitIndex();
                     
                     if(res.hasAddedFolders()) {
                        indexer.eventBus.publish(IndexEvent.foldersAdded(indexer, request, res.getAddedFolders()));
                     }
                     if(res.hasModifiedFolders()) {
                        indexer.eventBus.publish(IndexEvent.foldersModified(indexer, request, res.getModifiedFolders()));
                     }
                     if(res.hasRemovedFolders()) {
                        indexer.eventBus.publish(IndexEvent.foldersRemoved(indexer, request, res.getRemovedFolders()));
                     }
                     if(res.hasRemovedItems()) {
                        indexer.eventBus.publish(IndexEvent.itemsRemoved(indexer, request, res.getRemovedItems()));
                     }
                  }
                  
                  // notify folder tracker that the folder was indexed
                  FolderIndexTracker tracker = request.getFolderNode();
                  // Adds the paths the tracker now counts as finished, then takes out folders this
                  // request removed, so they are not marked indexed below.
                  indexedFolders.addAll(tracker.folderWasIndexed(request.getPath()));
                  if(res.hasRemovedFolders()) {
                     indexedFolders.removeAll(res.getRemovedFolders());
                  }
                  

                  // Same cut-off as for items, measured against the store's folder count and
                  // reported as MAX_FOLDERS_EXCEEDED.
                  if (tracker.getIndexedFolders() >= indexer.indexStore.countFolders(indexer)) {

                     VolumeIndexer.log.warn("Canceling indexing run on {} because max folders was exceeded", indexer.getName());

                     indexer.eventBus.publish(ProviderFactory.newTask(indexer, request.getSource(), IndexRunType.MAX_FOLDERS_EXCEEDED));

                     indexer.queue.removeAll(Sets.newHashSet(Iterables.filter(indexer.queue,
                                                                                     queued -> tracker.equals(queued.getFolderNode()))));
                  }

               } catch (Exception ex) {
                  VolumeIndexer.log.warn("Error processing indexing request " + request, ex);
               }
            } else if (request.getType() == RequestType.FLUSH) {

               VolumeIndexer.log.debug("clearing remaining item queue items for {}", indexer);
               // Drops every queued request, whatever its source or tracker.
               indexer.queue.clear();
               
            } else if(request.getType() == RequestType.TERMINATE) {

               VolumeIndexer.log.debug("Received terminate request for {}", indexer);
               
               VolumeIndexer.log.debug("Queue now {}", indexer.queue);
               // The continue skips the publish and indexed-state steps; the loop condition then
               // ends the loop.
               stopped = true;
               indexer.indexing = false;
               continue;
               
            } else if(request.getType() == RequestType.CANCEL) {

               if (!indexer.queue.isEmpty()) {

                  if (VolumeIndexer.log.isDebugEnabled()) {
                     VolumeIndexer.log.debug("removing item queue items from " + request.getSource() + " for "
                           + indexer + ", request issued " + request.getTimeIssued());
                  }

                  // Removes queued requests from the same source (Objects.equal also matches two
                  // nulls) issued strictly before this cancel. For example, a cancel issued at 500
                  // removes a request issued at 400 but keeps one issued at 600.
                  indexer.queue.removeAll(Sets.newHashSet(Iterables.filter(indexer.queue, (borderRequest) -> {

                     return Objects.equal(borderRequest.getSource(), request.getSource())
                           && borderRequest.getTimeIssued() < request.getTimeIssued();
                  })));
               }
            }

            // Any one condition triggers a batch publish: the queue is empty, this request's
            // priority is 1000 or more, over 200 ms have passed since the last publish or run
            // start, or more than 50 changes are buffered, counted as entries across all three
            // multimaps. For example, 30 added plus 21 modified is 51, which publishes even with
            // work still queued.
            if ((indexer.queue.peek() == null) // queue is empty
                  || request.getPriority() >= 1000
                  || System.currentTimeMillis() - Math.max(lastPublish, indexer.indexStartTime) > 200 // 200 ms
                  || addedItems.size() + modifiedItems.size() + deletedItems.size() > 50) {

               indexer.indexStore.commitIndex();
               
               publishPending();

               lastPublish = System.currentTimeMillis();
            }
            
            if (!indexedFolders.isEmpty()) {

               VolumeIndexer.log.debug(MediaManager.CONTROL_FLOW_MARKER, "Indexing {}:{} finished, request {}", indexer.getName(), indexedFolders, request);

               // Items count as included when this was an item request or the request itself asked
               // for items; only the root request is passed on, with its recursive flag and field
               // sets.
               boolean includeItems = request.getType() == RequestType.UPDATE_ITEM || request.isIncludeItems();

               indexer.indexStore.setIndexedState(indexer, request.getRoot(), indexedFolders,
                                                   request.isRecursive(), includeItems, request.getFieldSets());

               IndexRequest x = request.getRoot();
               // Only when the root request's own folder is among the finished ones does
               // folderUpdateProcessed go out; finishing only subfolders publishes nothing here.
               indexedFolders.stream().filter(folder -> {
                  return  folder.equals(x.getPath());
               }).forEach(folder -> {

                  VolumeIndexer.log.debug(MediaManager.CONTROL_FLOW_MARKER, "Processing update request for {}:{} finished, request {}", getName(), VolumeIndexer.pathOf(folder), x);

                  // notify the subscribers that the requested folder has been processed
                  indexer.eventBus.publish(IndexEvent.folderUpdateProcessed(indexer, x));
               });

               indexedFolders.clear();
            }

            // Clearing the flag once the queue has drained lets publishIndexingState emit
            // FINISHED; if more work is queued, the run stays open.
            if (indexer.queue.peek() == null) {
               indexer.indexing = false;
            }

            indexer.publishIndexingState();

         } catch (InterruptedException ex) {
            // The unchecked exception is not caught by the next clause, so an interrupt escapes
            // run() and ends the thread.
            throw new IllegalStateException("This thread should never be interrupted");
         } catch (Exception ex) {
            // Any other failure is logged, and the loop goes on with the next request.
            VolumeIndexer.log.warn("Error in item indexing thread", ex);
         }
      }

      // Reached after TERMINATE has cleared indexing, so a started run reports FINISHED before the
      // latch releases stopAndWait.
      indexer.publishIndexingState();
      
      indexer.terminated.countDown();

      VolumeIndexer.log.debug("Index queue worker ended for {}", indexer);
   }

   /**
    * Commits the store, then publishes one itemsAdded, itemsRemoved and itemsModified event per
    * root request, in that order, each with a copied list; each buffer is cleared once its events
    * are out.
    */
   private void publishPending() {
      
         VolumeIndexer.log.debug("publishing index events");
         indexer.indexStore.commitIndex();
      
      if(!addedItems.isEmpty()) {
         for(IndexRequest x : addedItems.keySet()) {
            Collection<IndexedItem> items = addedItems.get(x);
            IndexEvent addedEvent = IndexEvent.itemsAdded(indexer, x, Lists.newArrayList(items));
            indexer.eventBus.publish(addedEvent);
            VolumeIndexer.log.debug("publishing {}", addedEvent);
         }
         addedItems.clear();
      }
      if(!deletedItems.isEmpty()) {
         for(IndexRequest x : deletedItems.keySet()) {
            Collection<IndexedItem> items = deletedItems.get(x);
            IndexEvent deletedEvent = IndexEvent.itemsRemoved(indexer, x, Lists.newArrayList(items));
            indexer.eventBus.publish(deletedEvent);
            VolumeIndexer.log.debug("publishing {}", deletedEvent);
         }
         deletedItems.clear();
      }
      if(!modifiedItems.isEmpty()) {
         for(IndexRequest x : modifiedItems.keySet()) {
            Collection<Pair<IndexedItem, IndexedItem>> items = modifiedItems.get(x);
            IndexEvent addedEvent = IndexEvent.itemsModified(indexer, x, Lists.newArrayList(items));
            indexer.eventBus.publish(addedEvent);
            VolumeIndexer.log.debug("publishing {}", addedEvent);
         }
         modifiedItems.clear();
      }
   }
}
