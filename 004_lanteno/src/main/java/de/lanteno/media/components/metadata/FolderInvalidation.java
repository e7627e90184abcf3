package de.lanteno.media.components.metadata;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.SimpleVisitor;
import de.lanteno.content.VisitResult;

import java.util.function.Supplier;

/**
 * Clears the given kinds of cached data of a folder and of every folder and file below it. The
 * callback is asked before each folder whether to go on (TERMINATE stops the walk).
 */
class FolderInvalidation extends SimpleVisitor {

    private final MediaMetadataCache cache;
    private final ExtractionKind[] kinds;
    private final Supplier<VisitResult> callback;

    FolderInvalidation(MediaMetadataCache cache, ExtractionKind[] kinds, Supplier<VisitResult> callback) {
        this.cache = cache;
        this.kinds = kinds;
        this.callback = callback;
    }

    @Override
    public VisitResult visitFolder(Folder folder) {
        VisitResult result = callback == null ? VisitResult.CONTINUE : callback.get();
        if (result == VisitResult.CONTINUE) {
            cache.clearFolderMetadata(folder, kinds);
        }
        return result;
    }

    @Override
    public VisitResult visitFile(RegularFile file) {
        cache.clearMetadataKinds(file, kinds);
        return VisitResult.CONTINUE;
    }
}
