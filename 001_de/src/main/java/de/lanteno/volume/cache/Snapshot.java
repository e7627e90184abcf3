/*
 * Pairs an entry with the creation time read when the snapshot is taken. Equality and hash use
 * only the entry, so snapshots of one entry from different scans match in sets, while isModified
 * reports whether the time has since changed in either direction.
 */
package de.lanteno.volume.cache;

import de.lanteno.content.FsNode;

import java.util.Date;

class Snapshot {
    private FsNode entry;
    private Date lastModified;

    Snapshot(FsNode entry) {
        super();
        this.entry = entry;
        this.lastModified = entry.getCreationTime();
    }

    boolean isModified() {
        return entry.getCreationTime().compareTo(lastModified) != 0;
    }

    void updateModified() {
        lastModified = entry.getCreationTime();
    }

    FsNode getEntry() {
        return entry;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Snapshot)) {
            return false;
        }
        return entry.equals(((Snapshot) other).getEntry());
    }

    @Override
    public int hashCode() {
        return entry.hashCode();
    }
}
