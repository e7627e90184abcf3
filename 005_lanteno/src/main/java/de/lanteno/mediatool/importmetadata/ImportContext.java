/*
 * Carries the inputs of one metadata import: the metadata options, the overwrite policy, the
 * target files keyed by path and an optional callback, all fixed at construction.
 */
package de.lanteno.mediatool.importmetadata;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.MetadataOptions;

import java.nio.file.Path;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ImportContext {

    private final MetadataOptions source;
    private final ImportOverwritePolicy overwritePolicy;
    private final Map<Path, RegularFile> items;
    private final ImportCallback listener;

    ImportContext(@Nonnull MetadataOptions source,
                  @Nonnull ImportOverwritePolicy overwritePolicy,
                  @Nonnull Map<Path, RegularFile> items,
                  @Nullable ImportCallback listener) {
        this.source = source;
        this.overwritePolicy = overwritePolicy;
        // The map is kept as passed, not copied, so later changes by the caller stay visible
        // through getItems.
        this.items = items;
        this.listener = listener;
    }

    MetadataOptions getSource() {
        return source;
    }

    ImportOverwritePolicy getOverwritePolicy() {
        return overwritePolicy;
    }

    Map<Path, RegularFile> getItems() {
        return items;
    }

    /**
     * Returns null when no callback was given, so callers must check before notifying.
     */
    ImportCallback getListener() {
        return listener;
    }
}
