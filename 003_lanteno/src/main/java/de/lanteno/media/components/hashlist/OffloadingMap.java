/*
 * Event carrying the final per-destination copy results; the map is stored as given, without
 * copying.
 */
package de.lanteno.media.components.hashlist;

import de.lanteno.content.Folder;

import java.util.Map;

public class OffloadingMap {
    private final Map<Folder, CopyResult> entries;

    OffloadingMap(Map<Folder, CopyResult> entries) {
        this.entries = entries;
    }

    public Map<Folder, CopyResult> getEntries() {
        return entries;
    }
}
