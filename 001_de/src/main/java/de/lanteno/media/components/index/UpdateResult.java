/*
 * Collects what an index update changed: items and folders that were added, removed or modified,
 * with each modification kept as a before/after pair. Each list is created lazily on its first
 * add, so a has method returns true exactly when its list is non-null. isEmpty is true only while
 * all six lists are still null. The adders are package-private, so only this package fills a
 * result, and callers read it through the getters.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.base.Pair;
import de.lanteno.content.FsPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UpdateResult
{
    /**
     * All six lists stay null until the matching adder runs, so a getter returns null for a
     * category with nothing recorded; callers check the has method first.
     */
    private List<MediaItem> addedItems;
    private List<MediaItem> removedItems;
    private List<Pair<MediaItem, MediaItem>> modifiedItems;

    private List<FolderIndexEntry> addedFolders;
    /**
     * Removed folders are kept as paths only, not as index entries.
     */
    private List<FsPath> removedFolders;
    private List<Pair<FolderIndexEntry, FolderIndexEntry>> modifiedFolders;

    UpdateResult()
    {
    }

    void addRemovedItem(MediaItem item)
    {
        // Null entries are rejected with NullPointerException for added and removed items and
        // folders.
        Preconditions.checkNotNull(item);
        if (removedItems == null)
        {
            // Created on first use. Example: two addRemovedItem calls leave one list of two items,
            // and hasItemsRemoved returns true.
            removedItems = new ArrayList<>();
        }
        removedItems.add(item);
    }

    void addRemovedFolder(FsPath path)
    {
        Preconditions.checkNotNull(path);
        if (removedFolders == null)
        {
            removedFolders = new ArrayList<>();
        }
        removedFolders.add(path);
    }

    void addAddedItem(MediaItem item)
    {
        Preconditions.checkNotNull(item);
        if (addedItems == null)
        {
            addedItems = new ArrayList<>();
        }
        addedItems.add(item);
    }

    void addAddedFolder(FolderIndexEntry folder)
    {
        Preconditions.checkNotNull(folder);
        if (addedFolders == null)
        {
            addedFolders = new ArrayList<>();
        }
        addedFolders.add(folder);
    }

    /**
     * There is no null check here, so either side of the pair may be null.
     */
    void addModifiedItem(MediaItem prevItem, MediaItem newItem)
    {
        if (modifiedItems == null)
        {
            modifiedItems = new ArrayList<>();
        }
        modifiedItems.add(Pair.of(prevItem, newItem));
    }

    void addModifiedFolder(FolderIndexEntry prevFolder, FolderIndexEntry newFolder)
    {
        if (modifiedFolders == null)
        {
            modifiedFolders = new ArrayList<>();
        }
        modifiedFolders.add(Pair.of(prevFolder, newFolder));
    }

    public boolean isEmpty()
    {
        return !hasFoldersAdded()
               && !hasItemsAdded()
               && !hasModifiedItems()
               && !hasModifiedFolders()
               && !hasFoldersRemoved()
               && !hasItemsRemoved();
    }

    public boolean hasItemsAdded()
    {
        return addedItems != null;
    }

    public Collection<MediaItem> getAddedItems()
    {
        // Returns the internal list itself, so changes made through it affect this result.
        return addedItems;
    }

    public boolean hasFoldersAdded()
    {
        return addedFolders != null;
    }

    public Collection<FolderIndexEntry> getAddedFolders()
    {
        return addedFolders;
    }

    public boolean hasItemsRemoved()
    {
        return removedItems != null;
    }

    public Collection<MediaItem> getRemovedItems()
    {
        return removedItems;
    }

    public boolean hasFoldersRemoved()
    {
        return removedFolders != null;
    }

    public Collection<FsPath> getRemovedFolders()
    {
        return removedFolders;
    }

    public boolean hasModifiedItems()
    {
        return modifiedItems != null;
    }

    public boolean hasModifiedFolders()
    {
        return modifiedFolders != null;
    }

    public Collection<Pair<MediaItem, MediaItem>> getModifiedItems()
    {
        return modifiedItems;
    }

    public Collection<Pair<FolderIndexEntry, FolderIndexEntry>> getModifiedFolders()
    {
        return modifiedFolders;
    }

    @Override
    public String toString()
    {
        // An absent list prints as null.
        StringBuilder builder = new StringBuilder();
        builder.append("UpdateResult [addedItems=");
        builder.append(this.addedItems);
        builder.append(", removedItems=");
        builder.append(this.removedItems);
        builder.append(", modifiedItems=");
        builder.append(this.modifiedItems);
        builder.append(", addedFolders=");
        builder.append(this.addedFolders);
        builder.append(", removedFolders=");
        builder.append(this.removedFolders);
        builder.append("]");
        return builder.toString();
    }
}
