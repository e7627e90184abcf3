/*
 * Keeps a tree of IndexedFolder nodes for one indexing run under a fixed root and reports which
 * folders have finished. Callers register each folder with folderWillBeIndexed before anything
 * inside it. They bracket every item with itemWillBeIndexed and itemWasIndexed, which raise and
 * lower the pending count of the item's parent node. They call folderWasIndexed when a folder is
 * done. Each completion call returns the paths that became complete through it, walking up toward
 * the root, and bumps its counter.
 */
package de.lanteno.media.components.index;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import de.lanteno.content.FsPath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * tracks the indexing state of a folder subtree
 * */
class FolderIndexTracker {
    private final IndexedFolder root;
    /**
     * Path-to-node index; parents are found by looking up getParent() here, so the root and every
     * registered folder must be in it.
     */
    private Map<FsPath, IndexedFolder> folderNodes = new HashMap<>();
    private int processedItems = 0;
    private int indexedFolders = 0;
    private Logger logger = LoggerFactory.getLogger(getClass());

    FolderIndexTracker(FsPath rootFolder) {
        root = new IndexedFolder(null, rootFolder);
        folderNodes.put(rootFolder, root);
    }

    void folderWillBeIndexed(FsPath folder) {
        checkNotNull(folder);
        logger.debug("folderWillBeIndexed {}", folder);
        // The root is in the map from the constructor, so a call for it returns here instead of
        // failing the duplicate check below.
        if (folder.equals(root.folder))
            return;
        checkArgument(folder.isAncestorOf(root.folder), "indexed folder " +
            folder + " is not a descendant of indexing root " + root.folder);
        checkState(!folderNodes.containsKey(folder), "Folder was already registered in this run: " + folder);
        // The parent must already be registered; if it is not, parent is null and the add below
        // throws NullPointerException.
        IndexedFolder parent = folderNodes.get(folder.getParent());
        checkNotNull(folder);
        IndexedFolder node = new IndexedFolder(parent, folder);
        parent.children.add(node);
        folderNodes.put(folder, node);
    }

    List<FsPath> folderWasIndexed(FsPath folder) {
        checkNotNull(folder);
        logger.debug("folderWasIndexed {}", folder);
        // Counted before the lookup, so a call for an unregistered folder still increments it
        // before the IllegalArgumentException.
        indexedFolders++;
        IndexedFolder node = folderNodes.get(folder);
        checkArgument(node != null, "indexed folder not registered: " + folder);
        return node.collectFolders();
    }

    void itemWillBeIndexed(FsPath item) {
        checkNotNull(item);
        IndexedFolder parent = folderNodes.get(item.getParent());
        checkArgument(parent != null, "indexed item's parent folder not registered: " + item);
        parent.pendingItems++;
    }

    List<FsPath> itemWasIndexed(FsPath item) {
        checkNotNull(item);
        processedItems++;
        IndexedFolder parent = folderNodes.get(item.getParent());
        checkArgument(parent != null, "indexed item's parent folder not registered: " + item);
        // Example: two itemWillBeIndexed calls in folder a give 2; the first itemWasIndexed leaves
        // 1 and returns an empty list, the second reaches 0 and returns a plus any ancestors
        // completed with it. A surplus call goes negative and fails the check.
        parent.pendingItems--;
        checkState(parent.pendingItems >= 0, "negative pending item count for " + parent.folder);
        return parent.collectFolders();
    }

    public int getProcessedItems() {
        return processedItems;
    }

    public int getIndexedFolders() {
        return indexedFolders;
    }
}
