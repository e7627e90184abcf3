/*
 * Copies one source tree into a target folder during a copy-tree traversal. For each file and
 * folder it decides from filters, include and exclude paths and the copy log's recorded times
 * whether to copy. The caller resets the copier, loads the logged names, sets the patterns, runs
 * the traversal and may then call deleteRemovedNames. Every logged name the traversal visits is
 * struck off, so the names left afterwards are logged but no longer present in the source.
 */
package de.lanteno.media.components.lut;

import de.lanteno.content.AbstractPairHandler;
import de.lanteno.content.CopyOption;
import de.lanteno.content.CopyOptions;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.PairHandler;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Visitors;
import de.lanteno.datastore.FileDataStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * This class handles copying shipped LUTs and those coming externally.
 *
 * The update process works as follows:
 * - Most methods of this class are used during traversal
 * - Only items and folders accepted by the given filters and the include/exclude patterns are copied
 * - It is tracked what files were copied and already existed, checking modified timestamps etc.
 * - Finally, all LUTs which are part of the copy log and weren't found in the source anymore are deleted
 */
class LutFileCopier extends AbstractPairHandler implements PairHandler {

	private final FileDataStore copyLog;
	private final Predicate<RegularFile> itemFilter;
	private final Predicate<Folder> folderFilter;
	private final PairHandler fileCopier;
	/**
	 * Holds the log keys loaded before a traversal; copyIfChanged removes each key it visits.
	 */
	private final Set<String> existingNames = new HashSet<>();
	/**
	 * Holds the target path keys actually copied in the current run; callers treat a non-empty set
	 * as a changed category.
	 */
	private final Set<String> copiedNames = new HashSet<>();
	private final List<FsPath> excludePatterns = new ArrayList<>();
	private final List<FsPath> includePatterns = new ArrayList<>();

	LutFileCopier(final FileDataStore copyLog, final Predicate<RegularFile> itemFilter, final Predicate<Folder> folderFilter) {
		this.copyLog = copyLog;
		this.itemFilter = itemFilter;
		this.folderFilter = folderFilter;
		// REPLACE_EXISTING lets a newer source overwrite the earlier copy once copyIfChanged has
		// chosen to copy, and MKDIRS creates missing parent folders in the target.
		this.fileCopier = Visitors.createCopier(CopyOptions.builder()
			.with(
				CopyOption.ATOMIC_TRANSFER,
				CopyOption.REPLACE_EXISTING,
				CopyOption.MKDIRS));
	}

	/**
	 * Clears the patterns as well as the names, so one external folder's patterns do not filter
	 * the next traversal, for example a shipped-LUT copy.
	 */
	void reset() {
		this.copiedNames.clear();
		this.existingNames.clear();
		this.excludePatterns.clear();
		this.includePatterns.clear();
	}

	void setExcludePatterns(final FsPath... patterns) {
		this.excludePatterns.clear();
		this.excludePatterns.addAll(Arrays.asList(patterns));
	}

	void setIncludePatterns(final FsPath... patterns) {
		this.includePatterns.clear();
		this.includePatterns.addAll(Arrays.asList(patterns));
	}

	/**
	 * Loads every key in the log, including keys for other targets; deleteRemovedNames later
	 * limits itself to one target.
	 */
	void loadExistingNames() {
		this.copiedNames.clear();
		this.existingNames.clear();
		this.existingNames.addAll(this.copyLog.getAll().keySet());
	}

	Set<String> deleteRemovedNames(final Folder targetFolder) {
		Set<String> deleted = new HashSet<>();
		for(String remove : this.existingNames) {
			try {
				FsPath path = FsPath.of(remove);
				// This ancestor check skips log keys that belong to other targets. Only existing
				// regular files are deleted, so folder entries stay in the log.
				if (targetFolder.getPath().isAncestorOf(path)) {
					FsNode node = targetFolder.getFileSystem().getRoot().resolveEntry(path);
					if (node != null && node.exists() && node.isFile()) {
						node.delete();
						deleted.add(remove);
						LutManager.LOG.debug("Deleted item {}", node);
						this.copyLog.remove(remove);
					}
				}
			} catch (Exception e) {
				LutManager.LOG.warn("Deleting folder {} failed", remove, e);
			}
		}
		return deleted;
	}

	public Set<String> getCopiedNames() {
		return this.copiedNames;
	}

	/**
	 * Called for each file pair during the traversal. The item filter and the pattern check run on
	 * the source before copyIfChanged is reached.
	 */
	@Override
	protected void handleFiles(RegularFile source, RegularFile target) {
		if (itemFilter.test(source) && isIncluded(source)) {
			copyIfChanged(source, target);
		}
		else {
			LutManager.LOG.debug("Filtering out item {}", source);
		}
	}

	/**
	 * Folder counterpart of handleFiles. Folders that pass also go through copyIfChanged and get
	 * log entries.
	 */
	@Override
	protected void ensureExists(Folder source, Folder target) {
		if (folderFilter.test(source) && isIncluded(source)) {
			copyIfChanged(source, target);
		}
		else {
			LutManager.LOG.debug("Filtering out folder {}", source);
		}
	}

	private boolean isIncluded(FsNode node) {
		FsPath path = node.getPath();
		boolean isIncluded = true;
		boolean isExcluded = false;
		if (node.isHidden()) {
			return false;
		}
		// An empty include list admits everything. A pattern matches a source path that equals it
		// or lies below it, so pattern /a matches /a/x.cube.
		if (!this.includePatterns.isEmpty()) {
			isIncluded = this.includePatterns.stream().anyMatch(c -> c.equals(path) || c.isAncestorOf(path));
			LutManager.LOG.debug("isIncluded {}", isIncluded);
		}
		if (!this.excludePatterns.isEmpty()) {
			isExcluded = this.excludePatterns.stream().anyMatch(c -> c.equals(path) || c.isAncestorOf(path));
			LutManager.LOG.debug("isExcluded {}", isExcluded);
		}
		// Exclusion wins: a path that matches both an include and an exclude pattern is skipped.
		return isIncluded && !isExcluded;
	}

	/**
	 * Folders pass through here too, so they also get log entries. The log stores the target's
	 * modification time after the copy, and 0 counts as never copied.
	 */
	private void copyIfChanged(final FsNode source, final FsNode target) {
		long sourceDate = source.getLastModifiedTime().getTime();
		String key = target.getPath().toString();
		// Removing the key marks it as still present in the source, so deleteRemovedNames keeps it
		// even when the copy is skipped below.
		this.existingNames.remove(key);
		long lastCopy = this.copyLog.getLong(key);
		boolean hasBeenCopied = lastCopy != 0;
		boolean modifiedDateNewer = lastCopy < sourceDate;
		boolean exists = target.exists();
		if (hasBeenCopied && !exists) {
			LutManager.LOG.debug("Skipping LUT file. Previously copied and removed by user: {} (last copied: {})", source, lastCopy);
		}
		else if (hasBeenCopied && !modifiedDateNewer) {
			LutManager.LOG.debug("Skipping LUT file. Previously copied and unchanged: {} (last copied: {})", source, lastCopy);
		}
		else if (target.exists() && target.getLastModifiedTime().getTime() > lastCopy) {
			LutManager.LOG.debug("Skipping LUT file. Previously copied and modified by user: {} (last copied: {}; last modified: {})", source, lastCopy, target.getLastModifiedTime().getTime());
		}
		else {
			this.fileCopier.handlePair(source, target);
			// Logging the target's time after the copy lets the next run detect user edits made
			// after this moment.
			long newDate = target.getLastModifiedTime().getTime();
			LutManager.LOG.debug("Copied LUT to {}. Last copy date was {}, new modified date is {}", target, lastCopy, newDate);
			this.copyLog.putLong(key, newDate);
			this.copiedNames.add(key);
		}
	}

}
