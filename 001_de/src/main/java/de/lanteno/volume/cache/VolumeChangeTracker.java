/*
 * DirectoryWatcher with no background work: each registered folder gets a FolderTracker.
 * pollEvents asks every tracker in registration order and concatenates their events, returning
 * null rather than an empty list when nothing changed. After close, register, registerFile and
 * pollEvents throw FsException.
 */
package de.lanteno.volume.cache;

import de.lanteno.content.DirectoryWatcher;
import de.lanteno.content.Folder;
import de.lanteno.content.FsException;
import de.lanteno.content.RegularFile;
import de.lanteno.content.WatchDepth;
import de.lanteno.content.WatchEvent2;
import de.lanteno.content.WatchEventKind;

import java.util.ArrayList;
import java.util.List;

class VolumeChangeTracker implements DirectoryWatcher {
    private boolean closed = false;
    private List<FolderTracker> trackers = new ArrayList<FolderTracker>();

    @Override
    public void register(Folder f, WatchDepth depth, WatchEventKind... types) {
        ensureOpen();
        FolderTracker t = new FolderTracker(f, depth, types);
        // Moves lastChecked from the construction instant to the latest folder creation time.
        t.updateTimestamp();
        trackers.add(t);
    }

    @Override
    public void registerFile(RegularFile f, WatchEventKind... types) {
        ensureOpen();
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public List<WatchEvent2> pollEvents() {
        ensureOpen();
        List<WatchEvent2> changes = new ArrayList<WatchEvent2>();
        for (FolderTracker t : trackers) {
            List<WatchEvent2> folderChanges = t.collectChanges();
            if (!folderChanges.isEmpty()) {
                // Only trackers that reported events advance their timestamp.
                t.updateTimestamp();
                changes.addAll(folderChanges);
            }
        }
        return changes.isEmpty() ? null : changes;
    }

    @Override
    public void close() {
        closed = true;
        // Dropping the list releases the trackers, and closing again has no further effect.
        trackers = null;
    }

    private void ensureOpen() {
        if (closed) {
            throw new FsException();
        }
    }
}
