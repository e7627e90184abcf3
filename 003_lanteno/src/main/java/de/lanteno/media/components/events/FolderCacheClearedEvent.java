package de.lanteno.media.components.events;

import de.lanteno.content.Folder;
import de.lanteno.media.components.metadata.MediaCacheManager.CacheType;

import jakarta.annotation.Nonnull;

import java.util.Collection;

/**
 * Indicates that the cached metadata of one or more folders has been cleared
 */
public class FolderCacheClearedEvent extends MetadataServiceEvent {

    private final boolean includeItems;

    private final boolean recursive;

    /**
     * Note that the argument order here is recursive first, then items.
     */
    FolderCacheClearedEvent(@Nonnull EventType type, @Nonnull Collection<Folder> folder, boolean recursive, boolean items, @Nonnull CacheType... cachedMetadataTypes) {
        super(type, folder, cachedMetadataTypes);
        this.recursive = recursive;
        this.includeItems = items;
    }

    /**
     * Whether the cached folder is supposed to be deleted recursively
     *
     * @return whether cached folders should be deleted
     */
    public boolean isRecursive() {
        return recursive;
    }

    /**
     * Whether items below the cache folder should be deleted as well
     *
     * @return whether cached items should be deleted
     */
    public boolean isIncludeItems() {
        return includeItems;
    }
}
