/*
 * A Guava predicate that accepts a ViewItem only when its format is the very same ContentType2
 * instance as the owner's folder field, compared by identity. Items with a null format are
 * rejected.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Predicate;

import de.lanteno.content.ContentType2;

class FolderPredicate implements Predicate<ViewItem> {

    final ViewerFilter owner;

    FolderPredicate(ViewerFilter viewerFilter) {
        owner = viewerFilter;
    }

    public boolean matchesFolder(ViewItem item) {
        ContentType2 fileFormat = item.getFormat();
        if (fileFormat == null) {
            return false;
        }
        // Reads owner.folder on each call, so a later change to that field applies to the next
        // check.
        return owner.folder == fileFormat;
    }

    @Override
    public boolean apply(ViewItem input) {
        return matchesFolder(input);
    }
}
