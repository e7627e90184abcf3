/*
 * Accepts items whose path lies in a given folder, either directly or, in recursive mode, anywhere
 * folder.contains reports; apply casts to MediaItem.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.core.ResourcePath;
import de.lanteno.media.components.index.MetadataType;

public class FolderFilter extends AbstractMediaFilter {

    private final ResourcePath folder;
    private final boolean recursive;

    FolderFilter(ResourcePath folder, boolean recursive) {
        super(MetadataType.FILE_DATA);
        this.folder = folder;
        this.recursive = recursive;
    }

    public boolean accepts(MediaItem item) {
        ResourcePath itemPath = item.getPath();
        // A direct child, whose parent equals the folder, matches in both modes. Recursive mode
        // also accepts every path that folder.contains accepts.
        return (recursive && folder.contains(itemPath)) || folder.equals(itemPath.getParent());
    }

    public ResourcePath getFolder() {
        return folder;
    }

    public boolean isRecursive() {
        return recursive;
    }

    @Override
    public String toString() {
        return String.format("[PathPredicate folder: %s, recursive: %s]", folder, recursive);
    }

    @Override
    public boolean apply(Object t) {
        return accepts((MediaItem) t);
    }
}
