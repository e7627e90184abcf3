/*
 * Immutable record of a cache clear: its scope, the file-system nodes it covered and the metadata
 * types removed. The constructor copies both inputs into immutable sets, so later changes to the
 * caller's collection or array don't show through, and the getters hand out those sets directly.
 */
package de.lanteno.media.components.cache.events;

import de.lanteno.content.FsNode;

import de.lanteno.media.components.cache.MetadataType;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;

@SuppressWarnings("WeakerAccess")
public class MetadataServiceEvent {

    private final CacheClearedType type;

    private final Set<? extends FsNode> resources;

    private final Set<MetadataType> cachedMetadataTypes;

    MetadataServiceEvent(@Nonnull CacheClearedType type, @Nonnull Collection<? extends FsNode> resources, @Nonnull MetadataType... cachedMetadataTypes) {
        this.type = type;
        this.resources = Set.copyOf(resources);
        // Set.of throws IllegalArgumentException if a type appears twice and NullPointerException
        // on a null element, whereas Set.copyOf above drops duplicate resources.
        this.cachedMetadataTypes = Set.of(cachedMetadataTypes);
    }

    @Nonnull
    public CacheClearedType getType() {
        return type;
    }

    @Nonnull
    public Set<? extends FsNode> getResources() {
        return resources;
    }

    @Nonnull
    public Set<MetadataType> getCachedMetadataTypes() {
        return cachedMetadataTypes;
    }

    /**
     * @return true if all MetadataTypes are cleared
     */
    public boolean hasAllCachedMetadataTypes() {
        // An event naming only some of the types gives false, and one naming every constant, in
        // any order, gives true.
        return cachedMetadataTypes.containsAll(Set.of(MetadataType.values()));
    }

    @Override
    public String toString() {
        // The iteration order of Set.of and Set.copyOf is unspecified, so the listed order may
        // vary between runs.
        return "MetadataServiceEvent{" +
                "type=" + type +
                ", resources=" + resources +
                ", cachedMetadataTypes=" + cachedMetadataTypes +
                '}';
    }
}
