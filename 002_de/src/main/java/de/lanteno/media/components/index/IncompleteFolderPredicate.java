/*
 * Guava predicate that matches IndexedFolder nodes whose stored complete flag is still false;
 * IndexedFolder uses it with Iterables.find.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Predicate;

final class IncompleteFolderPredicate implements Predicate<IndexedFolder> {
    public boolean isIncomplete(IndexedFolder folder) {
        return !folder.complete;
    }

    @Override
    public boolean apply(IndexedFolder folder) {
        return isIncomplete(folder);
    }
}
