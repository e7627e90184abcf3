/*
 * Copies one source folder tree into one destination folder, run through call() or execute().
 * execute() checks both roots, seeds the path cache from the latest hash list when verification is
 * off, and collects folders and files with ResourceCollector. transferItems() then handles each
 * entry in visit order with up to six attempts and restores saved folder times at the end.
 * transferFile() skips the copy when verifyExisting() accepts the present target, else copyItem()
 * copies under the optional mount write lock. Errors go to the shared failures map; a finished run
 * may write a hash list and stores its CopyResult in results under the destination.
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

import de.lanteno.core.events.EventBus;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.io.ByteUnit;
import de.lanteno.io.CopyOperation;
import de.lanteno.io.CopyOptionsBuilder;
import de.lanteno.io.FileResource;
import de.lanteno.content.RegularFile;
import de.lanteno.io.MediaSource;
import de.lanteno.io.MediaTarget;
import de.lanteno.content.FsNode;

import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;

import de.lanteno.io.StandardCopyOption;
import de.lanteno.io.files.IndexStore;
import de.lanteno.io.hash.HashAlgorithm;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.FileTimes;
import de.lanteno.media.components.FileTimestamps;
import de.lanteno.media.components.progress.ProgressContext;
import de.lanteno.media.components.progress.ProgressEvents;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.cache.MediaSession;
import de.lanteno.media.components.mm.MediaInfoProvider;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.process.Platform;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches, byte counters and folder times live in fields and are not reset by execute(); results
 * and failures are maps supplied by the caller and only written here.
 */
public class OffloadTask implements Callable<Void> {

	static final Logger LOGGER = LoggerFactory.getLogger(OffloadCoordinator.class);

	/**
	 * Read once from a system property, default 0; when above zero, copyItem() raises a hash
	 * mismatch with that probability even when the hashes agree.
	 */
	private static final Double HASH_FAILURE_PROBABILITY = Double.valueOf(System.getProperty("lanteno.testing.offloading.hashVerificationExceptionProbability", "0"));
	private static final long MAX_FAILURE_CAP = 50L;
	/**
	 * Serves as the millisecond base of retryDelayMs() and scales bytes to MB in the collection
	 * log (bytes / 1000 / 1000).
	 */
	private static final long THOUSAND = 1000;
	/**
	 * Attempts per entry, counting the first try; retry waits happen only between attempts.
	 */
	private static final int MAX_ATTEMPTS = 6;

	/**
	 * Sum of collected file sizes, set in execute() before any transfer; progressPercent() divides
	 * by it.
	 */
	private long totalBytes;
	/**
	 * Grows by the size of each item returned by transferFile(), copied or verified, and is the
	 * numerator of progressPercent().
	 */
	private final AtomicLong bytesTransferred = new AtomicLong();
	final AtomicLong copiedBytes = new AtomicLong();

	private final static int MAX_ITEMS = 200;
	final static long LARGE_FILE_SIZE = ByteUnit.MEGABYTES.toBytes(100D);
	/**
	 * Target-side entries keyed by relative path string; when not verifying they are seeded from
	 * the last hash list, so verifyExisting() compares against recorded values without reading the
	 * target.
	 */
	private final Cache<String, CacheEntry> pathCache = CacheBuilder.newBuilder().build();
	/**
	 * Source-side entries keyed by the source file, computed from disk on first use.
	 */
	private final Cache<RegularFile, CacheEntry> itemCache = CacheBuilder.newBuilder().build();

	final OffloadOptions options;
	private final Folder destination;
	final AtomicReference<ProgressContext> progressRef;
	private final ConcurrentMap<Folder, CopyResult> results;
	private final ConcurrentMap<FsNode, Exception> failures;
	/**
	 * Times of each source folder, stored under its target folder by prepareFolder() and applied
	 * only after all items are transferred.
	 */
	private final ConcurrentMap<Folder, FileTimes> folderTimes = Maps.newConcurrentMap();
	final EventBus listener;
	private final MediaInfoProvider pathResolver;
	private final MetaDataCache cacheCopier;
	private final VolumeService fileOperations;
	private final MediaSession lpmdResolver;
	/**
	 * May be null, in which case no locking happens; when set, its write lock guards each copy and
	 * the hash-list write.
	 */
	private final ReadWriteLock mountLock;
	private static final HashListSerializer HELPER = new HashListSerializer();

	OffloadTask(OffloadOptions options, Folder destination, AtomicReference<ProgressContext> progressRef, ConcurrentMap<Folder, CopyResult> results, ConcurrentMap<FsNode, Exception> failures, EventBus listener, MediaInfoProvider pathResolver,
			MetaDataCache cacheCopier, VolumeService fileOperations, MediaSession lpmdResolver, ReadWriteLock mountLock) {
		this.options = options;
		this.destination = destination;
		this.progressRef = progressRef;
		this.results = results;
		this.failures = failures;
		this.listener = listener;
		this.pathResolver = pathResolver;
		this.cacheCopier = cacheCopier;
		this.fileOperations = fileOperations;
		this.lpmdResolver = lpmdResolver;
		this.mountLock = mountLock;
	}

	/**
	 * 
	 * collects the source resources, transfers them to the destination and optionally writes a hash list
	 */
	public Void execute() {

		// Both root checks record their exception under the source key and return before
		// collection, so results gets no entry.
		if (!options.getSource().exists()) {
			FileNotFoundException ex = new FileNotFoundException("Specified offloading source does not exist.");
			LOGGER.error("Error starting offloading process for source {}.", LogFormatter.describe((Object) options.getSource()), ex);
			failures.put(options.getSource(), ex);
			return null;
		}

		if (!destination.getRoot().exists()) {
			FileNotFoundException ex = new FileNotFoundException("Specified offloading destination does not exist.");
			LOGGER.error("Error starting offloading process for destination {}.", LogFormatter.describe((Object) destination.getRoot()), ex);
			failures.put(options.getSource(), ex);
			return null;
		}

		// Seeding happens only without verification; with verification on, the cache starts empty
		// and verifyExisting() reads target values from disk.
		if (!options.isVerify()) {
			/* seed the cache with previously computed file hashes */
			HashListData data = HashListFiles.readLatest(HELPER, destination);
			if (data != null) {
				// Paths must be unique in the hash list, since Collectors.toMap throws
				// IllegalStateException on a duplicate key. Seeded hashes get -1 as their time,
				// and entries with an unknown algorithm or an empty hash are dropped.
				Map<String, CacheEntry> map = data.getEntries().stream().collect(Collectors.toMap(HashListEntry::getPath, hle -> {
					CacheEntry entry = new CacheEntry(hle.getSize(), hle.getCreated(), hle.getLastModified());
					hle.getHashes().forEach((hashAlg, hash) -> {
						HashAlgorithm alg = hashAlg.getAlgorithm();
						if (alg != null && !Strings.isNullOrEmpty(hash)) {
							entry.putHash(alg, hash, -1);
						}
					});
					return entry;
				}));
				pathCache.putAll(map);
			}
		}

		// With filtering off both predicates accept everything. With it on, a folder named
		// .LP_Store in any case is kept, and any other folder is kept unless its name starts with
		// a dot or it is hidden; a folder named .cache goes to the ignored list.
		Predicate<Folder> folderFilter = p -> !options.isFiltering() || ".LP_Store".equalsIgnoreCase(p.getName()) || (!p.getName().startsWith(".") && !p.isHidden());
		// Files whose name IndexStore.kindOf maps to lpmd, in any case, pass even when dot-named
		// or hidden.
		Predicate<RegularFile> fileFilter = p -> !options.isFiltering() || "lpmd".equalsIgnoreCase(IndexStore.kindOf(p.getName())) || (!p.getName().startsWith(".") && !p.isHidden());

		AtomicLong totalSize = new AtomicLong();
		List<FsNode> result = Lists.newArrayList();
		List<Folder> ignored = Lists.newArrayList();
		Map<FsNode, Exception> failedFiles = Maps.newHashMap();

		try {
			// The collector fills result in visit order, adds file sizes to totalSize and puts
			// files whose size cannot be read into failedFiles; only an IOException from the walk
			// itself aborts here.
			options.getSource().accept(new ResourceCollector(this, folderFilter, ignored, result, fileFilter, totalSize, failedFiles));
		} catch (IOException e) {
			LOGGER.error("Error collecting resources for offloading process from {}.", LogFormatter.describe((Object) options.getSource()), e);
			failures.put(options.getSource(), e);
			return null;
		}
		LOGGER.debug("Resources collected: {} ({} MB), {} ignored, {} failed.", result.size(), totalSize.get() / THOUSAND / THOUSAND, ignored.size(), failedFiles.size());
		// Unreadable files are reported while the run continues with the collected rest.
		failures.putAll(failedFiles);

		totalBytes = totalSize.get();

		CopyResult entries = null;
		try {
			entries = transferItems(result);
		} catch (OffloadException ex) {
			LOGGER.error("Maximum offloading exception failure limit reached.", ex);
			// On the failure limit every earlier failure, including those from collection, is
			// dropped and replaced by one entry under the source.
			failures.clear();
			failures.put(options.getSource(), ex);
			return null;
		}

		// The list is built from the CopyResult and written while holding the write lock when one
		// is set; the lock is released in finally even if writing throws.
		if (options.isWriteHashList()) {
			HashListData data = HashListFiles.createFromCopyResult(entries, options.getLabel(), options.getSuffix(), destination);
			if (mountLock != null) {
				mountLock.writeLock().lock();				
				LOGGER.debug("Locking (write) mount point for destination ({})", LogFormatter.describe((Object) destination));
			}

			try {
				HashListFiles.write(data, HELPER, destination);
			} finally {
				if (mountLock != null) {	
					LOGGER.debug("Unlocking (write) mount point for destination ({})", LogFormatter.describe((Object) destination));
					mountLock.writeLock().unlock();
				}
			}
		}

		// Reached only after a completed transfer; each early return above leaves results without
		// an entry for destination.
		results.put(destination, entries);
		return null;
	}

	/**
	 * 
	 * transfers the collected items, retrying failed ones
	 */
	private CopyResult transferItems(Collection<FsNode> items) throws OffloadException {

		// failedFiles is local, so the limit counts only transfer failures, and it is merged into
		// failures only when the loop ends without hitting the limit.
		CopyResult entries = new CopyResult(options.getHashAlgorithm());
		Map<FsNode, Exception> failedFiles = Maps.newHashMap();
		entries.setStartTime(Instant.now());

		// Example: 35 items allow 3 failures, 1000 or more give the cap of 50, and fewer than 10
		// give 0, so the first failed entry aborts the run.
		long failuresLimit = maxFailures(items.size());

		for (FsNode entry : items) {

			IOException ex = null;
			int attempts = 0;

			// attempts grows only in the catch, so a success breaks out after one pass. On
			// repeated failure, waits follow attempts 1 to 5 (2, 4, 8, 16, 32 seconds), and after
			// the sixth failure the loop ends with ex still set.
			while (attempts < MAX_ATTEMPTS) {

				// Cleared on each pass so only the latest attempt decides whether the entry
				// failed.
				ex = null;
				try {
					if (entry.isItem()) {
						CopiedItem copiedItem = transferFile((RegularFile) entry);
						// A null item means nothing was reported as copied; it is neither recorded
						// nor counted.
						if (copiedItem != null) {
							entries.addItem(copiedItem);
							bytesTransferred.addAndGet(copiedItem.getSize());
						}
					} else if (entry.isFolder()) {
						prepareFolder((Folder) entry);
					}
				} catch (IOException e) {
					if (entry.isItem()) {
						LOGGER.warn("Attempt {}/{} to transfer item {} to destination {} failed: {}", ++attempts, MAX_ATTEMPTS, LogFormatter.describe(entry), LogFormatter.describe((Object) destination), e.getMessage());
					} else {
						LOGGER.warn("Attempt {}/{} to create folder {} on destination {} failed: {}", ++attempts, MAX_ATTEMPTS, LogFormatter.describe(entry), LogFormatter.describe((Object) destination), e.getMessage());
					}
					ex = e;
				}

				if (ex != null && attempts < MAX_ATTEMPTS) {
					try {
						long delay = retryDelayMs(attempts);
						LOGGER.debug("Waiting for next retry {}/{}: {}ms", attempts + 1, MAX_ATTEMPTS, delay);
						// An interrupted wait is logged and the next attempt still runs.
						Thread.sleep(delay);
					} catch (InterruptedException e1) {
						LOGGER.warn("Retry wait time interrupted.", e1);
					}
				} else {
					break;
				}
			}

			if (ex != null) {
				LOGGER.error("Transfer failed for item {} to destination {}", LogFormatter.describe(entry), LogFormatter.describe((Object) destination), ex);
				// Failures are keyed by the target path, built from the entry's path relative to
				// the source.
				FsPath dir = relativize(entry, options.getSource());
				if (entry.isItem()) {
					failedFiles.put(destination.resolveItem(dir), ex);
				} else {
					failedFiles.put(destination.resolveFolder(dir), ex);
				}
			}

			// Checked after every entry, so the run stops as soon as failures exceed the limit and
			// later entries are not attempted.
			if (failedFiles.size() > failuresLimit) {
				throw new OffloadException("Maximum offloading exception failure limit reached. Offloading process did not complete", null);
			}
		}
		failures.putAll(failedFiles);

		// Folder times are applied last, after all item copies have written into those folders; an
		// error here is only logged.
		for (Map.Entry<Folder, FileTimes> e : folderTimes.entrySet()) {
			Folder loc = e.getKey();
			FileTimes times = e.getValue();
			try {
				FileTimestamps.setFileTimes(IndexStore.toFile(loc), times.getLastModified(), null, times.getCreated());
			} catch (IOException e1) {
				LOGGER.error("Error setting file times for target folder {}.", LogFormatter.describe((Object) loc), e1);
			}
		}

		entries.setEndTime(Instant.now());
		return entries;
	}

	/**
	 * 
	 * calculates the retry delay time based on an exponential growth
	 */
	private static long retryDelayMs(int attempts) {
		// Example: attempts 1 gives 1000 * 2^1 = 2000 ms, attempts 5 gives 32000 ms.
		return THOUSAND * (long) Math.pow(2D, attempts);
	}

	/**
	 * 
	 * if a folder has to be copied still, its created, e.g. on disk, and the folder time values copied, which will be set after all items have been transferred.
	 */
	private void prepareFolder(Folder entry) throws IOException {

		// The target folder mirrors the source folder's relative path and an existing one is
		// reused; if the source times cannot be read this is only logged and the folder gets no
		// times restored.
		Folder targetFolder = destination.resolveFolder(relativize(entry, options.getSource()));
		if (!targetFolder.exists()) {
			targetFolder.create();
		}

		try {
			folderTimes.put(targetFolder, FileTimestamps.getFileTimes(IndexStore.toFile(entry)));
		} catch (IOException e) {
			LOGGER.error("Could not read file times of target folder {}.", LogFormatter.describe((Object) entry), e);
		}
	}

	/**
	 * creates a CopiedItem object representing one media file and copies the media file unless an existing target could be verified
	 */
	private CopiedItem transferFile(RegularFile entry) throws IOException {
		
		// Posted before the copy, so the percentage covers only items already done; progressRef
		// must hold a context at this point.
		listener.post(ProgressEvents.create(progressRef.get().getProgress(), progressPercent(0)));

		CopiedItem copiedItem = null;
		FsPath relativePath = relativize(entry, options.getSource());
		RegularFile target = destination.resolveItem(relativePath);

		// An accepted target skips the copy and also the tracking, sidecar and cache steps below.
		Optional<CopiedItem> existing = verifyExisting(relativePath, entry, target);
		if (existing.isPresent()) {
			LOGGER.debug("target item does exists and could be verified.");
			copiedItem = existing.get();
		} else {
			// Drops any seeded or earlier target entry so the lookup after the copy reads the new
			// file from disk.
			this.invalidateCache(relativePath);
			copiedItem = copyItem(relativePath, entry, target);
			// Which call is made depends on whether the target exists after the copy.
			if (target.exists()) {
				fileOperations.release(Collections.singleton(target));
			} else {
				fileOperations.track(Collections.singleton(target));
			}

			// Exact, case-sensitive match here, unlike the case-insensitive check in the file
			// filter.
			if ("lpmd".equals(IndexStore.kindOf(target.getName()))) {
				RegularFile lpmdItem = lpmdResolver.findLpmdItem(pathResolver.getMediaInfo((FileResource) target));
				if (lpmdItem != null) {
					fileOperations.releaseSidecar(Collections.singleton(lpmdItem));
				}
			}

			try {
				// An InterruptedException from copying cache data is logged and does not fail the
				// item.
				cacheCopier.copyCache((FsNode) entry, (FsNode) target);
			} catch (InterruptedException e) {
				LOGGER.warn("Error copying cache data for {}", LogFormatter.describe((Object) entry));
			}

		}
		return copiedItem;
	}

	/** removes the base path prefix if it exists to obtain the relative path */
	public static FsPath relativize(FsNode entry, Folder baseline) {
		// Example: base /m/card and entry /m/card/clip/a.mov give clip/a.mov; entry /m/card gives
		// EMPTY; an entry outside the base is returned unchanged as its full path.
		FsPath name = entry.getPath();
		FsPath base = baseline.getPath();
		if (base.size() <= name.size() && name.subPath(0, base.size()).equals(base)) {
			if (name.size() == base.size()) {
				return FsPath.EMPTY;
			}
			return name.subPath(base.size(), name.size());
		}
		return name;
	}

	/**
	 * 
	 * check whether an existing target item already matches the source entry to avoid re-copying
	 * 
	 */
	private Optional<CopiedItem> verifyExisting(FsPath destRelativePath, RegularFile srcItem, RegularFile destItem) throws IOException {
		if (!destItem.exists()) {
			LOGGER.debug("target item does not exist, transfer item {}", LogFormatter.describe((Object) srcItem));
			return Optional.empty();
		}

		// Target values come from pathCache and may be hash-list values rather than disk ones;
		// source values come from itemCache, filled from disk.
		CacheEntry targetEntry = getCachedEntry(destRelativePath, destItem);
		CacheEntry sourceEntry = getItemEntry(srcItem);

		if (targetEntry.getSize() != sourceEntry.getSize()) {
			LOGGER.debug("target item size does not match source size, transfer item {}", LogFormatter.describe((Object) srcItem));
			return Optional.empty();
		}

		// Times are equal when they match at whole seconds, see compareTimes().
		if (compareTimes(sourceEntry.getLastModified(), targetEntry.getLastModified()) != 0) {
			LOGGER.debug("source and target last modified do not match: {} != {}, transfer item {}", sourceEntry.getLastModified(), targetEntry.getLastModified(), LogFormatter.describe((Object) srcItem));
			return Optional.empty();
		}

		// Creation time is compared only when the target has one recorded.
		if (targetEntry.getCreated() != null) {
			if (compareTimes(sourceEntry.getCreated(), targetEntry.getCreated()) != 0) {
				LOGGER.debug("source and target creation time do not match: {} != {}, transfer item {}", sourceEntry.getCreated(), targetEntry.getCreated(), LogFormatter.describe((Object) srcItem));
				return Optional.empty();
			}
		}

		HashAlgorithm alg = options.getHashAlgorithm();
		// Both hashes are read only when verifying with an algorithm; readHash() reuses a hash
		// already in the entry.
		if (options.isVerify() && alg != null) {
			readHash(targetEntry, destItem, alg);
			readHash(sourceEntry, srcItem, alg);
			HashCode destHash = targetEntry.getHash(alg);
			HashCode srcHash = sourceEntry.getHash(alg);

			if (!Objects.equals(srcHash, destHash)) {
				LOGGER.debug("Hash mismatch, transfer item = {} ; source hash = {} ; target hash = {}", LogFormatter.describe((Object) srcItem), srcHash, destHash);
				return Optional.empty();
			}
		}

		// Makes sure the accepted item carries a target hash for the hash list.
		if (options.isWriteHashList() && options.getHashAlgorithm() != null) {
			readHash(targetEntry, destItem, alg);
		}
		// A reused target is recorded with 0 as copy duration and -1 as copy time in ms.
		return Optional.of(new CopiedItem(destRelativePath, 0, Instant.now(), -1, targetEntry.getHash(alg), targetEntry.getHashMillis(alg)));
	}

	/**
	 * 
	 * copies the media file and collects the relevant information inside the CopiedItem object
	 */
	private CopiedItem copyItem(FsPath destRelativePath, RegularFile srcItem, RegularFile destItem) throws IOException {

		// These holders are handed to CopyListener and read back after operation.run().
		AtomicReference<Exception> copyEx = new AtomicReference<>();
		AtomicReference<HashingInputStream> hashStreamRef = new AtomicReference<>();
		AtomicLong copiedByteCounter = new AtomicLong(0);
		AtomicBoolean copied = new AtomicBoolean(false);
		AtomicLong copyDuration = new AtomicLong(0);

		Stopwatch copyWatch = Stopwatch.createUnstarted();
		Stopwatch hashWatch = Stopwatch.createUnstarted();

		// 256 KiB on a 64-bit platform, 64 KiB otherwise; bufferSizeInGib holds the byte count,
		// 262144 or 65536.
		int bufferSize = Platform.is64Bit() ? 256 : 64;
		ByteUnit unit = ByteUnit.KIBIBYTES;
		int bufferSizeInGib = Ints.checkedCast(unit.toBytes(bufferSize));

		HashAlgorithm alg = options.getHashAlgorithm();
		CopyOptionsBuilder copyOptions = CopyOptionsBuilder.from((MediaSource) srcItem).to((MediaTarget) destItem).buffer(bufferSize, unit).withOptions(StandardCopyOption.MKDIRS, StandardCopyOption.REPLACE_EXISTING).listener(new CopyListener(this, copyWatch, srcItem, copyEx, alg, hashWatch, copiedByteCounter, destItem, hashStreamRef,
				bufferSizeInGib, copyDuration, destRelativePath, copied));

		// Hashing during the copy is requested only when hashing is on and an algorithm is set.
		if (options.isComputeHash() && alg != null) {
			copyOptions.withOptions(StandardCopyOption.COMPUTE_HASH);
			copyOptions.hashWith(alg);
		}

		CopyOperation operation = copyOptions.build();

		CacheEntry targetFile = null;

		try {
			// The write lock spans the copy and the target hash read, and is released in finally.
			if (mountLock != null) {
				mountLock.writeLock().lock();
				LOGGER.trace("Locking (write) mount point for destination ({}). Transferring {} to {}.", destination, srcItem,destItem);
			}

			operation.run();

			// An exception stored by the listener is rethrown as IOException, so the retry loop in
			// transferItems() sees it.
			if (copyEx.get() != null) {
				throw (IOException) copyEx.get();
			}

			// Nothing copied yields null, which transferItems() skips.
			if (!copied.get()) {
				return null;
			}

			// pathCache was invalidated before the copy, so this reads the new target from disk.
			targetFile = getCachedEntry(destRelativePath, destItem);

			if (options.isComputeHash()) {
				if (alg != null) {
					// A hash stream from the copy supplies the target hash and its measured time;
					// without one the target file is hashed again.
					if (hashStreamRef.get() != null) {
						targetFile.putHash(alg, hashStreamRef.get().hash(), hashWatch.elapsed(TimeUnit.MILLISECONDS));
					} else {
						readHash(targetFile, destItem, alg);
					}
				}
			}

		} finally {

			if (mountLock != null) {
				LOGGER.trace("Unlocking (write) mount point for destination ({}).", destination);
				mountLock.writeLock().unlock();
			}

			// The hash stream is closed even when the copy fails.
			if (hashStreamRef.get() != null) {
				hashStreamRef.get().close();
			}
		}

		if (options.isComputeHash()) {
			CacheEntry srcFile = getItemEntry(srcItem);
			if (alg != null) {
				HashCode srcHash = srcFile.getHash(alg);
				HashCode targetHash = targetFile.getHash(alg);
				// A source hash already in itemCache, e.g. from an earlier verification, takes
				// precedence over the one from this copy.
				if (srcHash == null) {
					// fall back to the hash computed while copying
					srcHash = operation.getHash();
					srcFile.putHash(alg, srcHash, -1);
				}
				// A null source hash skips the comparison; a non-null one must equal the target
				// hash.
				if ((srcHash != null && !Objects.equals(srcHash, targetHash)) || (HASH_FAILURE_PROBABILITY > 0D && Math.random() <= HASH_FAILURE_PROBABILITY)) {
					throw new HashMismatchException("Unequal hash values found: source{path=" + LogFormatter.describe((Object) srcItem.getPath()) + ", hash=" + srcHash + "}, target{path=" + LogFormatter.describe((Object) destItem.getPath()) + ", hash=" + targetHash + "}", null);
				}
			} else {
				// Without an algorithm, verification compares sizes only.
				if (srcFile.getSize() != targetFile.getSize()) {
					throw new OffloadException("File verification failed due to file size mismatch", null);
				}
			}
		}

		// The copy stopwatch's elapsed ms and the target hash with its time go into the item.
		return new CopiedItem(destRelativePath, copyDuration.get(), Instant.now(), copyWatch.elapsed(TimeUnit.MILLISECONDS), targetFile.getHash(alg), targetFile.getHashMillis(alg));
	}

	/**
	 * Looks up the target entry by relative path, computing and storing it on a miss; the key is
	 * the path string after LineSeparators.normalize with "/", the same form invalidateCache()
	 * removes.
	 */
	private CacheEntry getCachedEntry(FsPath location, RegularFile file) throws IOException {
		String path = LineSeparators.normalize(location.toString(), "/");
		CacheEntry fileEntry = pathCache.getIfPresent(path);
		if (fileEntry != null) {
			return fileEntry;
		}

		fileEntry = computeEntry(file);
		pathCache.put(path, fileEntry);
		return fileEntry;
	}

	private void invalidateCache(FsPath location) {
		String path = LineSeparators.normalize(location.toString(), "/");
		pathCache.invalidate(path);
	}

	private CacheEntry getItemEntry(RegularFile file) throws IOException {
		CacheEntry fileEntry = itemCache.getIfPresent(file);
		if (fileEntry != null) {
			return fileEntry;
		}
		fileEntry = computeEntry(file);
		itemCache.put(file, fileEntry);
		return fileEntry;
	}

	/**
	 * Reads size plus creation and last-modified times from the file; both times are converted
	 * with toInstant(), so they must be non-null.
	 */
	private CacheEntry computeEntry(RegularFile file) throws IOException {
		LOGGER.debug("Computing cache entry for item {}", LogFormatter.describe((Object) file));
		FileTimes fileTimes = FileTimestamps.getFileTimes(IndexStore.toFile((FileResource) file));
		return new CacheEntry(file.getSize(), fileTimes.getCreated().toInstant(), fileTimes.getLastModified().toInstant());
	}


	/**
	 * Does nothing when the entry already holds a hash for alg; otherwise hashes the whole file
	 * and stores the hash with the measured time.
	 */
	private void readHash(CacheEntry targetFile, RegularFile targetItem, @Nonnull HashAlgorithm alg) throws HashReadException {

		if (targetFile.getHash(alg) != null) {
			return;
		}

		try {
			LOGGER.debug("Reading hash for item {}", LogFormatter.describe((Object) targetItem));
			Pair<HashCode, Long> hashPair = HashListFiles.computeHash(targetItem, alg);
			targetFile.putHash(alg, hashPair.first, hashPair.second);
		} catch (IOException e) {
			throw new HashReadException("Unable to read hash for item " + LogFormatter.describe((Object) targetItem.getPath()), e.getCause());
		}
	}


	/**
	 * Nulls sort first and two nulls are equal; otherwise sub-second parts are ignored, so
	 * 10:00:00.9 and 10:00:00.1 compare equal.
	 */
	private int compareTimes(@Nullable Instant a, @Nullable Instant b) {
		if (a == null) {
			return b == null ? 0 : -1;
		} else if (b == null) {
			return 1;
		}
		return Long.compare(a.getEpochSecond(), b.getEpochSecond());
	}

	private double progressPercent(long toAddBytes) {
		// Example: 250 MB done of 1000 MB total gives 25.0.
		return (bytesTransferred.get() + toAddBytes) / (double) totalBytes * 100;
	}

	private static long maxFailures(long size) {
		return Math.min(size / 10, MAX_FAILURE_CAP);
	}

	@Override
	public Void call() {
		return execute();
	}
}
