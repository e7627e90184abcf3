/*
 * A node in FolderIndexTracker's folder tree, holding a path, a parent link, its children, a
 * pending item count and a sticky complete flag. collectFolders recomputes completion from this
 * node upward and returns the paths that turned complete during the call.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import de.lanteno.content.FsPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class IndexedFolder {
    private static final Predicate<IndexedFolder> incompletePredicate = new IncompleteFolderPredicate();
    IndexedFolder parent;
    FsPath folder;

    public IndexedFolder(IndexedFolder parent, FsPath folder) {
        Preconditions.checkNotNull(folder);
        this.parent = parent;
        this.folder = folder;
    }

    /**
     * Once true it is never reset, because updateComplete returns early; children or items added
     * later do not reopen the folder.
     */
    boolean complete = false;
    int pendingItems = 0;
    List<IndexedFolder> children = new ArrayList<>();

    boolean updateComplete() {
        if (complete) {
            return true;
        }
        if (children.isEmpty()) {
            complete = true;
        }
        // Complete only when no child's stored flag is false and no items are pending; the
        // children's flags are read, not recomputed.
        complete = (Iterables.find(children, incompletePredicate, null) == null) && (pendingItems == 0);

        return complete;
    }

    List<FsPath> collectFolders() {
        List<FsPath> p = new ArrayList<>();
        addCollectedFolders(p, this);
        return p;
    }

    List<IndexedFolder> getSiblings() {
        if (parent == null)
            return Collections.emptyList();
        List<IndexedFolder> s = new ArrayList<>(parent.children);
        // remove relies on equals, which this class does not override, so only this very node is
        // dropped from the copy.
        s.remove(this);
        return s;
    }

    private void addCollectedFolders(List<FsPath> p, IndexedFolder root) {
        // The prior flag is kept so that only folders turning complete in this call are added.
        // Example: root R with complete child B; when A's last item finishes, A is added, and
        // because sibling B is complete R is checked and added too if R has no pending items.
        boolean wasComplete = root.complete;
        boolean complete = root.updateComplete();
        if (complete) {
            if (!wasComplete)
                p.add(root.folder);
            if (root.parent != null) {
                boolean siblingsComplete = Iterables.find(root.getSiblings(),
                    incompletePredicate, null) == null;
                if (siblingsComplete) {
                    addCollectedFolders(p, root.parent);
                }
            }
        }
    }
}
