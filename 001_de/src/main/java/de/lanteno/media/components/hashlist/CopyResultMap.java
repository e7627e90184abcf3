/*
 * Wraps a destination-to-result map; the given map is kept and returned as is, not copied.
 */
package de.lanteno.media.components.hashlist;

import de.lanteno.content.Folder;

import java.util.Map;

public class CopyResultMap {

    private final Map<Folder, CopyResult> results;

    CopyResultMap(Map<Folder, CopyResult> results) {
        this.results = results;
    }

    public Map<Folder, CopyResult> getResults() {
        return results;
    }
}
