/*
 * Tracks whether one folder in an indexing run is finished: a node counts as complete when it has
 * no pending items and every child node's stored done flag is set. collectReadyFolders starts at
 * one node and records it if it has just become complete. It climbs to the parent only while all
 * siblings are done, and returns the folders completed by this call. IndexedFolderTree builds the
 * nodes and updates pendingItems before calling it.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import de.lanteno.content.FsPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class FolderNode {

    private static final Predicate<FolderNode> notDonePredicate = new NotDonePredicate();

    FolderNode parent;
    FsPath folder;

    public FolderNode(FolderNode parent, FsPath folder) {
        Preconditions.checkNotNull(folder);
        this.parent = parent;
        this.folder = folder;
    }

    boolean done = false;
    int pendingItems = 0;
    List<FolderNode> children = new ArrayList<FolderNode>();

    boolean isComplete() {
        if (done) {
            return true;
        } else if (children.isEmpty()) {
            done = true;
        }
        // Children are judged by their stored flags, not rechecked, so a child counts only after
        // its own check has run; for example, one unfinished child or a pendingItems of 1 leaves
        // done false.
        done = Iterables.find(children, notDonePredicate, null) == null && pendingItems == 0;
        return done;
    }

    List<FsPath> collectReadyFolders() {
        ArrayList<FsPath> result = new ArrayList<>();
        collectCompleted(result, this);
        return result;
    }

    List<FolderNode> getSiblings() {
        if (this.parent == null) {
            return Collections.emptyList();
        }
        // Copies the parent's list so that removing this node leaves the tree itself unchanged.
        ArrayList<FolderNode> siblings = new ArrayList<>(this.parent.children);
        siblings.remove(this);
        return siblings;
    }

    // Adds newly completed folders and moves up while all siblings are done as well.
    private void collectCompleted(List<FsPath> result, FolderNode node) {
        // Saving the flag before the check means a folder is added to the result only on the call
        // that first completes it.
        boolean wasDone = node.done;
        if (node.isComplete()) {
            if (!wasDone) {
                result.add(node.folder);
            }
            if (node.parent != null) {
                if (Iterables.find(node.getSiblings(), notDonePredicate, null) == null) {
                    collectCompleted(result, node.parent);
                }
            }
        }
    }
}
