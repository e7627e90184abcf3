/*
 * Runs one offload of a configured source folder into a single destination and records the
 * outcome. copyFolder first blocks on the settings' total-size future. Unless corrupted files are
 * to be replaced, it seeds a cache with the xxHash64 values from the newest hash list already in
 * the destination. It then hands source, destination, both caches, the error map, event bus and
 * mount lock to an ItemTransferVisitor, which walks the source. Afterwards it stamps the end time,
 * optionally writes a fresh hash list under the mount write lock, and puts the CopyResult into the
 * caller's results map, keyed by destination.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import de.lanteno.support.events.EventBus;
import de.lanteno.base.LineSeparators;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.index.IndexControl;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyHashTask implements Callable {
    private static final Logger LOG = LoggerFactory.getLogger(OffloadingManager.class);
    private final OffloadingSettings config;
    private final Folder destination;
    private final AtomicReference<ActivityDescriptor> resultRef;
    private final ConcurrentMap<Folder, CopyResult> results;
    private final ConcurrentMap<FsNode, Exception> errors;
    private final EventBus tracker;
    private final IndexControl mountPoint;
    /**
     * May be null; the hash list is then written without any locking.
     */
    private final ReadWriteLock mountLock;
    /**
     * One serializer instance is used both to read the previous hash list and to write the new
     * one.
     */
    private static final HashListSerializer SERIALIZER = new HashListSerializer();

    CopyHashTask(OffloadingSettings config, Folder destination, AtomicReference<ActivityDescriptor> resultRef, ConcurrentMap<Folder, CopyResult> results, ConcurrentMap<FsNode, Exception> errors, EventBus tracker, IndexControl mountPoint, ReadWriteLock mountLock) {
        this.config = config;
        this.destination = destination;
        this.resultRef = resultRef;
        this.results = results;
        this.errors = errors;
        this.tracker = tracker;
        this.mountPoint = mountPoint;
        this.mountLock = mountLock;

    }

    public Void copyFolder() {
        Folder src = this.config.getSource();
        Long totalBytes;
        try {
            // Blocks until the size computation finishes; the total is passed on to the visitor.
            totalBytes = this.config.getTotalSizeFuture().get();
        } catch (InterruptedException | ExecutionException e) {
            // On interruption or a failed size computation the task returns before copying and
            // puts no entry into results.
            LOG.error("Failed to compute total size of source folder {}", src, e);
            return null;
        }

        // Both caches start empty; copyItems is only handed to the visitor here.
        Cache copyItems = CacheBuilder.newBuilder().build();
        Cache<String, EntryBuilder> existingHashes = CacheBuilder.newBuilder().build();
        // In replace mode the visitor gets an empty existingHashes cache, so it sees no hashes
        // from an earlier list.
        if (!this.config.isReplaceCorruptedFiles()) {
            // Null when the destination or any .mhl file is missing; parse failures are rethrown
            // unchecked and end the task here.
            HashList hashList = HashListFiles.read(SERIALIZER, this.destination);
            if (hashList != null) {
                // Keyed by each entry's relative path; toMap throws IllegalStateException if the
                // list holds the same path twice. Each builder keeps size, both dates and the
                // xxHash64 bytes decoded from hex, with -1 as hash value.
                Map<String, EntryBuilder> values =
                        hashList.getEntries().stream()
                                .collect(Collectors.toMap(HashEntry::getPath,
                                (e) -> new EntryBuilder(e.getSize(),
                                        e.getCreationDate(),
                                        e.getLastModified())
                                .withXxhash64(LineSeparators.fromHex(e.getHashes().get(HashAlgorithm.XXHASH64)), -1L)));
                existingHashes.putAll(values);
            }
        }

        ItemTransferVisitor visitor = new ItemTransferVisitor(this.resultRef, this.errors, this.tracker, this.mountPoint, this.config, this.destination, totalBytes, copyItems, existingHashes, this.mountLock);

        try {
            // A failure while walking the source is only logged; the partial progress below is
            // still timestamped, written to a hash list and recorded.
            src.accept(visitor);
        } catch (Exception e) {
            LOG.error("Failed to offload source folder {} to destination {}"
                    , LogFormatter.describe(src)
                    , LogFormatter.describe(this.destination)
                    , e);
        }

        CopyResult cr = visitor.getProgress();
        cr.setEndTime(Instant.now());
        if (this.config.isCreateMediaHashList()) {
            // Throws IllegalArgumentException if any copied item lacks a hash, and then no result
            // is stored for this destination.
            HashList list = HashListFiles.create(cr, this.config.getAppInfo(), this.config.getLogInfo(), this.destination);
            if (this.mountLock != null) {
                // The lock is taken before the try, so the finally block unlocks only after a
                // successful lock; readers holding the read lock are kept out while the .mhl files
                // are replaced.
                this.mountLock.writeLock().lock();
                LOG.debug("Locking (write) mount point for destination ({})", LogFormatter.describe(this.destination));
            }

            try {
                HashListFiles.write(list, SERIALIZER, this.destination);
            } finally {
                if (this.mountLock != null) {
                    LOG.debug("Unlocking (write) mount point for destination ({})", LogFormatter.describe(this.destination));
                    this.mountLock.writeLock().unlock();
                }
            }
        }

        // Stored last, so a result appears only after its hash list was handled; another task for
        // the same destination would replace this entry.
        this.results.put(this.destination, cr);
        return null;
    }

    /**
     * Delegates to copyFolder, so submitting the task to an executor runs the whole offload; the
     * result is always null.
     */
    @Override
    public Object call() {
        return this.copyFolder();
    }


}
