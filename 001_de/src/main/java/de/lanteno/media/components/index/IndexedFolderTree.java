/*
 * Tracks which folders of one indexing run are finished, keyed by path. Folders below the root
 * must be registered top-down, and before their items, because each new node is attached to its
 * parent's node; registering an item raises its folder's pending count. completeFolder and
 * completeItem then feed progress in and return the folders that became complete as a result. Both
 * also count completions for the summary.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;
import de.lanteno.content.FsPath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IndexedFolderTree {

    private final FolderNode root;
    private Map<FsPath, FolderNode> nodes = new HashMap<FsPath, FolderNode>();
    private int itemCount = 0;
    private int folderCount = 0;
    private Logger logger = LoggerFactory.getLogger(getClass());

    IndexedFolderTree(FsPath rootPath) {
        this.root = new FolderNode(null, rootPath);
        this.nodes.put(rootPath, this.root);
    }

    void registerFolder(FsPath folder) {
        Preconditions.checkNotNull(folder);
        logger.debug("folderWillBeIndexed {}", folder);
        // The root node exists from construction, so registering it again does nothing.
        if (folder.equals(this.root.folder)) {
            return;
        }
        Preconditions.checkArgument(this.root.folder.isAncestorOf(folder), "indexed folder " + folder + " is not a descendant of indexing root " + this.root.folder);
        Preconditions.checkState(!nodes.containsKey(folder), "Folder was already registered in this run: " + folder);
        // The parent must already be registered: registering a/b/c before a/b leaves parentNode
        // null.
        FolderNode parentNode = nodes.get(folder.getParent());
        Preconditions.checkNotNull(folder);
        FolderNode node = new FolderNode(parentNode, folder);
        parentNode.children.add(node);
        nodes.put(folder, node);
    }

    List<FsPath> completeFolder(FsPath folder) {
        Preconditions.checkNotNull(folder);
        logger.debug("folderWasIndexed {}", folder);
        this.folderCount++;
        FolderNode node = this.nodes.get(folder);
        Preconditions.checkArgument(node != null, "indexed folder not registered: " + folder);
        // Returns an empty list while the folder still has pending items or unfinished children.
        return node.collectReadyFolders();
    }

    void registerItem(FsPath item) {
        Preconditions.checkNotNull(item);
        FolderNode parentNode = this.nodes.get(item.getParent());
        Preconditions.checkArgument(parentNode != null, "indexed item's parent folder not registered: " + item);
        // Items get no node of their own; only their parent's counter tracks them, so each
        // registerItem must be matched by one completeItem.
        parentNode.pendingItems++;
    }

    List<FsPath> completeItem(FsPath item) {
        Preconditions.checkNotNull(item);
        this.itemCount++;
        FolderNode parentNode = this.nodes.get(item.getParent());
        Preconditions.checkArgument(parentNode != null, "indexed item's parent folder not registered: " + item);
        parentNode.pendingItems--;
        // Fails when an item is completed more often than it was registered.
        Preconditions.checkState(parentNode.pendingItems >= 0, "negative pending item count for " + parentNode.folder);
        return parentNode.collectReadyFolders();
    }

    public int getItemCount() {
        return this.itemCount;
    }

    public int getFolderCount() {
        return this.folderCount;
    }

    String getSummary() {
        return "Num folders: " + getFolderCount() + ", num items: " + getItemCount();
    }
}
