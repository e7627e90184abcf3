/*
 * Records what one index update changed, keeping added, removed and modified entries apart for
 * items and for folders. Package code fills it through the add methods. Readers should call a has
 * method before the matching get, since a get returns null whenever its has is false. isEmpty is
 * true only when none of the six lists has been created, which means nothing was recorded.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.base.Pair;
import de.lanteno.content.FsPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects the items and folders that were added, removed or modified by an
 * update. Each list stays <code>null</code> until an entry is added to it.
 */
public class UpdateResult {

    private List<IndexedItem> addedItems;

    private List<IndexedItem> removedItems;

    private List<Pair<IndexedItem, IndexedItem>> modifiedItems;

    private List<FolderEntry> addedFolders;

    /**
     * Removed folders are kept as bare paths, while added and modified folders keep their
     * FolderEntry.
     */
    private List<FsPath> removedFolders;

    private List<Pair<FolderEntry, FolderEntry>> modifiedFolders;

    /**
     * Package-private, so outside the package a result can only be read, not built or filled.
     */
    UpdateResult() {
    }

    /**
     * Each add method for added or removed entries rejects null with a NullPointerException before
     * creating its list, so a rejected call leaves has unchanged.
     */
    void addRemovedItem(IndexedItem item) {
        Preconditions.checkNotNull(item);
        if (removedItems == null) {
            removedItems = new ArrayList<>();
        }
        removedItems.add(item);
    }

    void addRemovedFolder(FsPath removedPath) {
        Preconditions.checkNotNull(removedPath);
        if (removedFolders == null) {
            removedFolders = new ArrayList<>();
        }
        removedFolders.add(removedPath);
    }

    void addAddedItem(IndexedItem added) {
        Preconditions.checkNotNull(added);
        if (addedItems == null) {
            addedItems = new ArrayList<>();
        }
        addedItems.add(added);
    }

    void addAddedFolder(FolderEntry added) {
        Preconditions.checkNotNull(added);
        if (addedFolders == null) {
            addedFolders = new ArrayList<>();
        }
        addedFolders.add(added);
    }

    /**
     * Pairs are stored as before, then after. Unlike the other add methods, neither side is
     * checked for null, so a pair may hold null.
     */
    void addModifiedItem(IndexedItem before, IndexedItem after) {
        if (modifiedItems == null) {
            modifiedItems = new ArrayList<>();
        }
        modifiedItems.add(Pair.of(before, after));
    }

    void addModifiedFolder(FolderEntry before, FolderEntry after) {
        if (modifiedFolders == null) {
            modifiedFolders = new ArrayList<>();
        }
        modifiedFolders.add(Pair.of(before, after));
    }

    /**
     * Example: a result holding only one removed folder is not empty, while a freshly constructed
     * one is.
     */
    public boolean isEmpty() {
        return !hasAddedFolders() && !hasAddedItems() && !hasModifiedItems() && !hasModifiedFolders()
                && !hasRemovedFolders() && !hasRemovedItems();
    }

    public boolean hasAddedItems() {
        return this.addedItems != null;
    }

    /**
     * Each get returns the internal list itself, so changes made by a caller alter this result.
     */
    public Collection<IndexedItem> getAddedItems() {
        return addedItems;
    }

    public boolean hasAddedFolders() {
        return this.addedFolders != null;
    }

    public Collection<FolderEntry> getAddedFolders() {
        return addedFolders;
    }

    public boolean hasRemovedItems() {
        return this.removedItems != null;
    }

    public Collection<IndexedItem> getRemovedItems() {
        return removedItems;
    }

    public boolean hasRemovedFolders() {
        return this.removedFolders != null;
    }

    public Collection<FsPath> getRemovedFolders() {
        return removedFolders;
    }

    public boolean hasModifiedItems() {
        return this.modifiedItems != null;
    }

    public boolean hasModifiedFolders() {
        return this.modifiedFolders != null;
    }

    public Collection<Pair<IndexedItem, IndexedItem>> getModifiedItems() {
        return modifiedItems;
    }

    public Collection<Pair<FolderEntry, FolderEntry>> getModifiedFolders() {
        return modifiedFolders;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UpdateResult [addedItems=");
        builder.append(addedItems);
        builder.append(", removedItems=");
        builder.append(removedItems);
        builder.append(", modifiedItems=");
        builder.append(modifiedItems);
        builder.append(", addedFolders=");
        builder.append(addedFolders);
        builder.append(", removedFolders=");
        builder.append(removedFolders);
        builder.append("]");
        return builder.toString();
    }

}
