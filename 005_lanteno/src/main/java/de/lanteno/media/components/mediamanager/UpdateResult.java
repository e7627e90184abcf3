/*
 * Collects the changes from one update: items and folders that were added, removed or modified,
 * with each modification stored as a before and after CacheRecord. Each list starts as null and is
 * created on its first add, so a has method returns true only after at least one add. Getters
 * return null for categories with no entries. isEmpty is true only while all six lists are still
 * null.
 */
package de.lanteno.media.components.mediamanager;

import com.google.common.base.Preconditions;

import de.lanteno.base.CacheRecord;
import de.lanteno.resource.FilePath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UpdateResult {

    private List<Item> addedItems;

    private List<Item> removedItems;

    private List<CacheRecord<Item, Item>> modifiedItems;

    private List<FolderIndexingState> addedFolders;

    /**
     * Removed folders are recorded only by path, not as FolderIndexingState objects.
     */
    private List<FilePath> removedFolders;

    private List<CacheRecord<FolderIndexingState, FolderIndexingState>> modifiedFolders;

    UpdateResult() {}

    void addRemovedItem(Item item) {

        // The added and removed adders reject null, but the modified adders do not check, so
        // either side of a before and after pair may be null.
        Preconditions.checkNotNull(item);

        if (removedItems == null) {
            removedItems = new ArrayList<>();
        }
        removedItems.add(item);
    }

    void addRemovedFolder(FilePath path) {

        Preconditions.checkNotNull(path);

        if (removedFolders == null) {
            removedFolders = new ArrayList<>();
        }
        removedFolders.add(path);
    }

    void addAddedItem(Item item) {

        Preconditions.checkNotNull(item);

        if (addedItems == null) {
            addedItems = new ArrayList<>();
        }
        addedItems.add(item);
    }

    void addAddedFolder(FolderIndexingState item) {

        Preconditions.checkNotNull(item);

        if (addedFolders == null) {
            addedFolders = new ArrayList<>();
        }
        addedFolders.add(item);
    }

    void addModifiedItem(Item before, Item after) {

        // Modified entries are wrapped as CacheRecord pairs in call order, and a pair is kept even
        // when before and after are the same object.
        if (modifiedItems == null) {
            modifiedItems = new ArrayList<>();
        }
        modifiedItems.add(CacheRecord.of(before, after));
    }

    void addModifiedFolder(FolderIndexingState before, FolderIndexingState after) {

        if (modifiedFolders == null) {
            modifiedFolders = new ArrayList<>();
        }
        modifiedFolders.add(CacheRecord.of(before, after));
    }

    /**
     * Only checks whether each list exists; since lists are created only when something is added,
     * an existing list always has at least one entry.
     */
    public boolean isEmpty() {
        return !hasAddedFolders() && !hasAddedItems() && !hasModifiedItems() &&
            !hasModifiedFolders() && !hasRemovedFolders() && !hasRemovedItems();

    }

    public boolean hasAddedItems() {
        return addedItems != null;
    }

    /**
     * Returns the internal list itself, or null, so any change a caller makes alters this result.
     */
    public Collection<Item> getAddedItems() {
        return addedItems;
    }

    public boolean hasAddedFolders() {
        return addedFolders != null;
    }

    public Collection<FolderIndexingState> getAddedFolders() {
        return addedFolders;
    }

    public boolean hasRemovedItems() {
        return removedItems != null;
    }

    public Collection<Item> getRemovedItems() {
        return removedItems;
    }

    public boolean hasRemovedFolders() {
        return removedFolders != null;
    }

    public Collection<FilePath> getRemovedFolders() {
        return removedFolders;
    }

    public boolean hasModifiedItems() {
        return modifiedItems != null;
    }

    public boolean hasModifiedFolders() {
        return modifiedFolders != null;
    }

    public Collection<CacheRecord<Item, Item>> getModifiedItems() {
        return modifiedItems;
    }

    public Collection<CacheRecord<FolderIndexingState, FolderIndexingState>> getModifiedFolders() {
        return modifiedFolders;
    }

    @Override
    public String toString() {
        // Prints the lists' own toString output, or null for categories with no entries.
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
