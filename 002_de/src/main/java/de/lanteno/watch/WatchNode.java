/*
 * Watches one folder by polling. The constructor fills entries from a first scan. Each diff
 * rescans, compares the result against entries and updates entries in place to the new state. A
 * scan either walks the whole tree (RECURSIVE) or lists only the direct children, and keeps the
 * folders it saw in snapshot. diff compares those folders' times with lastScan, which touch sets,
 * so it can skip the rescan when no file can have been added or removed. The filter limits which
 * change types are reported, but entries are updated either way.
 */
package de.lanteno.watch;

import com.google.common.collect.Iterables;

import de.lanteno.storage.Change;
import de.lanteno.storage.ChangeType;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsException;
import de.lanteno.storage.WatchMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class WatchNode {

	private final Folder root;
	private final WatchMode mode;
	/**
	 * An empty filter accepts every change type.
	 */
	private Set<ChangeType> filter;
	private List<Entry> entries;
	/**
	 * Watcher calls touch right after construction, which replaces this clock time with folder
	 * modification times.
	 */
	private Date lastScan;
	/**
	 * Replaced on every scan, so it always holds the folders seen by the most recent reset or
	 * diff.
	 */
	private List<Folder> snapshot;

	WatchNode(Folder root, WatchMode mode, ChangeType... filter) throws IOException {
		this.root = root;
		this.mode = mode;
		// Duplicate types passed in collapse into one.
		this.filter = new HashSet<ChangeType>(Arrays.asList(filter));
		this.entries = new ArrayList<Entry>();
		this.lastScan = new Date();
		reset();
	}

	List<Change> diff() throws IOException {
		boolean folderChanged = false;
		for (Folder folder : snapshot) {
			if (folder.lastModified().after(lastScan)) {
				folderChanged = true;
				break;
			}
		}
		// without a changed folder only modifications of the entries themselves can be found
		if (!folderChanged && !accepts(ChangeType.MODIFIED)) {
			// Example: with filter {CREATED} and no folder newer than lastScan, the method returns
			// here without rescanning.
			return Collections.emptyList();
		}
		Set<Entry> current = new LinkedHashSet<Entry>();
		scan(current);
		List<Change> changes = new ArrayList<Change>();
		if (folderChanged && accepts(ChangeType.MODIFIED)) {
			// The root itself is reported once when any watched folder is newer, even if the
			// change lies in a subfolder.
			changes.add(new FileChange(root, ChangeType.MODIFIED));
		}
		Iterator<Entry> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Entry entry = iterator.next();
			// Works because Entry equality is by file, so a freshly built entry for the same file
			// matches the stored one.
			if (!current.contains(entry)) {
				if (accepts(ChangeType.REMOVED)) {
					changes.add(new FileChange(entry.getFile(), ChangeType.REMOVED));
				}
				// The entry is dropped even when REMOVED is filtered out, so it is not reported
				// again on a later diff.
				iterator.remove();
				continue;
			}
			if (entry.isChanged()) {
				if (accepts(ChangeType.MODIFIED)) {
					changes.add(new FileChange(entry.getFile(), ChangeType.MODIFIED));
				}
				// Storing the new time means the same modification is reported only once.
				entry.refresh();
			}
			// Taking matched entries out of current is what leaves only the unknown files for the
			// loop below.
			current.remove(entry);
		}
		// whatever is left over was not known before
		for (Entry entry : current) {
			entry.refresh();
			// New entries are kept even when CREATED is filtered out, so later diffs track them.
			entries.add(entry);
			if (accepts(ChangeType.CREATED)) {
				changes.add(new FileChange(entry.getFile(), ChangeType.CREATED));
			}
		}
		return changes;
	}

	private void reset() throws IOException {
		entries.clear();
		// Also sets snapshot, which diff and touch read, so this must run before either of them.
		scan(entries);
	}

	private void scan(Collection<Entry> target) throws IOException {
		Iterable<? extends RegularFile> found;
		if (mode == WatchMode.RECURSIVE) {
			Collector collector = new Collector();
			root.walk(collector);
			found = collector.getItems();
			snapshot = collector.getFiles();
		} else {
			// In this mode diff checks only the root folder's time.
			found = root.listChildren();
			snapshot = Collections.singletonList(root);
		}
		try {
			// Iterables.transform is lazy, so Entry constructors run inside addAll; their
			// IOException arrives wrapped in FsException and is unwrapped here.
			Iterables.addAll(target, Iterables.transform(found, new EntryMapper(this)));
		} catch (FsException ex) {
			throw ex.unwrap();
		}
	}

	/**
	 * Example: filter {REMOVED} accepts only REMOVED; an empty filter accepts MODIFIED, CREATED
	 * and REMOVED alike.
	 */
	private boolean accepts(ChangeType type) {
		if (filter.isEmpty()) {
			return true;
		}
		return filter.contains(type);
	}

	void touch() throws IOException {
		// lastScan takes the newest modification time of the watched folders, not the clock; a
		// folder with exactly that time does not count as changed.
		Date latest = root.lastModified();
		// The root's time is the starting value, so the root counts even if snapshot does not
		// contain it.
		for (Folder folder : snapshot) {
			Date modified = folder.lastModified();
			if (modified.after(latest)) {
				latest = modified;
			}
		}
		lastScan = latest;
	}
}
