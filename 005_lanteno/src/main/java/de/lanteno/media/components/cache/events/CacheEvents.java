/*
 * Static factories for the events that describe cleared cached metadata, each tagged with a
 * CacheClearedType, the nodes it covers and the metadata types cleared. Whole-cache and folder
 * clears produce a FlaggedCacheEvent carrying two booleans, while item clears produce a plain
 * MetadataServiceEvent. The single-resource forms wrap their argument in Set.of and delegate to
 * the collection forms.
 */
package de.lanteno.media.components.cache.events;

import com.google.common.base.Preconditions;

import de.lanteno.resources.Directory;
import de.lanteno.resources.MediaItem;
import de.lanteno.media.components.cache.MetadataType;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;

@SuppressWarnings({"WeakerAccess", "unused"})
public class CacheEvents {

    // The root goes in with both flags true, which in the folder form's order means hidden entries
    // included and cleared recursively.
    public static MetadataServiceEvent cacheCleared(@Nonnull Directory rootDirectory, @Nonnull MetadataType... cachedMetadataTypes) {
        Preconditions.checkNotNull(rootDirectory, "cache folder cannot be null");
        // Only a null array is rejected; an empty one passes and yields an event with no metadata
        // types.
        Preconditions.checkNotNull(cachedMetadataTypes, "CachedMetadataTypes cannot be empty");
        return new FlaggedCacheEvent(CacheClearedType.CACHE_CLEARED, Set.of(rootDirectory), true, true, cachedMetadataTypes);
    }

    public static MetadataServiceEvent folderCleared(@Nonnull Directory directory, boolean includeHidden, boolean recursively, @Nonnull MetadataType... cachedMetadataTypes) {
        Preconditions.checkNotNull(directory, "cleared folder cannot be null");
        return foldersCleared(Set.of(directory), includeHidden, recursively, cachedMetadataTypes);
    }

    public static MetadataServiceEvent foldersCleared(@Nonnull Collection<Directory> directories, boolean includeHidden, boolean recursively, @Nonnull MetadataType... cachedMetadataTypes) {
        // An empty collection throws IllegalArgumentException, and duplicate directories collapse
        // when the event copies them into a Set.
        Preconditions.checkArgument(!directories.isEmpty(), "cleared folders cannot be empty");
        Preconditions.checkNotNull(cachedMetadataTypes, "CachedMetadataTypes cannot be empty");
        // includeHidden becomes the primary flag and recursively the secondary one.
        return new FlaggedCacheEvent(CacheClearedType.FOLDER_CACHE_CLEARED, directories, includeHidden, recursively, cachedMetadataTypes);
    }

    public static MetadataServiceEvent itemCleared(@Nonnull MediaItem mediaItem, @Nonnull MetadataType... cachedMetadataTypes) {
        Preconditions.checkNotNull(mediaItem, "cleared item cannot be null");
        return itemsCleared(Set.of(mediaItem), cachedMetadataTypes);
    }

    public static MetadataServiceEvent itemsCleared(@Nonnull Collection<MediaItem> mediaItems, @Nonnull MetadataType... cachedMetadataTypes) {
        Preconditions.checkArgument(!mediaItems.isEmpty(), "cleared items cannot be empty");
        Preconditions.checkNotNull(cachedMetadataTypes, "CachedMetadataTypes cannot be empty");
        return new MetadataServiceEvent(CacheClearedType.ITEM_CACHE_CLEARED, mediaItems, cachedMetadataTypes);
    }

}
