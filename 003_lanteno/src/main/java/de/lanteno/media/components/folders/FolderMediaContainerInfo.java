package de.lanteno.media.components.folders;

import java.util.Set;

/**
 * The folder media containers found in a folder, and the names of the formats already checked
 * there.
 */
public class FolderMediaContainerInfo {

    private final Set<MediaContainer> containers;
    private final Set<String> processed;

    public FolderMediaContainerInfo(Set<MediaContainer> containers, Set<String> processed) {
        this.containers = containers;
        this.processed = processed;
    }

    public Set<MediaContainer> getContainers() {
        return containers;
    }

    public Set<String> getProcessed() {
        return processed;
    }
}
