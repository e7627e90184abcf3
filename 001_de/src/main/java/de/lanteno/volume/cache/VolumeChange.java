/*
 * Immutable event pairing an entry with the kind of change FolderTracker found; its text form is
 * the entry's path followed by the kind.
 */
package de.lanteno.volume.cache;

import de.lanteno.content.FsNode;
import de.lanteno.content.WatchEvent2;
import de.lanteno.content.WatchEventKind;

class VolumeChange implements WatchEvent2 {
    private final FsNode entry;
    private final WatchEventKind type;

    VolumeChange(FsNode entry, WatchEventKind type) {
        super();
        this.entry = entry;
        this.type = type;
    }

    @Override
    public FsNode getEntry() {
        return entry;
    }

    @Override
    public WatchEventKind getKind() {
        return type;
    }

    @Override
    public String toString() {
        return entry.getPath() + " " + type;
    }
}
