/*
 * Holds a set of found media containers together with a set of names, and returns both sets
 * exactly as they were passed in.
 */
package de.lanteno.media.components.folders;

import java.util.Set;

public class SearchResult {
    private final Set<MediaContainer> containers;
    private final Set<String> names;

    public SearchResult(Set<MediaContainer> containers, Set<String> names) {
        this.containers = containers;
        this.names = names;
    }

    public Set<MediaContainer> getContainers() {
        return containers;
    }

    public Set<String> getNames() {
        return names;
    }
}
