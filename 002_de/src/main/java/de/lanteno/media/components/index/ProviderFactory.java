/*
 * Static constructors that wrap a FileSystemProvider into the holder types or build listing,
 * index-run and recents events. Each only passes its arguments on to a constructor.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.FsPath;

import java.util.Collection;

class ProviderFactory {

    static ProviderEntry newProviderEntry(FileSystemProvider provider) {
        return new ProviderEntry(provider);
    }

    static ProviderView newProviderView(FileSystemProvider provider) {
        return new ProviderView(provider);
    }

    static ProviderQueue newProviderQueue(FileSystemProvider provider) {
        return new ProviderQueue(provider);
    }

    static ProviderCache newProviderCache(FileSystemProvider provider) {
        return new ProviderCache(provider);
    }

    static VolumeProviderResourceEvent newListing(FileSystemProvider provider, ResourceEventType eventType,
            Collection<FsPath> paths) {
        // The fourth argument is fixed to false for every listing built here.
        return new VolumeProviderResourceEvent(provider, eventType, paths, false);
    }

    static IndexRunEvent newTask(FileSystemProvider provider, Object taskId, IndexRunType taskType) {
        return new IndexRunEvent(provider, taskId, taskType);
    }

    /**
     * Unlike the others, this event carries no provider.
     */
    static RecentsEvent newRecentsEvent(RecentsEventType type) {
        return new RecentsEvent(type);
    }

}
