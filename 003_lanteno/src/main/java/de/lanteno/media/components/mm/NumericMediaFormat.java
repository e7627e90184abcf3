/*
 * Tracks a tree of folders below a root for one indexing run and reports which folders have become
 * complete as work finishes. Folders must be registered through folderWillBeIndexed, each after
 * its parent. Pending counts rise through itemWasIndexed and fall through itemWasRemoved.
 * folderWasIndexed and itemWasRemoved return every folder that has just become complete, walking
 * up toward the root.
 */
package de.lanteno.media.components.mm;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import de.lanteno.content.Path2;
import de.lanteno.logging.ObjectLabels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NumericMediaFormat {

    private final FolderNode root;

    private Map<Path2, FolderNode> nodes = new HashMap<Path2, FolderNode>();

    /**
     * Counts calls to itemWasRemoved, not to itemWasIndexed; folderCount likewise counts calls to
     * folderWasIndexed.
     */
    private int itemCount = 0;

    private int folderCount = 0;

    private Logger logger = LoggerFactory.getLogger(getClass());

    NumericMediaFormat(Path2 folder) {
        this.root = new FolderNode(null, folder);
        nodes.put(folder, this.root);
    }

    void folderWillBeIndexed(Path2 folder) {
        Preconditions.checkNotNull(folder);
        logger.debug("folderWillBeIndexed {}", folder);
        if (folder.equals(this.root.folder)) {
            // The root folder is already registered by the constructor.
            return;
        }
        Preconditions.checkArgument(this.root.folder.isAncestorOf(folder), "indexed folder " + folder + " is not a descendant of indexing root " + ObjectLabels.label((Object) this.root.folder));
        Preconditions.checkState(!nodes.containsKey(folder), "Folder was already registered in this run: " + ObjectLabels.label((Object) folder));
        // The parent must already be registered; otherwise parent is null and the add below throws
        // NullPointerException.
        FolderNode parent = nodes.get(folder.getParent());
        Preconditions.checkNotNull(folder);
        FolderNode child = new FolderNode(parent, folder);
        parent.children.add(child);
        nodes.put(folder, child);
    }

    List<Path2> folderWasIndexed(Path2 indexed) {
        Preconditions.checkNotNull(indexed);
        logger.debug("folderWasIndexed {}", indexed);
        folderCount++;
        FolderNode node = nodes.get(indexed);
        Preconditions.checkArgument(node != null, "indexed folder not registered: " + indexed);
        // Returns only folders that became complete on this call; nodes already marked done are
        // skipped, so each folder is reported at most once per run.
        return node.collectFinished();
    }

    void itemWasIndexed(Path2 item) {
        Preconditions.checkNotNull(item);
        FolderNode parent = nodes.get(item.getParent());
        Preconditions.checkArgument(parent != null, "indexed item's parent folder not registered: " + item);
        // Each indexed item adds one pending count to its parent folder, which cannot complete
        // until itemWasRemoved has been called for that item.
        parent.pending++;
    }

    List<Path2> itemWasRemoved(Path2 item) {
        Preconditions.checkNotNull(item);
        itemCount++;
        FolderNode parent = nodes.get(item.getParent());
        Preconditions.checkArgument(parent != null, "indexed item's parent folder not registered: " + item);
        parent.pending--;
        Preconditions.checkState(parent.pending >= 0, "negative pending item count for " + parent.folder);
        // Example: root R has one child A with one pending item. Removing A/x brings A's pending
        // count to 0. A has no children, so it completes and is added. A has no siblings, so R is
        // checked next and, with nothing pending, is added too, giving [A, R].
        return parent.collectFinished();
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getFolderCount() {
        return folderCount;
    }

    static class FolderNode {
        public FolderNode(FolderNode parent, Path2 folder) {
            super();
            Preconditions.checkNotNull(folder);
            this.parent = parent;
            this.folder = folder;
        }

        FolderNode parent;

        Path2 folder;

        boolean done = false;
        int pending = 0;
        List<FolderNode> children = new ArrayList<>();

        boolean isComplete() {
            if (done) {
                return true;
            }
            if (children.isEmpty()) {
                done = true;
            }
            // A node is complete only when no child is still not done and no items are pending.
            // Once done is true it stays true, because the check above returns early.
            done = Iterables.find(children, NOT_DONE, null) == null && pending == 0;
            return done;
        }

        List<Path2> collectFinished() {
            ArrayList<Path2> finished = new ArrayList<Path2>();
            collect(finished, this);
            return finished;
        }

        /**
         * Siblings of this node, found by removing this instance from a copy of the parent's list;
         * empty for the root.
         */
        List<FolderNode> getOtherChildren() {
            if (parent == null) {
                return Collections.emptyList();
            }
            List<FolderNode> children = new ArrayList<FolderNode>(parent.children);
            children.remove(this);
            return children;
        }

        private void collect(List<Path2> finished, FolderNode node) {
            // Captured before isComplete, which may flip done, so the folder is added only on the
            // call that completes it.
            boolean wasDone = node.done;
            if (node.isComplete()) {
                if (!wasDone) {
                    // We don't want to add folder twice when we recursively call to parent.
                    finished.add(node.folder);
                }
                // Climbs to the parent only when every sibling is done as well; the parent's own
                // pending count is then checked by its isComplete.
                if (node.parent != null && Iterables.find(node.getOtherChildren(), NOT_DONE, null) == null) {
                    // if all other children are also done.
                    collect(finished, node.parent);
                }
            }
        }

        private static final Predicate<FolderNode> NOT_DONE = new Predicate<FolderNode>() {

            @Override
            public boolean apply(FolderNode input) {
                return !input.done;
            }
        };
    }

    String describe() {
        return "Num folders: " + folderCount + ", num items: " + itemCount;
    }
}
