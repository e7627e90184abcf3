package de.lanteno.mediatool.browse.refresh;

import com.google.common.collect.Sets;

import de.lanteno.media.components.metadata.ExtractionKind;
import de.lanteno.process.Platform;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A mutable set of metadata types to clear, plus two flags that both start as true.
 */
public class CacheClearOptions {

    /**
     * Because this is a set, including a type twice leaves a single entry.
     */
    private final Set<ExtractionKind> options = Sets.newHashSet();

    private boolean refreshIndex = true;
    private boolean refreshCache = true;

    private CacheClearOptions(@Nonnull Collection<ExtractionKind> options) {
        includeAll(options);
    }

    /**
     * factory-like method to create {@link CacheClearOptions}.
     * Similar to Javas {@link java.util.EnumSet#of(Enum, Enum[])} method
     */
    static CacheClearOptions of(@Nullable ExtractionKind... targets) {
        // Set.of throws on duplicate or null elements, so of(THUMBNAILS, THUMBNAILS) fails. A null
        // array yields an empty set.
        return new CacheClearOptions(targets == null ? Set.of() : Set.of(targets));
    }

    /**
     * Default options used when calling the cache clearer service.
     */
    static CacheClearOptions defaults() {
        CacheClearOptions options = CacheClearOptions
                .of(ExtractionKind.TECHNICAL_METADATA,
                    ExtractionKind.KEYFRAMES,
                    ExtractionKind.THUMBNAILS,
                    ExtractionKind.FOLDER_MEDIA_CONTAINER_INFO);

        // Defaults hold four types, or five on Mac where AVFoundation metadata is added.
        if (Platform.isMac()) {
            options.include(ExtractionKind.AVFOUNDATION_METADATA);
        }

        return options;
    }

    /**
     * Adds an option to the list of options returned by calls to {@link #getOptions()}.
     * @param op the option to add to the options
     * @return {@code true} if the list of options was modified
     */
    public boolean include(@Nonnull ExtractionKind... op) {
        // Duplicate arguments make Set.of throw IllegalArgumentException.
        return includeAll(Set.of(op));
    }

    /**
     * Adds a list of options to the list of options returned by calls to {@link #getOptions()}.
     * @param opts the options to add to the current list of options
     * @return {@code true} if the list of options was modified
     */
    public boolean includeAll(@Nonnull Collection<ExtractionKind> opts) {
        return options.addAll(opts);
    }

    /**
     * Removes an option from the current list of options.
     * @param op the option to be removed
     * @return {@code true} if the list of options was modified
     */
    public boolean exclude(@Nonnull ExtractionKind... op) {
        // Duplicate arguments make Set.of throw IllegalArgumentException.
        return excludeAll(Set.of(op));
    }

    /**
     * Removes a list of options from the current list of options.
     * @param opts the list of options to be removed
     * @return {@code true} if the list of options was modified
     */
    public boolean excludeAll(@Nonnull Collection<ExtractionKind> opts) {
        return options.removeAll(opts);
    }

    /**
     * @return a list of options to be cleared by the cache clearer service
     */
    Set<ExtractionKind> getOptions() {
        // Returns an immutable snapshot, so later include or exclude calls don't show in it and
        // callers can't modify it.
        return Set.copyOf(options);
    }

    /**
     * Indicates wether the index of a folder should be refreshed.
     * @return {@code true} if the index should be refreshed, {@code false} otherwise.
     */
    public boolean isRefreshIndex() {
        return refreshIndex;
    }

    /**
     * Specifies wether the index of a folder should be refreshed.
     * @param refreshIndex {@code true} if the index should be refreshed, {@code false} otherwise.
     */
    public void setRefreshIndex(boolean refreshIndex) {
        this.refreshIndex = refreshIndex;
    }

    /**
     * Indicates wether the cached metadata should be refreshed.
     */
    public boolean isRefreshCache() {
        return refreshCache;
    }

    /**
     * Specifies wether the cached metadata should be refreshed.
     */
    public void setRefreshCache(boolean refreshCache) {
        this.refreshCache = refreshCache;
    }
}
