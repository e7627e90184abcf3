package de.lanteno.media.components.events;

import de.lanteno.content.FsNode;
import de.lanteno.media.components.metadata.MediaCacheManager.CacheType;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Set;

/**
 * Common super class for media service related events. Flags whether all or only a few metadata types were cleared.
 */
public class MetadataServiceEvent {

    private final EventType type;

    private final Set<? extends FsNode> resources;

    private final Set<CacheType> cachedMetadataTypes;

    /**
     * Duplicate resources are collapsed into one. A CacheType passed twice makes Set.of throw
     * IllegalArgumentException, and a null element in either argument throws NullPointerException.
     */
    MetadataServiceEvent(@Nonnull EventType type, @Nonnull Collection<? extends FsNode> resources,
            @Nonnull CacheType... cachedMetadataTypes) {
        this.type = type;
        this.resources = Set.copyOf(resources);
        this.cachedMetadataTypes = Set.of(cachedMetadataTypes);
    }

    /**
     * What triggered this event.
     *
     * @return the type of event
     */
    public @Nonnull
    EventType getType() {
        return this.type;
    }

    /**
     * The resources that have been affected by this event
     *
     * @return the set of resources concerned
     */
    public @Nonnull
    Set<? extends FsNode> getResources() {
        return this.resources;
    }

    public @Nonnull
    Set<CacheType> getCachedMetadataTypes() {
        return this.cachedMetadataTypes;
    }

    /**
     * True only when every CacheType constant was named; a subset or no types gives false.
     */
    public boolean hasAllMetadataTypes() {
        return getCachedMetadataTypes().containsAll(Set.of(CacheType.values()));
    }

    @Override
    public String toString() {
        return "MetadataServiceEvent{" + "type=" + type + ", resources=" + resources + ", cachedMetadataTypes="
                + cachedMetadataTypes + '}';
    }

    /**
     * CACHE_CLEARED and FOLDER_CACHE_CLEARED events are FolderCacheClearedEvent instances;
     * ITEM_CACHE_CLEARED events are plain MetadataServiceEvent.
     */
    public enum EventType {
        CACHE_CLEARED, FOLDER_CACHE_CLEARED, ITEM_CACHE_CLEARED
    }
}
