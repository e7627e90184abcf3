package de.lanteno.mediatool.importmetadata;

import de.lanteno.items.MediaItem;
import de.lanteno.media.components.metadata.MetadataSource;

import java.nio.file.Path;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Settings for one import run, fixed at construction. The item map is stored as passed, keyed by
 * path. The listener may be null.
 */
public class ImportContext {

    private final MetadataSource source;
    private final ImportOverwritePolicy overwritePolicy;
    private final Map<Path, MediaItem> items;
    private final ImportOptions listener;

    ImportContext(@Nonnull MetadataSource source,
                  @Nonnull ImportOverwritePolicy overwritePolicy,
                  @Nonnull Map<Path, MediaItem> items,
                  @Nullable ImportOptions listener) {
        this.source = source;
        this.overwritePolicy = overwritePolicy;
        this.items = items;
        this.listener = listener;
    }

    MetadataSource getSource() {
        return source;
    }

    ImportOverwritePolicy getOverwritePolicy() {
        return overwritePolicy;
    }

    Map<Path, MediaItem> getItems() {
        return items;
    }

    ImportOptions getListener() {
        return listener;
    }
}
