/*
 * Copies a source folder tree into a destination folder and records a per-item result. Files
 * already present with matching size and timestamps, and optionally a matching hash, are skipped.
 * Failed items are retried with growing delays. offload checks source and destination, may seed
 * the path cache from an existing media hash list, walks the source through folder and file
 * filters to collect items and a byte total, then passes them to transferItems. It then optionally
 * writes a new hash list and publishes the CopyResult. Errors go into the shared errors map; two
 * caches hold sizes, times and hashes for targets and sources.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashingInputStream;
import com.google.common.primitives.Ints;

import de.lanteno.base.Pair;
import de.lanteno.base.TextUtils;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.CopyOperation;
import de.lanteno.content.Entry;
import de.lanteno.content.FileObject;
import de.lanteno.content.Folder;
import de.lanteno.content.InputSource2;
import de.lanteno.content.OutputSink;
import de.lanteno.content.Path2;
import de.lanteno.content.Task;
import de.lanteno.content.Visitor;
import de.lanteno.hash.HashAlgorithm;
import de.lanteno.file.FileHelper;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.components.FileTimestampUtils;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEventFactory;
import de.lanteno.media.components.metadata.DescriptiveMetadataManager;
import de.lanteno.media.components.metadata.MediaCacheManager;
import de.lanteno.media.components.index.AbstractVolumeRegistry;
import de.lanteno.media.components.index.VolumeService;
import de.lanteno.platform.HardwareSupport;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OffloadTask implements Callable {

  private static final Logger log = LoggerFactory.getLogger(OffloadingController.class);

  /**
   * Read once when the class loads, with a default of 0. When it is above zero, copyFile reports a
   * hash mismatch with that probability even when the hashes agree.
   */
  private final static Double hashVerificationExceptionProbability = Double.valueOf(System.getProperty("lanteno.testing.offloading.hashVerificationExceptionProbability", "0"));

  private static final long MAX_FAILURE_LIMIT = 50L;

  private static final long SECOND_MS = 1000L;

  private static final int MAX_ATTEMPTS = 6;

  /**
   * Set in offload before transferItems runs; it is the denominator of progressPercent.
   */
  private long totalBytes;

  /**
   * Sum of the CopyItem sizes recorded so far. Skipped, already verified files contribute 0
   * because verifyExisting reports size 0. copyFile declares a local of the same name that shadows
   * this field.
   */
  private final AtomicLong transferredBytes = new AtomicLong();

  /**
   * Time of the last published progress event, so onProgress publishes at most one event per
   * PROGRESS_INTERVAL_MS.
   */
  private final AtomicLong lastProgressMillis = new AtomicLong();

  private static final int PROGRESS_INTERVAL_MS = 200;

  /**
   * Amount of newly written data that must build up before onProgress hashes the written part of
   * the target.
   */
  private static final long HASH_THRESHOLD_BYTES = ByteUnit.MEGABYTES.toBytes(100d);

  /**
   * Keyed by the target path without a leading slash. It is seeded from an existing hash list, and
   * an entry is invalidated just before its file is copied.
   */
  private final Cache<String, FileCacheEntry> pathEntryCache = CacheBuilder.newBuilder().build();

  /**
   * Keyed by source Entry, so lookups rely on Entry equality; each source is measured at most once
   * per task.
   */
  private final Cache<Entry, FileCacheEntry> itemEntryCache = CacheBuilder.newBuilder().build();

  private final OffloadingSettings request;

  private final Folder destination;

  private final AtomicReference<ActivityDescriptor> progressRef;

  private final ConcurrentMap<Folder, CopyResult> results;

  private final ConcurrentMap<FileObject, Exception> errors;

  /**
   * Target folder mapped to its source folder's timestamps. These are applied only after every
   * item is processed, because adding entries to a folder can change its modification time.
   */
  private final ConcurrentMap<Folder, FileTimestampUtils.Snapshot> folderTimes = Maps.newConcurrentMap();

  private final EventBroker progressSink;

  private final AbstractVolumeRegistry companionResolver;

  private final MediaCacheManager cacheCopier;

  private final VolumeService itemOps;

  private final DescriptiveMetadataManager lpmdResolver;

  /**
   * May be null. When present, its write lock is held around each file copy and around the hash
   * list write.
   */
  private final ReadWriteLock mountLock;

  private static final MediaHashListSerializer mountStrategy = new MediaHashListSerializer();

  /**
   * Stores the collaborators. The results and errors maps come from the caller and are written by
   * this task.
   */
  OffloadTask(
      OffloadingSettings request,
      Folder destination,
      AtomicReference<ActivityDescriptor> progressRef,
      ConcurrentMap<Folder, CopyResult> results,
      ConcurrentMap<FileObject, Exception> errors,
      EventBroker progressSink,
      AbstractVolumeRegistry companionResolver,
      MediaCacheManager cacheCopier,
      VolumeService itemOps,
      DescriptiveMetadataManager lpmdResolver,
      ReadWriteLock mountLock
  ) {
    this.request = request;
    this.destination = destination;
    this.progressRef = progressRef;
    this.results = results;
    this.errors = errors;
    this.progressSink = progressSink;
    this.companionResolver = companionResolver;
    this.cacheCopier = cacheCopier;
    this.itemOps = itemOps;
    this.lpmdResolver = lpmdResolver;
    this.mountLock = mountLock;
  }

  /**
   * Always returns null; the outcome is reported only through the results and errors maps. Each
   * early return leaves results untouched for this destination.
   */
  public Void offload() {
    if (!request.getSource().isPresent()) {
      Exception e = new FileNotFoundException("Specified offloading source does not exist.");
      log.error("Error starting offloading process for source {}.", ObjectLabels.label(request.getSource()), e);
      errors.put(request.getSource(), e);
      return null;
    }

    if (!destination.getRoot().isPresent()) {
      Exception e = new FileNotFoundException("Specified offloading destination does not exist.");
      log.error("Error starting offloading process for destination {}.", ObjectLabels.label(destination.getRoot()), e);
      // The error is keyed by the source, since no file object for the missing destination root is
      // kept.
      errors.put(request.getSource(), e);
      return null;
    }

    // When corrupted files are not being replaced, the destination's existing hash list is
    // trusted. Its sizes, times and hashes prefill pathEntryCache, so verifyExisting can accept
    // unchanged targets without reading them. A hash time of -1 marks hashes that were not
    // measured here. Collectors.toMap throws IllegalStateException if two entries name the same
    // file.
    if (!request.isReplaceCorruptedFiles()) {
      MediaHashList mediaHashList = MediaHashListFiles.read(mountStrategy, destination);
      if (mediaHashList != null) {
        pathEntryCache.putAll(mediaHashList.getEntries().stream().collect(Collectors.toMap(MediaHashList.HashEntry::getFile, hashEntry -> {
          FileCacheEntry entry = new FileCacheEntry(hashEntry.getSize(), hashEntry.getCreationDate(), hashEntry.getLastModified());
          hashEntry.getHashes().forEach((k, v) -> {
            HashAlgorithm algorithm = k.getAlgorithm();
            // Hashes with an unknown algorithm or an empty value are left out, so such files get
            // hashed from disk if needed.
            if (algorithm != null && !Strings.isNullOrEmpty(v)) {
              entry.putHash(algorithm, v, -1L);
            }
          });
          return entry;
        })));
      }
    }

    // Returns true to keep a folder. When hidden files are not ignored, every folder passes.
    // Otherwise ".LP_Store" (in any case) is kept despite its leading dot, while other dot-folders
    // and symbolic-link folders are rejected.
    final Predicate<Folder> folderFilter = (folder) ->
        !request.isIgnoreHiddenFiles() ||
            ".LP_Store".equalsIgnoreCase(folder.getName()) ||
            (!folder.getName().startsWith(".") && !folder.isSymbolicLink());
    // Returns true to exclude a file, the opposite sense of folderFilter. The lpmd check comes
    // first, so a file such as ".take.lpmd" is kept even when hidden files are ignored.
    final Predicate<Entry> fileFilter = (file) -> {
      String fileName = file.getName();
      // lpmd files are never filtered out
      if ("lpmd".equalsIgnoreCase(FileHelper.getExtension(fileName))) {
        return false;
      }
      // UUID files are always filtered out
      if (fileName.equalsIgnoreCase(".lpUUID")) {
        return true;
      }
      if (request.isIgnoreHiddenFiles()) {
        return fileName.startsWith(".") || file.isSymbolicLink();
      } else {
        return false;
      }
    };

    // The atomic and collection holders let the anonymous visitor below update these otherwise
    // effectively final locals.
    final AtomicLong collectedBytes = new AtomicLong();
    final List<FileObject> collected = Lists.newArrayList();
    final List<FileObject> ignored = Lists.newArrayList();
    final Map<FileObject, Exception> failed = Maps.newHashMap();
    try {
      request.getSource().walk(new Visitor.DefaultVisitor() {
        @Override
        public Visitor.VisitResult visitFolder(Folder folder) {
          if (!folderFilter.test(folder)) {
            ignored.add(folder);
            return Visitor.VisitResult.SKIP;
          } else {
            collected.add(folder);
            return Visitor.VisitResult.CONTINUE;
          }
        }

        @Override
        public Visitor.VisitResult visitFile(Entry entry) {
          if (fileFilter.test(entry)) {
            ignored.add(entry);
            return Visitor.VisitResult.SKIP;
          }
          try {
            // getSize can fail. Such a file lands in failed and is never transferred, but the walk
            // goes on.
            collectedBytes.addAndGet(entry.getSize());
            collected.add(entry);
          } catch (IOException e) {
            failed.put(entry, e);
          }
          return Visitor.VisitResult.CONTINUE;
        }
      });
    } catch (IOException e) {
      log.error("Error collecting resources for offloading process from {}.", ObjectLabels.label(request.getSource()), e);
      errors.put(request.getSource(), e);
      return null;
    }

    // Megabytes here are decimal: 2,500,000,000 bytes logs as 2500.
    log.debug("Resources collected: {} ({} MB), {} ignored, {} failed.",
        collected.size(), collectedBytes.get() / 1000L / 1000L, ignored.size(), failed.size());

    errors.putAll(failed);

    totalBytes = collectedBytes.get();

    CopyResult copyResult;
    try {
      // Per-item OffloadingExceptions are IOExceptions caught inside the retry loop, so only the
      // failure-limit throw reaches this catch. All per-item errors are then replaced by one entry
      // for the source.
      copyResult = transferItems(collected);
    } catch (OffloadingException e) {
      log.error("Maximum offloading exception failure limit reached.", e);
      errors.clear();
      errors.put(request.getSource(), e);
      return null;
    }

    // The list is built from copyResult, which includes skipped items with their cached hashes. It
    // is written under the same write lock used for copies.
    if (request.isCreateMediaHashList()) {
      MediaHashList mediaHashList = MediaHashListFiles.create(copyResult, request.getAppInfo(), request.getLogInfo(), destination);
      if (mountLock != null) {
        mountLock.writeLock().lock();
        log.debug("Locking (write) mount point for destination ({})", ObjectLabels.label(destination));
      }
      try {
        MediaHashListFiles.write(mediaHashList, mountStrategy, destination);
      } finally {
        if (mountLock != null) {
          log.debug("Unlocking (write) mount point for destination ({})", ObjectLabels.label(destination));
          mountLock.writeLock().unlock();
        }
      }
    }

    // Published only when the whole run finished without hitting the failure limit.
    results.put(destination, copyResult);

    return null;
  }

  /**
   * Processes items in collection order, giving each up to MAX_ATTEMPTS tries. The abort threshold
   * comes from maxFailures: 250 items allow 25 failures, 1000 items allow 50, and fewer than 10
   * items allow 0, so a single failure aborts the run.
   */
  private CopyResult transferItems(Collection<FileObject> items) throws OffloadingException {
    CopyResult copyResult = new CopyResult(request.getChecksumMethod());
    Map<FileObject, Exception> failures = Maps.newHashMap();
    copyResult.setStartTime(Instant.now());
    long failureLimit = maxFailures(items.size());

    for (FileObject item : items) {
      IOException cause = null;
      int maxAttempts = MAX_ATTEMPTS;
      // The loop ends on the first success or after the last attempt; cause then holds the last
      // error, or null.
      for (int attempt = 0; attempt < maxAttempts; attempt++) {
        cause = null;
        try {
          // Files are transferred and folders are created. An item that is
          // neither is passed over without an error.
          if (item.isFile()) {
            CopyResult.CopyItem copyItem = transferFile((Entry) item);
            if (copyItem != null) {
              copyResult.addItem(copyItem);
              transferredBytes.addAndGet(copyItem.getSize());
            }
          } else if (item.isFolder()) {
            createFolder(((Folder) item));
          }
        } catch (IOException e) {
          if (item.isFile()) {
            log.warn("Attempt {}/{} to transfer item {} to destination {} failed: {}",
                attempt + 1, maxAttempts, ObjectLabels.label(item), ObjectLabels.label(destination), e.getMessage());
            cause = e;
          } else {
            log.warn("Attempt {}/{} to create folder {} on destination {} failed: {}",
                attempt + 1, maxAttempts, ObjectLabels.label(item), ObjectLabels.label(destination), e.getMessage());
            cause = e;
          }
        }
        // Delays grow as 2 s, 4 s, 8 s, 16 s and 32 s, so an item that always fails waits 62 s in
        // total. An interrupt during the wait is logged and the retries continue; catching the
        // InterruptedException clears the thread's interrupt flag.
        if (cause != null && (attempt + 1) < maxAttempts) {
          try {
            long delay = retryDelayMillis(attempt + 1);
            log.debug("Waiting for next retry {}/{}: {}ms", attempt + 2, maxAttempts, delay);
            Thread.sleep(delay);
          } catch (InterruptedException ie) {
            log.warn("Retry wait time interrupted.", ie);
          }
        } else {
          break;
        }
      }
      if (cause != null) {
        log.error("Transfer failed for item {} to destination {}", ObjectLabels.label(item), ObjectLabels.label(destination), cause);
        // The failure is keyed by the destination-side file object for the item's relative path,
        // not by the source item.
        Path2 target = targetPath(item, request.getSource());
        if (item.isFile()) {
          failures.put(destination.copyFileTo(target), cause);
        } else {
          failures.put(destination.copyTo(target), cause);
        }
      }
      // Checked after every item, including folders, so the run stops as soon as the limit is
      // passed. Folder times collected so far are not applied in that case.
      if (failures.size() > failureLimit) {
        throw new OffloadingException("Maximum offloading exception failure limit reached. Offloading process did not complete", null);
      }
    }

    errors.putAll(failures);
    // Folder timestamps are applied only now, after all files have been written into the folders.
    Set<Map.Entry<Folder, FileTimestampUtils.Snapshot>> entries = folderTimes.entrySet();
    for (Map.Entry<Folder, FileTimestampUtils.Snapshot> entry : entries) {
      Folder f = entry.getKey();
      FileTimestampUtils.Snapshot snapshot = entry.getValue();
      try {
        FileTimestampUtils.applyTimestamps(FileHelper.resourceToFile(f), snapshot.getLastModified(), null, snapshot.getCreated());
      } catch (IOException e) {
        log.error("Error setting file times for target folder {}.", ObjectLabels.label(f), e);
      }
    }
    copyResult.setEndTime(Instant.now());
    return copyResult;
  }

  /**
   * Computes 1000 × 2^attempt milliseconds, e.g. attempt 3 gives 8000 ms.
   */
  private static long retryDelayMillis(int attempt) {
    return SECOND_MS * (long) Math.pow(2, attempt);
  }

  /**
   * Creates the mirrored folder if it is absent and records the source folder's timestamps for
   * transferItems to apply later. A failure to read those times is only logged, so it does not
   * trigger a retry.
   */
  private void createFolder(Folder item) throws IOException {
    Folder targetFolder = destination.copyTo(targetPath(item, request.getSource()));
    if (!targetFolder.isPresent()) {
      targetFolder.mkdirs();
    }
    try {
      folderTimes.put(targetFolder, FileTimestampUtils.readTimestamps(FileHelper.resourceToFile(item)));
    } catch (IOException e) {
      log.error("Could not read file times of target folder {}.", ObjectLabels.label(item), e);
    }
  }

  /**
   * Publishes progress, then returns a verified CopyItem for a matching existing target without
   * copying. Otherwise it drops the cached target entry and copies the file, updates the index,
   * registers an lpmd file's hidden item, and copies media cache data.
   */
  private CopyResult.CopyItem transferFile(Entry item) throws IOException {
    progressSink.publish(ActivityEventFactory.progress(progressRef.get().getId(), progressPercent(0)));
    Path2 target = targetPath(item, request.getSource());
    Entry targetEntry = destination.copyFileTo(target);
    Optional<CopyResult.CopyItem> verified = verifyExisting(target, item, targetEntry);
    if (verified.isPresent()) {
      log.debug("target item does exists and could be verified.");
      return verified.get();
    }
    // Without this, the post-copy lookup could return stale size, times or hash from the hash list
    // instead of values read from the new file.
    invalidatePath(target);
    CopyResult.CopyItem copyItem = copyFile(target, item, targetEntry);
    if (targetEntry.isRegularFile()) {
      itemOps.removeFiles(Collections.singleton(targetEntry));
    } else {
      itemOps.indexResources(Collections.singleton(targetEntry));
    }
    if ("lpmd".equals(FileHelper.getExtension(targetEntry.getName()))) {
      Entry resolvedItem = companionResolver.resolveCompanion(targetEntry);
      Entry hiddenItem = lpmdResolver.findHiddenItem(resolvedItem);
      if (hiddenItem != null) {
        itemOps.addFiles(Collections.singleton(hiddenItem));
      }
    }
    // Cache copy failures are logged only; the file still counts as transferred.
    try {
      cacheCopier.copyCache(item, targetEntry);
    } catch (Exception e) {
      log.warn("Error copying cache data for {}", ObjectLabels.label(item));
    }
    return copyItem;
  }

  /**
   * Example: 300 MB finished, 60 MB of the current file copied, and 1200 MB total gives (360 /
   * 1200) × 100 = 30.
   */
  private double progressPercent(long currentItemBytesTransferred) {
    return ((transferredBytes.get() + currentItemBytesTransferred) / (totalBytes * 1d)) * 100;
  }

  /**
   * Gives the item's path relative to the source. For source /a/b, item /a/b/c/d.mov yields
   * c/d.mov and /a/b yields ROOT. Items outside the source, or shallower than it, are returned
   * unchanged.
   */
  public static Path2 targetPath(FileObject item, Folder source) {
    Path2 itemPath = item.getPath();
    Path2 sourcePath = source.getPath();
    if (sourcePath.getNameCount() <= itemPath.getNameCount()) {
      if (itemPath.subpath(0, sourcePath.getNameCount()).equals(sourcePath)) {
        if (itemPath.getNameCount() == sourcePath.getNameCount()) {
          return Path2.ROOT;
        }
        return itemPath.subpath(sourcePath.getNameCount(), itemPath.getNameCount());
      }
    }
    return itemPath;
  }

  /**
   * Checks, in order: that the target is a regular file, its size, its last-modified time, its
   * creation time (only when the target has one), and, when replacing corrupted files, its hash.
   * The first mismatch returns empty so the file gets copied. A match returns a CopyItem with size
   * 0 and duration -1.
   */
  private Optional<CopyResult.CopyItem> verifyExisting(Path2 target, Entry item, Entry targetEntry) throws IOException {
    if (!targetEntry.isRegularFile()) {
      log.debug("target item does not exist, transfer item {}", ObjectLabels.label(item));
      return Optional.empty();
    }
    FileCacheEntry targetCacheEntry = entryForTarget(target, targetEntry);
    FileCacheEntry sourceCacheEntry = sourceEntry(item);
    if (targetCacheEntry.getSize() != sourceCacheEntry.getSize()) {
      log.debug("target item size does not match source size, transfer item {}", ObjectLabels.label(item));
      return Optional.empty();
    }
    // compareTimes works in whole seconds, so differences below one second do not force a copy.
    if (compareTimes(sourceCacheEntry.getLastModified(), targetCacheEntry.getLastModified()) != 0) {
      log.debug("source and target last modified do not match: {} != {}, transfer item {}", sourceCacheEntry.getLastModified(), targetCacheEntry.getLastModified(), ObjectLabels.label(item));
      return Optional.empty();
    }
    if (targetCacheEntry.getCreated() != null) {
      if (compareTimes(sourceCacheEntry.getCreated(), targetCacheEntry.getCreated()) != 0) {
        log.debug("source and target creation time do not match: {} != {}, transfer item {}", sourceCacheEntry.getCreated(), targetCacheEntry.getCreated(), ObjectLabels.label(item));
        return Optional.empty();
      }
    }
    HashAlgorithm checksumMethod = request.getChecksumMethod();
    // In this mode the cache was not seeded from the hash list, so both hashes come from the files
    // on disk unless this run has already computed them.
    if (request.isReplaceCorruptedFiles() && checksumMethod != null) {
      readHashInto(targetCacheEntry, targetEntry, checksumMethod);
      readHashInto(sourceCacheEntry, item, checksumMethod);
      HashCode tHash = targetCacheEntry.getHash(checksumMethod);
      HashCode sHash = sourceCacheEntry.getHash(checksumMethod);
      if (!Objects.equals(sHash, tHash)) {
        log.debug("Hash mismatch, transfer item = {} ; source hash = {} ; target hash = {}", ObjectLabels.label(item), sHash, tHash);
        return Optional.empty();
      }
    }
    // Gives a skipped file a target hash for the new hash list without comparing it to the source.
    if (request.isCreateMediaHashList() && request.getChecksumMethod() != null) {
      readHashInto(targetCacheEntry, targetEntry, checksumMethod);
    }
    return Optional.of(new CopyResult.CopyItem(target, 0L, Instant.now(), -1L,
        targetCacheEntry.getHash(checksumMethod), targetCacheEntry.getHashMillis(checksumMethod)));
  }

  /**
   * Runs a CopyOperation whose listener times the transfer, publishes progress, and may hash the
   * written target while copying. After the run it throws any recorded failure and verifies the
   * copy. The atomic holders let the anonymous listener change state that is read after t.run()
   * returns.
   */
  private CopyResult.CopyItem copyFile(Path2 target, Entry item, Entry targetEntry) throws IOException {
    AtomicReference<IOException> failure = new AtomicReference<>();
    AtomicReference<HashingInputStream> hashStream = new AtomicReference<>();
    AtomicLong hashRead = new AtomicLong(0L);
    AtomicBoolean transferred = new AtomicBoolean(false);
    AtomicLong transferredBytes = new AtomicLong(0L);
    Stopwatch transferStopwatch = Stopwatch.createUnstarted();
    Stopwatch hashStopwatch = Stopwatch.createUnstarted();

    boolean hwAccel = HardwareSupport.hasAcceleration();
    // Hardware acceleration selects 256 KiB chunks, otherwise 64 KiB. That gives hash buffers of
    // 262,144 or 65,536 bytes.
    int chunkSize = hwAccel ? 256 : 64;
    int hashBufferSize = Ints.checkedCast(ByteUnit.KIBIBYTES.toBytes(chunkSize));
    HashAlgorithm checksumMethod = request.getChecksumMethod();

    CopyOperation copyOperation = CopyOperation.from(item).to(targetEntry)
        .bufferSize(chunkSize, ByteUnit.KIBIBYTES)
        .options(CopyOperation.Option.MKDIRS, CopyOperation.Option.REPLACE_EXISTING)
        .listener(new CopyOperation.Listener() {
          @Override
          public void onStart(InputSource2 i, OutputSink o, long totalBytes) {
            transferStopwatch.start();
            log.debug("Starting transfer for source item {}", ObjectLabels.label(item));
          }

          @Override
          public void onProgress(InputSource2 i, OutputSink o, long bytes) {
            // The transfer stopwatch is paused during listener work and restarted on exit, so
            // hashing time is not counted as transfer time.
            transferStopwatch.stop();
            long cur = System.currentTimeMillis();
            if (cur - lastProgressMillis.get() > PROGRESS_INTERVAL_MS) {
              lastProgressMillis.set(cur);
              progressSink.publish(ActivityEventFactory.progress(progressRef.get().getId(), progressPercent(bytes)));
            }
            if (failure.get() == null && request.isVerify() && checksumMethod != null) {
              hashStopwatch.start();
              // hash the already written part of the target in chunks while the copy is still running
              if (bytes - hashRead.get() >= HASH_THRESHOLD_BYTES) {
                if (targetEntry.isRegularFile()) {
                  try {
                    if (hashStream.get() == null) {
                      InputStream inputStream = targetEntry.openStream();
                      HashingInputStream in = new HashingInputStream(checksumMethod.getHashFunction(), inputStream);
                      hashStream.set(in);
                    }
                    long targetSize = (bytes - hashBufferSize);
                    boolean eof = false;
                    byte[] buffer = new byte[hashBufferSize];
                    do {
                      long hashedBytes = hashRead.getAndAdd(buffer.length);
                      if (hashedBytes > targetSize) {
                        eof = true;
                      } else {
                        hashStream.get().read(buffer);
                      }
                    } while (!eof && !Thread.currentThread().isInterrupted());
                  } catch (IOException e) {
                    failure.set(new OffloadingException.OffloadingWriteException("Cannot compute hash for target item " + ObjectLabels.label(targetEntry.getPath()), e.getCause()));
                  }
                } else {
                  log.warn("Target item {} does not exist (yet), cannot compute hash", ObjectLabels.label(targetEntry));
                }
              }
              hashStopwatch.stop();
            }
            transferStopwatch.start();
          }

          @Override
          public void onComplete(InputSource2 i, OutputSink o) {
            transferStopwatch.stop();

            // check if copy has actually completed successfully

            if (targetEntry.isRegularFile()) {
              try {
                FileCacheEntry entryForTarget = entryForTarget(target, targetEntry);
                // This is the method-local counter, so the CopyItem reports the target's size as
                // measured after the copy.
                transferredBytes.addAndGet(entryForTarget.getSize());
                FileCacheEntry sourceEntry = sourceEntry(item);
                // set file times for target file
                FileTimestampUtils.applyTimestamps(
                    FileHelper.contentToFile(targetEntry),
                    FileTime.from(sourceEntry.getLastModified()),
                    null,
                    sourceEntry.getCreated() != null ? FileTime.from(sourceEntry.getCreated()) : null
                );
              } catch (IOException e) {
                failure.set(new IOException("Cannot transfer file timestamps from " + ObjectLabels.label(item.getPath()) + " to " + ObjectLabels.label(targetEntry.getPath()), e.getCause()));
              }

              // Continues reading the same stream from where onProgress stopped to the end of the
              // file, so the final hash covers the whole target.
              if (failure.get() == null && request.isVerify() && checksumMethod != null) {
                hashStopwatch.start();
                try {
                  if (hashStream.get() == null) {
                    InputStream inputStream = targetEntry.openStream();
                    HashingInputStream in = new HashingInputStream(checksumMethod.getHashFunction(), inputStream);
                    hashStream.set(in);
                  }
                  byte[] buffer = new byte[hashBufferSize];
                  while (hashStream.get().read(buffer) != -1) {
                    if (Thread.currentThread().isInterrupted()) break;
                  }
                } catch (IOException e) {
                  failure.set(new OffloadingException.OffloadingWriteException("Cannot compute hash for target item " + ObjectLabels.label(targetEntry.getPath()), e.getCause()));
                }
                hashStopwatch.stop();
              }

              // Set only on this branch, so transferred stays false if the target is missing or
              // onComplete never ran.
              transferred.set(true);
            } else {
              failure.set(new OffloadingException("Target item " + ObjectLabels.label(targetEntry.getPath()) + " does not exist, " + ObjectLabels.label(item.getPath()) + " was not transferred.", null));
            }
          }
        });
    // The task's result bytes are used below as the source hash when none is cached.
    if (request.isVerify() && checksumMethod != null) {
      copyOperation.options(CopyOperation.Option.COMPUTE_HASH);
      copyOperation.withHashAlgorithm(checksumMethod);
    }

    Task t = copyOperation.toTask();
    FileCacheEntry targetCacheEntry;
    try {
      // The lock covers the copy, the failure check and hash finalisation; finally releases it and
      // closes the hash stream even when a failure is thrown.
      if (mountLock != null) {
        mountLock.writeLock().lock();
        log.trace("Locking (write) mount point for destination ({}). Transferring {} to {}.", destination, item, targetEntry);
      }
      t.run();

      if (failure.get() != null) {
        throw failure.get();
      }
      // Reached only if onComplete never ran, because otherwise either transferred or failure
      // would be set. A null return makes transferItems record nothing for the item.
      if (!transferred.get()) {
        return null;
      }
      targetCacheEntry = entryForTarget(target, targetEntry);
      if (request.isVerify() && checksumMethod != null) {
        if (hashStream.get() != null) {
          // The hash built up during onProgress and onComplete is stored with the time
          // hashStopwatch measured. Without a stream, the target is hashed now.
          targetCacheEntry.putHash(checksumMethod, hashStream.get().hash(), hashStopwatch.elapsed(TimeUnit.MILLISECONDS));
        } else {
          readHashInto(targetCacheEntry, targetEntry, checksumMethod);
        }
      }

    } finally {
      if (mountLock != null) {
        log.trace("Unlocking (write) mount point for destination ({}).", destination);
        mountLock.writeLock().unlock();
      }
      if (hashStream.get() != null) {
        hashStream.get().close();
      }
    }

    // A mismatch throws an IOException subtype, so transferItems retries the item. Without a
    // checksum method, only sizes are compared.
    if (request.isVerify()) {
      FileCacheEntry sourceCacheEntry = sourceEntry(item);
      if (checksumMethod != null) {
        HashCode sHash = sourceCacheEntry.getHash(checksumMethod);
        HashCode tHash = targetCacheEntry.getHash(checksumMethod);
        if (sHash == null) {
          sourceCacheEntry.putHash(checksumMethod, t.getResultBytes(), -1L);
          sHash = sourceCacheEntry.getHash(checksumMethod);
        }
        if (!Objects.equals(sHash, tHash) || (hashVerificationExceptionProbability > 0 && (Math.random() <= hashVerificationExceptionProbability))) {
          throw new OffloadingException.OffloadingReadException("Unequal hash values found: source{path=" + ObjectLabels.label(item.getPath()) + ", hash=" + sHash + "}, target{path=" + ObjectLabels.label(targetEntry.getPath()) + ", hash=" + tHash + "}", null);
        }
      } else {
        if (sourceCacheEntry.getSize() != targetCacheEntry.getSize()) {
          throw new OffloadingException("File verification failed due to file size mismatch", null);
        }
      }
    }

    // Reports the copied byte count and the transfer time with hashing excluded.
    return new CopyResult.CopyItem(target, transferredBytes.get(), Instant.now(), transferStopwatch.elapsed(TimeUnit.MILLISECONDS),
        targetCacheEntry.getHash(checksumMethod), targetCacheEntry.getHashMillis(checksumMethod)
    );
  }

  /**
   * Keys drop a leading slash, e.g. "/clip/a.mov" becomes "clip/a.mov". A missing entry is
   * computed from the file and cached.
   */
  private FileCacheEntry entryForTarget(Path2 target, Entry targetEntry) throws IOException {
    String p = TextUtils.removePrefix(target.toString(), "/");
    FileCacheEntry cacheEntry = pathEntryCache.getIfPresent(p);
    if (cacheEntry != null) {
      return cacheEntry;
    } else {
      cacheEntry = computeEntry(targetEntry);
      pathEntryCache.put(p, cacheEntry);
      return cacheEntry;
    }
  }

  private void invalidatePath(Path2 target) {
    String p = TextUtils.removePrefix(target.toString(), "/");
    pathEntryCache.invalidate(p);
  }

  /**
   * Measures a source at most once per task; later lookups reuse any hash stored on the entry.
   */
  private FileCacheEntry sourceEntry(Entry source) throws IOException {
    FileCacheEntry cacheEntry = itemEntryCache.getIfPresent(source);
    if (cacheEntry != null) {
      return cacheEntry;
    } else {
      cacheEntry = computeEntry(source);
      itemEntryCache.put(source, cacheEntry);
      return cacheEntry;
    }
  }

  /**
   * Size comes from the entry, and both times come from one timestamp snapshot of the local file.
   */
  private FileCacheEntry computeEntry(Entry entry) throws IOException {
    log.debug("Computing cache entry for item {}", ObjectLabels.label(entry));
    File file = FileHelper.contentToFile(entry);
    FileTimestampUtils.Snapshot snapshot = FileTimestampUtils.readTimestamps(file);
    return new FileCacheEntry(entry.getSize(),
        snapshot.getCreated().toInstant(),
        snapshot.getLastModified().toInstant()
    );
  }

  /**
   * Hashes only when the cache lacks a value for this algorithm, so repeated calls read the file
   * once. Failures are rethrown as OffloadingWriteException.
   */
  private void readHashInto(FileCacheEntry cacheEntry, Entry sourceItem, @Nonnull HashAlgorithm checksumMethod) throws IOException {
    if (cacheEntry.getHash(checksumMethod) == null) {
      try {
        log.debug("Reading hash for item {}", ObjectLabels.label(sourceItem));
        Pair<HashCode, Long> pair = MediaHashListFiles.hashItem(sourceItem, checksumMethod);
        cacheEntry.putHash(checksumMethod, pair.first, pair.second);
      } catch (IOException e) {
        throw new OffloadingException.OffloadingWriteException("Unable to read hash for item " + ObjectLabels.label(sourceItem.getPath()), e.getCause());
      }
    }
  }

  /**
   * A null time sorts before a non-null one, and two nulls are equal. Only whole seconds are
   * compared: 10:00:00.9 and 10:00:00.1 are equal.
   */
  private int compareTimes(@Nullable Instant t1, @Nullable Instant t2) {
    if (t1 == null) {
      return (t2 == null) ? 0 : -1;
    }
    if (t2 == null) {
      return +1;
    }
    return Long.compare(t1.getEpochSecond(), t2.getEpochSecond());
  }

  /**
   * One failure per ten items, capped at MAX_FAILURE_LIMIT; integer division gives 0 below ten
   * items.
   */
  private static long maxFailures(long numItems) {
    return Math.min(numItems / 10L, MAX_FAILURE_LIMIT);
  }

  @Override
  public Object call() {
    return offload();
  }
}
