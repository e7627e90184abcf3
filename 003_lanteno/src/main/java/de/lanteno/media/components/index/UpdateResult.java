/*
 * Gathers the outcome of an index update: added, removed and modified media items, and added,
 * removed and modified folders. Each list is created on its first add, so a null list means
 * nothing of that kind. The has methods test for null, and isEmpty is true only when all six are
 * null. Removed folders are kept as paths, and modified entries as pairs.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.base.Pair;
import de.lanteno.content.Path2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UpdateResult
{
	private List<MediaItem> addedItems;
	private List<MediaItem> removedItems;
	
	private List<Pair<MediaItem, MediaItem>> modifiedItems;
	
	private List<FolderIndexingInfo> addedFolders;
	private List<Path2> removedFolders;
	private List<Pair<FolderIndexingInfo, FolderIndexingInfo>> modifiedFolders;
	
	/**
	 * Package-private, so results are built only inside this package.
	 */
	UpdateResult()
	{
	}
	
	void addRemovedItem(MediaItem item)
	{
		// Added and removed entries reject null, but modified pairs are stored without a check, so
		// either side of a pair may be null.
		Preconditions.checkNotNull(item);
		
		if(removedItems == null)
			removedItems = new ArrayList<>();
		
		removedItems.add(item);
	}

	void addRemovedFolder(Path2 path)
	{
		Preconditions.checkNotNull(path);
		
		if(removedFolders == null)
			removedFolders = new ArrayList<>();
		
		removedFolders.add(path);
	}

	void addItem(MediaItem item)
	{
		Preconditions.checkNotNull(item);
		
		if(addedItems == null)
			addedItems = new ArrayList<>();
		
		addedItems.add(item);
	}

	void addFolder(FolderIndexingInfo folder)
	{
		Preconditions.checkNotNull(folder);
		
		if(addedFolders == null)
			addedFolders = new ArrayList<>();
		
		addedFolders.add(folder);
	}

	void addModifiedItem(MediaItem item1, MediaItem item2)
	{
		if(modifiedItems == null)
			modifiedItems = new ArrayList<>();

		modifiedItems.add(Pair.of(item1, item2));
	}

	void addModifiedFolder(FolderIndexingInfo folder1, FolderIndexingInfo folder2)
	{
		if(modifiedFolders == null)
			modifiedFolders = new ArrayList<>();
		
		modifiedFolders.add(Pair.of(folder1, folder2));
	}

	/**
	 * Works because a list exists only after an add. A fresh result is empty, and one addItem call
	 * makes it non-empty.
	 */
	public boolean isEmpty()
	{
		return !hasAddedFolders() && !hasAddedItems() && !hasModifiedItems() && !hasModifiedFolders() && !hasRemovedFolders() && !hasRemovedItems();
	}

	public boolean hasAddedItems()
	{
		return addedItems != null;
	}

	/**
	 * Returns the internal list itself, or null when nothing was added, so callers should check
	 * hasAddedItems first.
	 */
	public Collection<MediaItem> getAddedItems()
	{
		return addedItems;
	}

	public boolean hasAddedFolders()
	{
		return addedFolders != null;
	}

	public Collection<FolderIndexingInfo> getAddedFolders()
	{
		return addedFolders;
	}

	public boolean hasRemovedItems()
	{
		return removedItems != null;
	}

	public Collection<MediaItem> getRemovedItems()
	{
		return removedItems;
	}

	public boolean hasRemovedFolders()
	{
		return removedFolders != null;
	}

	public Collection<Path2> getRemovedFolders()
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
	
	/**
	 * Each pair is stored in the order of the arguments passed to addModifiedItem.
	 */
	public Collection<Pair<MediaItem, MediaItem>> getModifiedItems()
	{
		return modifiedItems;
	}
	
	public Collection<Pair<FolderIndexingInfo, FolderIndexingInfo>> getModifiedFolders()
	{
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
