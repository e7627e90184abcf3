package de.lanteno.media.components.hashlist;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.primitives.Ints;

import de.lanteno.support.events.EventBus;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.EntryUtils;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.HashingInputStream;
import de.lanteno.content.RegularFile;
import de.lanteno.content.SimpleVisitor;
import de.lanteno.content.CopyBuilder;
import de.lanteno.content.CopyJob;
import de.lanteno.content.CopyOption;
import de.lanteno.content.VisitResult;
import de.lanteno.file.FileUtils;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.FileTimestampUtils;
import de.lanteno.media.components.FileTimestamps;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEvents;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.process.Platform;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mirrors the source tree under destination. Folders are created. Files are skipped when the
 * existing target matches and copied otherwise. A failed file goes into the shared failure map and
 * the walk goes on; only a failed folder creation stops it.
 */
public class ItemTransferVisitor extends SimpleVisitor {

    /**
     * When this system property is above zero, a verification with matching hashes still raises
     * the mismatch exception with that probability. The default "0" never does.
     */
    private static final Double hashVerificationProbability = Double.valueOf(System.getProperty("lanteno.testing.offloading.hashVerificationExceptionProbability", "0"));

    final static Logger logger = LoggerFactory.getLogger(ItemTransferVisitor.class);

    private long totalBytes;
    private long transferredBytes = 0;
    long bytesWritten = 0;
    private static final int CHUNK_LIMIT = 200;
    final static long LARGE_FILE_THRESHOLD = ByteUnit.MEGABYTES.toBytes(100);

    AtomicReference<ActivityDescriptor> currentProgress;

    private final Folder destination;

    EventBus eventBus;
    private final IndexControl mediaLibrary;
    OffloadingSettings settings;
    private final Cache<RegularFile, EntryBuilder> itemCache;
    private final Cache<String, EntryBuilder> pathCache;
    private final ReadWriteLock mountLock;

    private CopyResult progress;

    private final Map<FsNode, Exception> failures;

    ItemTransferVisitor(final AtomicReference<ActivityDescriptor> currentProgress,
                        final ConcurrentMap<FsNode, Exception> failureMap,
                        final EventBus eventBus,
                        final IndexControl mediaLibrary,
                        final OffloadingSettings settings,
                        final Folder destination,
                        final long totalBytes,
                        final Cache<RegularFile, EntryBuilder> itemCache,
                        final Cache<String, EntryBuilder> pathCache, final ReadWriteLock mountLock) {
        // Checked first, so a null destination fails before any field is set.
        Preconditions.checkNotNull(destination, "Destination has to be set for the visitor");
        this.currentProgress = currentProgress;
        this.failures = failureMap;
        this.eventBus = eventBus;
        this.mediaLibrary = mediaLibrary;
        this.settings = settings;
        this.totalBytes = totalBytes;
        this.pathCache = pathCache;
        this.itemCache = itemCache;
        this.mountLock = mountLock;
        progress = new CopyResult();
        // The start time is taken when the visitor is built, not at the first visited file.
        progress.setStartTime(Instant.now());
        this.destination = destination;
    }

    /**
     * Share of totalBytes covered by finished files plus currentBytes, on a 0 to 100 scale.
     * Example: 300 bytes done, 100 current and 800 total give 50.0.
     */
    double percentComplete(long currentBytes) {
        return (((double) (transferredBytes + currentBytes)) / ((double)totalBytes)) * 100.0;
    }


    @Override
    public VisitResult visitFolder(final Folder folder) {
        FsPath targetPath = EntryUtils.relativePath(folder, settings.getSource());
        Folder targetFolder = destination.resolveFolderPath(targetPath);
        if (!targetFolder.exists()) {
            try {
                targetFolder.create();
            } catch (Exception e) {
                // Ends the whole walk, since no file below this folder could be written.
                failures.put(targetFolder, e);
                return VisitResult.TERMINATE;
            }
        }
        return VisitResult.CONTINUE;
    }

    @Override
    public VisitResult visitFile(RegularFile source) {
        // Posted before this file is handled, so the value covers only files already finished.
        eventBus.post(ActivityEvents.progress(currentProgress.get().getId(), percentComplete(0)));
        FsPath targetPath = EntryUtils.relativePath(source, settings.getSource());
        RegularFile target = destination.resolveFile(targetPath);
        try {
            Optional<CopyItem> copyItem = verifyExisting(targetPath, source, target);
            if (copyItem.isPresent()) {
                logger.debug("target item does exists and could be verified.");
                progress.addItem(copyItem.get());
            }
            else {
                // Existing item could not be verified
                invalidateTargetEntry(targetPath);
                progress.addItem(transferItem(targetPath, source, target));
            }
        }
        catch (IOException e) {
            // The file is recorded as failed and the walk continues with the next one.
            logger.error("Offloading for item {} failed with Exception: {}", target, e);
            failures.put(target, e);
        }
        // Counted even when the file failed, so progress still reaches 100 at the end.
        transferredBytes = transferredBytes + source.getSize();
        return VisitResult.CONTINUE;
    }

    public CopyResult getProgress() {
        return progress;
    }

    /**
     * Returns an item only when the target can stay as it is; empty means copy. Checks run in
     * order: size, then both timestamps, then hashes. Hashes are compared only with
     * replaceCorruptedFiles set.
     */
    private Optional<CopyItem> verifyExisting(FsPath targetPath, RegularFile source, RegularFile target) throws IOException {
        boolean copyItem = true;
        if (!target.exists()) {
            logger.debug("target item does not exist, transfer item {}", LogFormatter.describe(source));
            copyItem = true;
        }
        else {
            copyItem = false;
            EntryBuilder targetEntry = cachedEntryForTarget(targetPath, target);
            EntryBuilder sourceEntry = cachedEntryForSource(source);
            if (targetEntry.getSize() != sourceEntry.getSize()) {
                logger.debug("target item size does not match source size, transfer item {}", LogFormatter.describe(source));
                copyItem = true;
            }
            else if (!sourceEntry.getLastModified().equals(targetEntry.getLastModified()) ||
                    !sourceEntry.getCreationTime().equals(targetEntry.getCreationTime())) {
                if (!sourceEntry.getLastModified().equals(targetEntry.getLastModified())) {
                    logger.debug("target last modified does not match source last modified, transfer item {}", LogFormatter.describe(source));
                }
                if (!sourceEntry.getCreationTime().equals(targetEntry.getCreationTime())) {
                    logger.debug("target created does not match source created, transfer item {}", LogFormatter.describe(source));
                }
                copyItem = true;
            }
            else if (settings.isReplaceCorruptedFiles()) {
                computeHash(targetEntry, target);
                computeHash(sourceEntry, source);
                if (!Arrays.equals(targetEntry.getHash(), sourceEntry.getHash())) {
                    logger.debug("target hash does not match source hash, transfer item {}", LogFormatter.describe(source));
                    copyItem = true;
                }
            }
            // With a hash list requested, the kept file still needs its hash in the item.
            if (!copyItem && settings.isCreateMediaHashList()) {
                computeHash(targetEntry, target);
            }
            if (!copyItem) {
                // Zero bytes and a copy time of -1 mark an item that was kept, not copied. The
                // hash is null when neither replaceCorruptedFiles nor createMediaHashList produced
                // one.
                return Optional.of(new CopyItem(targetPath,
                        0L,
                        targetEntry.getHash(),
                        Instant.now(),
                        -1L,
                        targetEntry.getHashValue()));
            }
        }
        return Optional.empty();
    }

    /**
     * Lets the hash mismatch exception leave the method without being declared.
     */
    @SneakyThrows
    private CopyItem transferItem(FsPath targetPath, RegularFile source, RegularFile target) throws IOException {
        AtomicReference<IOException> transferError = new AtomicReference<>();
        AtomicReference<HashingInputStream> hashStream = new AtomicReference<>();
        AtomicLong bytesCopied = new AtomicLong(0);
        AtomicLong hashedBytesSize = new AtomicLong(0);
        Stopwatch copyTime = Stopwatch.createUnstarted();
        Stopwatch hashTime = Stopwatch.createUnstarted();
        // The listener gets the same size in bytes: 256 KiB is 262144 and 64 KiB is 65536.
        // checkedCast throws if the value does not fit an int.
        int bufferSizeInKiB = Platform.hasLargeBuffers() ? 256 : 64;
        int bufferSize = Ints.checkedCast(ByteUnit.KIBIBYTES.toBytes(bufferSizeInKiB));
        CopyBuilder transferTaskBuilder = CopyBuilder.from(source)
                .to(target)
                .withBufferSize(bufferSizeInKiB, ByteUnit.KIBIBYTES)
                .withOption(CopyOption.MKDIRS)
                .withOption(CopyOption.REPLACE_EXISTING)
                .withListener(new CopyListener(this, copyTime,
                        source,
                        transferError,
                        hashTime,
                        bytesCopied,
                        target,
                        hashStream,
                        bufferSize,
                        hashedBytesSize,
                        targetPath));
        // With verify on, the task also hashes the bytes it copies, which can supply the source
        // hash without a second read.
        if (settings.isVerify()) {
            transferTaskBuilder.withOption(CopyOption.COMPUTE_HASH);
        }
        CopyJob transferTask = transferTaskBuilder.build();
        EntryBuilder targetEntry;
        try {
            // The write lock is held through the copy and the target hashing, so other users of
            // this mount lock wait until the file is complete. The finally block releases it even
            // on failure.
            if (mountLock != null) {
                mountLock.writeLock().lock();
                logger.trace("Locking (write) mount point for destination ({}). Transferring {} to {}.", destination, source, target);
            }
            transferTask.run();
            // The listener stores I/O errors instead of throwing them, so they are rethrown here
            // while the lock is still held.
            if (transferError.get() != null) {
                throw transferError.get();
            }
            // Extract the new item for the hash
            // - either through hashStream if set or
            // - through cachedEntry
            targetEntry = cachedEntryForTarget(targetPath, target);
            if (settings.isVerify()) {
                // The listener's stream hash spares a second read of the target; without it the
                // target is hashed from disk.
                if (hashStream.get() != null) {
                    targetEntry.withXxhash64(hashStream.get().getChecksum(), hashTime.elapsed(TimeUnit.MILLISECONDS));
                } else {
                    computeHash(targetEntry, target);
                }
            }
        }
        finally {
            if (mountLock != null) {
                logger.trace("Unlocking (write) mount point for destination ({}).", destination);
                mountLock.writeLock().unlock();
            }
            if (hashStream.get() != null) {
                hashStream.get().close();
            }
        }
        if (settings.isVerify()) {
            EntryBuilder sourceEntry = cachedEntryForSource(source);
            // We get the source cache entry AFTER the transfer so it should be computed if configured
            if (sourceEntry.getHash() == null) {
                sourceEntry.withXxhash64(transferTask.getResult(), -1L);
            }
            if (!Arrays.equals(targetEntry.getHash(), sourceEntry.getHash()) ||
                    (hashVerificationProbability > 0.0d && Math.random() <= hashVerificationProbability)) {
                throw new HashListWriteException("Unequal hash values found: source{path="
                        + LogFormatter.describe(source.getPath()) + ", hash="
                        + Arrays.toString(sourceEntry.getHash()) + "}, target{path="
                        + LogFormatter.describe(target.getPath()) + ", hash="
                        + Arrays.toString(targetEntry.getHash()) + "}", null);
            }
        }
        return new CopyItem(targetPath,
                hashedBytesSize.get(),
                targetEntry.getHash(),
                Instant.now(),
                copyTime.elapsed(TimeUnit.MILLISECONDS),
                targetEntry.getHashValue());
    }

    private EntryBuilder cachedEntryForTarget(FsPath targetPath, RegularFile target) {
        // Lookup and invalidation build the key the same way, so both reach the same entry.
        String cacheKey = LineSeparators.normalizeTo(targetPath.toString(), "/");
        EntryBuilder entry = pathCache.getIfPresent(cacheKey);
        if (entry != null) {
            return entry;
        }
        EntryBuilder newEntry = computeCacheEntry(target);
        pathCache.put(cacheKey, newEntry);
        return newEntry;
    }

    private void invalidateTargetEntry(FsPath targetPath) {
        String cacheKey = LineSeparators.normalizeTo(targetPath.toString(), "/");
        pathCache.invalidate(cacheKey);
    }

    /**
     * Source entries are keyed by the file object. A hash set on an entry stays for later lookups.
     */
    private EntryBuilder cachedEntryForSource(RegularFile source) {
        EntryBuilder entry = itemCache.getIfPresent(source);
        if (entry != null) {
            return entry;
        }
        EntryBuilder newEntry = computeCacheEntry(source);
        itemCache.put(source, newEntry);
        return newEntry;
    }

    /**
     * Holds size and timestamps only. The hash is added later by computeHash or after the
     * transfer.
     */
    private EntryBuilder computeCacheEntry(RegularFile file) {
        logger.debug("Computing cache entry for item {}", LogFormatter.describe(file));
        FileTimestamps timestamps = FileTimestampUtils.readFileTimestamps(FileUtils.fromContent(file));
        return new EntryBuilder(file.getSize(),
                timestamps.getCreationTime().toInstant(),
                timestamps.getLastModifiedTime().toInstant());
    }

    @SneakyThrows
    private void computeHash(EntryBuilder entry, RegularFile file) {
        // A hash already present is kept, so each entry is hashed at most once.
        if (entry.getHash() == null) {
            final Pair<byte[], Long> hashPair;
            try {
                logger.debug("Reading hash for item {}", LogFormatter.describe(file));
                hashPair = HashListFiles.computeHash(file);
                entry.withXxhash64(hashPair.first, hashPair.second);
            } catch (Exception e) {
                // A read failure becomes HashListReadException, thrown through SneakyThrows.
                throw new HashListReadException("Unable to read hash for item " + LogFormatter.describe(file.getPath()), e.getCause());
            }
        }
    }

}
