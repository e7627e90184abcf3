/*
 * Filters view items by location: an item matches if it lies directly in the folder, or, when
 * recursive, anywhere the folder's contains check accepts.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.files.MediaPath;
import de.lanteno.media.components.index.MetadataType;

public class PathPredicate extends AbstractFilter {

    private final MediaPath folder;
    private final boolean recursive;

    PathPredicate(MediaPath folder, boolean recursive) {
        super(MetadataType.FILE_DATA);
        this.folder = folder;
        this.recursive = recursive;
    }

    public boolean matches(ViewItem item) {
        MediaPath comparePath = item.getKey();
        // Only in recursive mode does containment count; for folder /a, the item /a/b/c.jpg
        // matches only here.
        if (recursive && folder.contains(comparePath)) {
            return true;
        }
        else if (folder.equals(comparePath.parent())) {
            return true;
        }
        return false;
    }

    public MediaPath getFolder() {
        return folder;
    }

    public boolean isRecursive() {
        return recursive;
    }
    
    @Override public String toString() {
        return String.format("[PathPredicate folder: %s, recursive: %s]", folder, recursive);
        
    }

    @Override
    public boolean apply(Object input) {
        return matches((ViewItem)input);
    }
}
