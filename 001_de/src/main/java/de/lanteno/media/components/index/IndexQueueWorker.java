/*
 * Background thread that drains one volume provider's request queue, one request at a time, until
 * it takes a TERMINATE request. Item updates are indexed and their outcomes buffered per root
 * request in three multimaps, while folder updates are committed and announced straight away.
 * After each request the worker decides whether to commit and publish the buffered item events,
 * records finished folders through setIndexedState and recomputes the owner's indexing flag. It
 * shares the owner's queue, indexing flag, indexingStartedAt, event bus and terminated latch, and
 * counts the latch down when the loop ends.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import de.lanteno.base.Pair;
import de.lanteno.content.FsPath;

class IndexQueueWorker extends Thread {

    /**
     * Set only on this thread when a TERMINATE request is taken; the while condition sees it at
     * the start of the next iteration.
     */
    private boolean stopRequested = false;
    /**
     * New items found by item updates, keyed by the root request of the update;
     * publishPendingEvents turns each key into one ITEMS_ADDED event and then clears the map.
     */
    Multimap<IndexRequest, MediaItem> pendingAdded = ArrayListMultimap.create();
    /**
     * Before and after pairs for items whose index entry changed, grouped by root request like
     * pendingAdded.
     */
    Multimap<IndexRequest, Pair<MediaItem, MediaItem>> pendingModified = ArrayListMultimap
            .create();
    /**
     * Items whose index entry went away, grouped by root request.
     */
    Multimap<IndexRequest, MediaItem> pendingRemoved = ArrayListMultimap.create();
    /**
     * Wall-clock time of the last publish, -1 before the first one, so Math.max in the publish
     * check falls back to owner.indexingStartedAt until then.
     */
    long lastPublishTime = -1;
    final VolumeProviderImpl owner;

    IndexQueueWorker(VolumeProviderImpl owner) {
        super();
        this.owner = owner;
    }

    public void run() {

        // Paths of folders reported finished by folder trees during the current request; handed to
        // setIndexedState and cleared at the end of the same iteration.
        List<FsPath> indexedFolders = new ArrayList<FsPath>();

        while (!stopRequested) {

            try {

                // Blocks while the queue is empty; requests are handled one at a time in the order
                // take returns them.
                final IndexRequest indexRequest = owner.queue.take();

                // The owner is marked busy before updateIndexingState, so the state published for
                // this request shows active indexing.
                owner.indexing = true;
                VolumeProviderImpl.log.debug("Processing indexing request {}:{}", owner.getName(),
                        indexRequest);

                owner.updateIndexingState();

                if (indexRequest.getType() == RequestType.UPDATE_ITEM) {
                    Stopwatch stopwatch = Stopwatch.createStarted();
                    try {

                        // indexItem reports the change as a before and after pair, or null when
                        // the item is already up to date.
                        Pair<MediaItem, MediaItem> itemResult = owner.index
                                .indexItem(owner, indexRequest);

                        VolumeProviderImpl.log.trace("Item indexing result for {} was {}", indexRequest,
                                itemResult);

                        // Outcomes are grouped under the root request so that all items found by
                        // one top-level request are published together.
                        IndexRequest root = indexRequest.getRootRequest();

						// The pair is classified by which side is null: null then new is an
						// addition, old then new a modification, old then null a removal, and null
						// then null is only logged. For example, an item indexed for the first
						// time yields null and the item, and lands in pendingAdded.
						if (itemResult != null) {
							if (itemResult.first == null && itemResult.second != null) {
								pendingAdded.put(root, itemResult.second);
							} else if (itemResult.first != null && itemResult.second != null) {
								pendingModified.put(root, itemResult);
							} else if (itemResult.first != null && itemResult.second == null) {
								pendingRemoved.put(root, itemResult.first);
							} else {
								VolumeProviderImpl.log.debug(
										"item {} neither added, deleted nor modified, result was {}",
										indexRequest.getPath(), itemResult);
							}
						} else {
							VolumeProviderImpl.log.trace("item {} up to date", indexRequest.getPath());
						}

                        // Posted for every item request that gets this far, whether or not the
                        // item changed, unlike the item events that wait in the pending maps.
                        owner.eventBus.post(IndexEvent.makeItemUpdateProcessed(owner,
                                indexRequest));

                        // Item requests may have no folder tree; then neither folder completion
                        // nor the item limit applies.
                        IndexedFolderTree folderTree = indexRequest.getFolderTree();

                        if (folderTree != null) {

                            // completeItem returns the folders that became complete with this
                            // item; they are recorded as indexed further down.
                            indexedFolders.addAll(folderTree.completeItem(indexRequest
                                    .getPath()));

                            // The run stops when the count reaches the limit, not once it passes
                            // it: with a limit of 500, the 500th counted item already triggers
                            // cancellation.
                            if (folderTree.getItemCount() >= owner.index
                                    .getMaxItems(owner)) {
                                VolumeProviderImpl.log.warn(
                                        "Canceling indexing run on {} because max items was exceeded",
                                        owner.getName());
                                owner.eventBus
                                        .post(ProviderEventFactory
                                                .indexingStatusEvent(
                                                        owner,
                                                        indexRequest.getSource(),
                                                        IndexRunEventType.MAX_ITEMS_EXCEEDED));
                                // Drops every queued request of the same folder tree. The filtered
                                // view is copied into a HashSet first, so removeAll gets a fixed
                                // collection rather than a lazy view over the queue it is
                                // changing.
                                owner.queue.removeAll(Sets.newHashSet(Iterables
                                        .filter(owner.queue,
                                                new Predicate<IndexRequest>() {
                                                    @Override
                                                    public boolean apply(
                                                            IndexRequest input) {
                                                        return folderTree
                                                                .equals(input
                                                                        .getFolderTree());
                                                    }
                                                })));
                            }
                        }

                        VolumeProviderImpl.log.debug("indexed item {} in {}", indexRequest.getPath(),
                                stopwatch);
                    } catch (Exception e) {
                        // A failure while indexing one item is logged, and the loop goes on with
                        // the next request.
                        VolumeProviderImpl.log.warn("Error indexing item", e);
                    }
                } else if (indexRequest.getType() == RequestType.UPDATE_FOLDER) {
                    try {
                        // updateIndex returns an UpdateResult listing the folder and item changes
                        // caused by this request.
                        final UpdateResult r = owner.index.updateIndex(owner,
                                indexRequest);

                        // Folder changes are committed and posted at once rather than buffered.
                        // Events go out in the order added folders, modified folders, removed
                        // folders, removed items, each only when that part is non-empty.
                        if (!r.isEmpty()) {
                            VolumeProviderImpl.log.trace("result: {}", r);
                            owner.index.commitIndex();
                            if (r.hasFoldersAdded()) {
                                owner.eventBus.post(IndexEvent.makeFoldersAdded(owner,
                                        indexRequest, r.getAddedFolders()));
                            }
                            if (r.hasModifiedFolders()) {
                                owner.eventBus
                                        .post(IndexEvent.makeFoldersModified(owner,
                                                indexRequest, r.getModifiedFolders()));
                            }
                            if (r.hasFoldersRemoved()) {
                                owner.eventBus
                                        .post(IndexEvent.makeFoldersRemoved(owner,
                                                indexRequest, r.getRemovedFolders()));
                            }
                            if (r.hasItemsRemoved()) {
                                owner.eventBus
                                        .post(IndexEvent
                                                .makeItemsRemoved(owner,
                                                        indexRequest, r.getRemovedItems()));
                            }
                        }

                        // Folder requests are expected to carry a folder tree; the next line uses
                        // it without a null check, and any exception is caught and logged below.
                        IndexedFolderTree folderTree = indexRequest.getFolderTree();

                        indexedFolders.addAll(folderTree.completeFolder(indexRequest
                                .getPath()));

                        // Removed folders are taken out again, so setIndexedState is not asked to
                        // mark them as indexed.
                        if (r.hasFoldersRemoved()) {
                            indexedFolders.removeAll(r.getRemovedFolders());
                        }

                        // Same rule as the item limit: reaching getMaxFolders posts
                        // MAX_FOLDERS_EXCEEDED and removes the rest of this tree's queued
                        // requests.
                        if (folderTree.getFolderCount() >= owner.index
                                .getMaxFolders(owner)) {
                            VolumeProviderImpl.log.warn(
                                    "Canceling indexing run on {} because max folders was exceeded",
                                    owner.getName());
                            owner.eventBus
                                    .post(ProviderEventFactory
                                            .indexingStatusEvent(
                                                    owner,
                                                    indexRequest.getSource(),
                                                    IndexRunEventType.MAX_FOLDERS_EXCEEDED));
                            owner.queue.removeAll(Sets.newHashSet(Iterables.filter(
                                    owner.queue, new Predicate<IndexRequest>() {
                                        @Override
                                        public boolean apply(IndexRequest input) {
                                            return folderTree.equals(input
                                                    .getFolderTree());
                                        }
                                    })));
                        }
                    } catch (Exception e) {
                        VolumeProviderImpl.log.warn("Error processing indexing request {}", indexRequest, e);
                    }
                } else if (indexRequest.getType() == RequestType.FLUSH) {
                    VolumeProviderImpl.log.debug("clearing remaining item queue items for {}", owner);
                    owner.queue.clear();
                } else if (indexRequest.getType() == RequestType.TERMINATE) {
                    VolumeProviderImpl.log.debug("Received terminate request for {}", owner);
                    VolumeProviderImpl.log.debug("Queue now {}", owner.queue);
                    stopRequested = true;
                    owner.indexing = false;
                    continue;
                } else if (indexRequest.getType() == RequestType.CANCEL) {
                    if (!owner.queue.isEmpty()) {
                        if (VolumeProviderImpl.log.isDebugEnabled()) {
                            VolumeProviderImpl.log.debug("removing item queue items from "
                                    + indexRequest.getSource() + " for " + owner
                                    + ", request issued "
                                    + indexRequest.getTimeIssued());
                        }
                        owner.queue.removeAll(Sets.newHashSet(Iterables.filter(
                                owner.queue, new Predicate<IndexRequest>() {

                                    @Override
                                    public boolean apply(IndexRequest item) {
                                        return Objects.equal(item.getSource(),
                                                indexRequest.getSource())
                                                && item.getTimeIssued() < indexRequest
                                                        .getTimeIssued();
                                    }
                                })));
                    }
                }

                // publish collected events when the queue is drained, the request is urgent,
                // enough time has passed or enough results have piled up
                if (owner.queue.peek() == null
                        || indexRequest.getPriority() >= 1000
                        || (System.currentTimeMillis() - Math.max(lastPublishTime,
                                owner.indexingStartedAt)) > 200
						|| pendingAdded.size() + pendingModified.size()
								+ pendingRemoved.size() > 50) {
                    // Worked case: with lastPublishTime still -1 and indexingStartedAt 10000, a
                    // request finishing at 10250 publishes because 250 > 200. A priority of
                    // exactly 1000 publishes, and 51 buffered results publish while 50 do not.
                    owner.index.commitIndex();
                    publishPendingEvents();
                    // Updated even when nothing was pending, which restarts the 200 ms window.
                    lastPublishTime = System.currentTimeMillis();
                }

                if (!indexedFolders.isEmpty()) {
                    VolumeProviderImpl.log.debug(IndexControl.INDEX_CONTROL_FLOW_MARKER, "Indexing {}:{} finished, request {}", owner.getName(), indexedFolders,
                            indexRequest);
                    // Folders count as modified when this request indexed an item or was asked to
                    // include items.
                    boolean modified = indexRequest.getType() == RequestType.UPDATE_ITEM || indexRequest.isIncludeItems();
                    // State is recorded against the root request, so all folders finished under
                    // one top-level request share it.
                    owner.index.setIndexedState(owner, indexRequest.getRootRequest(), indexedFolders, indexRequest.isRecursive(),
                            modified, indexRequest.getFieldSets());

                    final IndexRequest rootRequest = indexRequest.getRootRequest();
                    // The processed event is posted only when the root request's own folder is
                    // among those just finished. makeFolderUpdateProcessed requires the root to be
                    // an UPDATE_FOLDER request; otherwise it throws, and the outer catch logs the
                    // exception.
                    indexedFolders.stream().filter(f -> f.equals(rootRequest.getPath()))
                            .forEach(f -> {
                                VolumeProviderImpl.log.debug(
                                        IndexControl.INDEX_CONTROL_FLOW_MARKER,
                                        "Processing update request for {}:{} finished, request {}",
                                        getName(), VolumeProviderImpl.describePath(f), rootRequest);
                                owner.eventBus.post(IndexEvent.makeFolderUpdateProcessed(owner, rootRequest));
                            });

                    indexedFolders.clear();
                }

                // The busy flag is dropped only when nothing is left in the queue.
                if (owner.queue.peek() == null) {
                    owner.indexing = false;
                }

                owner.updateIndexingState();
            } catch (InterruptedException e) {
                // Interruption is treated as a broken invariant: the exception leaves run and ends
                // the thread.
                throw new IllegalStateException("This thread should never be interrupted");
            } catch (Exception e) {
                // Any other failure is logged, and the loop keeps taking requests.
                VolumeProviderImpl.log.warn("Error in item indexing thread", e);
            }
        }

        // Reached after TERMINATE; counting down owner.terminated lets code that waits for this
        // worker's end continue.
        owner.updateIndexingState();
        owner.terminated.countDown();

        VolumeProviderImpl.log.debug("Index queue worker ended for {}", owner);
    }

    /**
     * Posts one event per root request and kind, in the order added, removed, modified, then
     * clears each map. The caller commits the index before calling, and this method commits once
     * more before posting.
     */
    private void publishPendingEvents() {
        VolumeProviderImpl.log.debug("publishing index events");
        owner.index.commitIndex();
        if (!pendingAdded.isEmpty()) {
            for (IndexRequest request : pendingAdded.keySet()) {
                Collection<MediaItem> itemsAdded = pendingAdded.get(request);
                IndexEvent e2 = IndexEvent.makeItemsAdded(owner, request,
                        Lists.newArrayList(itemsAdded));
                owner.eventBus.post(e2);
                VolumeProviderImpl.log.debug("publishing {}", e2);
            }
            pendingAdded.clear();
        }
        if (!pendingRemoved.isEmpty()) {
            for (IndexRequest request : pendingRemoved.keySet()) {
                Collection<MediaItem> itemsRemoved = pendingRemoved.get(request);
                IndexEvent e2 = IndexEvent.makeItemsRemoved(owner, request,
                        Lists.newArrayList(itemsRemoved));
                owner.eventBus.post(e2);
                VolumeProviderImpl.log.debug("publishing {}", e2);
            }
            pendingRemoved.clear();
        }
        if (!pendingModified.isEmpty()) {
            for (IndexRequest request : pendingModified.keySet()) {
                Collection<Pair<MediaItem, MediaItem>> itemsModified = pendingModified
                        .get(request);
                IndexEvent e2 = IndexEvent.makeItemsModified(owner, request,
                        Lists.newArrayList(itemsModified));
                owner.eventBus.post(e2);
                VolumeProviderImpl.log.debug("publishing {}", e2);
            }
            pendingModified.clear();
        }
    }
}
