/*
 * Detects changes under one folder by polling. A baseline of Snapshots is taken at construction,
 * and each collectChanges compares a fresh scan against it: entries missing from the scan are
 * reported as removed, new ones as created and ones with a changed timestamp as modified, and the
 * scan is then folded into the baseline. The scan covers direct children or, for RECURSIVE, the
 * whole subtree including the folder itself. Timestamps come from getCreationTime throughout.
 * VolumeChangeTracker calls updateTimestamp after construction and after each non-empty poll.
 */
package de.lanteno.volume.cache;

import com.google.common.collect.Iterables;

import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.Listing;
import de.lanteno.content.ResourceException;
import de.lanteno.content.WatchDepth;
import de.lanteno.content.WatchEvent2;
import de.lanteno.content.WatchEventKind;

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

import lombok.SneakyThrows;

class FolderTracker {
    private final Folder folder;

    /**
     * Replaced on every scan, so it holds the folders of the latest listing.
     */
    private List<Folder> folders;
    private Date lastChecked;
    private List<Snapshot> snapshots;
    private Set<WatchEventKind> changeTypes;
    private final WatchDepth scope;

    FolderTracker(Folder folder, WatchDepth scope, WatchEventKind... types) {
        super();
        this.folder = folder;
        this.scope = scope;
        // If no kinds are given, every kind is tracked.
        this.changeTypes = new HashSet<>(Arrays.asList(types));
        this.snapshots = new ArrayList<Snapshot>();
        this.lastChecked = new Date();
        // Builds the baseline; without it the first poll would report every entry as created.
        refresh();
    }

    /**
     * Checks the associated directory for changes and returns a list of change events or an empty
     * list if nothing changed.
     */
    List<WatchEvent2> collectChanges() {
        boolean folderChanged = false;
        for (Folder f : folders) {
            if (f.getCreationTime().after(lastChecked)) {
                folderChanged = true;
                // No need to continue here.
                break;
            }
        }

        // Unless a watched folder changed since the last check or modifications are tracked,
        // there is nothing to report.
        if (!folderChanged && !tracks(WatchEventKind.MODIFIED)) {
            return Collections.emptyList();
        }
        // Insertion order keeps created events in scan order. Snapshot equality is by entry, so
        // old and new snapshots of the same entry match.
        Set<Snapshot> modified = new LinkedHashSet<Snapshot>();
        collectSnapshots(modified);

        List<WatchEvent2> result = new ArrayList<WatchEvent2>();

        // The current folder itself was modified; Report the folder itself.
        if (folderChanged && tracks(WatchEventKind.MODIFIED)) {
            result.add(new VolumeChange(folder, WatchEventKind.MODIFIED));
        }

        // Check old snapshot against the current state.
        for (Iterator<Snapshot> i = snapshots.iterator(); i.hasNext(); ) {
            Snapshot s = i.next();
            if (!modified.contains(s)) {
                // The entry is no longer present; We consider this file removed.
                if (tracks(WatchEventKind.REMOVED)) {
                    result.add(new VolumeChange(s.getEntry(), WatchEventKind.REMOVED));
                }
                i.remove();
                continue;
            }
            // s is the baseline snapshot, so its stored time is compared with the entry's current
            // time and then refreshed after reporting.
            if (s.isModified()) {
                if (tracks(WatchEventKind.MODIFIED)) {
                    result.add(new VolumeChange(s.getEntry(), WatchEventKind.MODIFIED));
                }
                s.updateModified();
            }
            // Removing each matched entry leaves only the entries absent from the baseline.
            modified.remove(s);
        }

        // Now everything in "modified" should be files that should be regarded as new files.
        for (Snapshot e : modified) {
            e.updateModified();
            snapshots.add(e);
            if (tracks(WatchEventKind.CREATED)) {
                result.add(new VolumeChange(e.getEntry(), WatchEventKind.CREATED));
            }
        }
        return result;
    }

    private void refresh() {
        snapshots.clear();
        collectSnapshots(snapshots);
    }

    @SneakyThrows
    private void collectSnapshots(Collection<Snapshot> c) {
        Iterable<FsNode> current = null;
        if (scope == WatchDepth.RECURSIVE) {
            ChangeCollector cc = new ChangeCollector();
            folder.accept(cc);
            current = cc.getEntries();
            folders = cc.getFolders();
        } else {
            current = folder.listEntries();
            folders = Collections.singletonList(folder);
        }
        try {
            // The transform is lazy, so the snapshots are taken inside this try. An IOException
            // wrapped by SnapshotFunction is unwrapped and rethrown undeclared.
            Iterables.addAll(c, Iterables.transform(current, new SnapshotFunction(this)));
        } catch (ResourceException e) {
            throw e.unwrap();
        } finally {
            // Only the non-recursive listing is a Listing that needs closing; the collector's list
            // is not.
            if (current instanceof Listing) {
                ((Listing<FsNode>) current).close();
            }
        }
    }

    private boolean tracks(WatchEventKind type) {
        return changeTypes.isEmpty() || changeTypes.contains(type);
    }

    void updateTimestamp() {
        // Takes the latest creation time among the root and every scanned folder: a root at 100
        // and a subfolder at 105 give 105.
        Date latest = folder.getCreationTime();
        for (Folder f : folders) {
            Date created = f.getCreationTime();
            if (created.after(latest)) {
                latest = created;
            }
        }
        lastChecked = latest;
    }
}
