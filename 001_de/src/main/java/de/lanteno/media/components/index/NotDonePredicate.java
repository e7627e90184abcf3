/*
 * Guava predicate that matches folder nodes whose stored done flag is false, without recomputing
 * that flag.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Predicate;

class NotDonePredicate implements Predicate<FolderNode> {
    public boolean isNotDone(FolderNode node) {
        return !node.done;
    }

    public boolean apply(FolderNode node) {
        return isNotDone(node);
    }
}
