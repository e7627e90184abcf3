package de.lanteno.media.components.events;

import com.google.common.base.Preconditions;

import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;
import de.lanteno.media.components.metadata.MediaCacheManager.CacheType;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Set;

/**
 * Factory methods for cache events. Each one validates its arguments and picks the matching event
 * type and class.
 */
public class MetadataEvents {

    /**
     * Event messaging that a <code>Folder</code> and it's transitive children have been cleaned from their cached
     * meta data
     *
     * @param cacheFolder         the <code>Folder</code> where the cache folder got removed
     * @param cachedMetadataTypes the types of cached metadata
     * @return the created event
     */
    public static MetadataServiceEvent cacheCleared(@Nonnull Folder cacheFolder, @Nonnull CacheType... cachedMetadataTypes) {
        Preconditions.checkNotNull(cacheFolder, "cache folder cannot be null");
        // Only a null array is rejected; passing no types is accepted.
        Preconditions.checkNotNull(cachedMetadataTypes, "CachedMetadataTypes cannot be empty");
        // A full clear always reports both recursive and includeItems as true.
        return new FolderCacheClearedEvent(MetadataServiceEvent.EventType.CACHE_CLEARED, Set.of(cacheFolder), true, true,
                cachedMetadataTypes);
    }

    /**
     * Event messaging that a <code>Folder</code> or it's items (or both) have been cleaned from their cached meta data
     *
     * @param cacheFolder         the <code>Folder</code> where the cache folder got removed
     * @param items               whether to delete the cached metadata for the items inside the cached folder
     * @param recursive           whether the cached metadata should be deleted recursively
     * @param cachedMetadataTypes the types of cached metadata
     * @return the created event
     */
    public static MetadataServiceEvent folderCacheCleared(@Nonnull Folder cacheFolder, boolean recursive, boolean items, @Nonnull CacheType... cachedMetadataTypes) {
        // The boolean arguments are passed on as (recursive, items), and the constructor keeps
        // that same order.
        Preconditions.checkNotNull(cacheFolder, "cleared folder cannot be null");
        return folderCacheCleared(Set.of(cacheFolder), recursive, items, cachedMetadataTypes);
    }

    public static MetadataServiceEvent folderCacheCleared(@Nonnull Collection<Folder> cacheFolders, boolean recursive, boolean items, @Nonnull CacheType... cachedMetadataTypes) {
        // A null collection fails here with a NullPointerException from isEmpty, and an empty one
        // fails with IllegalArgumentException.
        Preconditions.checkArgument(!cacheFolders.isEmpty(), "cleared folders cannot be empty");
        Preconditions.checkNotNull(cachedMetadataTypes, "CachedMetadataTypes cannot be empty");
        return new FolderCacheClearedEvent(MetadataServiceEvent.EventType.FOLDER_CACHE_CLEARED, cacheFolders, recursive, items, cachedMetadataTypes);
    }

    public static MetadataServiceEvent itemCacheCleared(@Nonnull RegularFile item, @Nonnull CacheType... cachedMetadataTypes) {
        Preconditions.checkNotNull(item, "cleared item cannot be null");
        return itemCacheCleared(Set.of(item), cachedMetadataTypes);
    }

    /**
     * Duplicate items are collapsed by the event's set copy.
     */
    public static MetadataServiceEvent itemCacheCleared(@Nonnull Collection<RegularFile> items, @Nonnull CacheType... cachedMetadataTypes) {
        Preconditions.checkArgument(!items.isEmpty(), "cleared items cannot be empty");
        Preconditions.checkNotNull(cachedMetadataTypes, "CachedMetadataTypes cannot be empty");
        return new MetadataServiceEvent(MetadataServiceEvent.EventType.ITEM_CACHE_CLEARED, items, cachedMetadataTypes);
    }
}
