/*
 * Adds two booleans, fixed at construction, to a cache event. CacheEvents passes includeHidden as
 * the primary and recursively as the secondary flag for folder clears, and true for both on a
 * whole-cache clear.
 */
package de.lanteno.media.components.cache.events;

import de.lanteno.content.Folder;

import de.lanteno.media.components.cache.MetadataType;

import java.util.Collection;

import javax.annotation.Nonnull;

@SuppressWarnings("WeakerAccess")
public class FlaggedCacheEvent extends MetadataServiceEvent {

    private final boolean primaryFlag;

    private final boolean secondaryFlag;

    FlaggedCacheEvent(@Nonnull CacheClearedType type, @Nonnull Collection<Folder> directories, boolean primaryFlag, boolean secondaryFlag, @Nonnull MetadataType... cachedMetadataTypes) {
        super(type, directories, cachedMetadataTypes);
        this.primaryFlag = primaryFlag;
        this.secondaryFlag = secondaryFlag;
    }

    public boolean isPrimaryFlag() {
        return primaryFlag;
    }

    public boolean isSecondaryFlag() {
        return secondaryFlag;
    }
}
