/*
 * Describes one change in a volume's index as a typed event. Each static factory sets the type and
 * fills only the one collection that matches it, with a copy of the given collection, leaving the
 * others null. Getters turn a null collection into an empty list and wrap the others in
 * unmodifiable views, so a consumer can read any collection whatever the type. The two
 * processed-request types carry no collection at all. The trigger is the indexing request behind
 * the change; IndexQueueWorker passes either the request it just processed or that request's root.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import de.lanteno.base.Pair;
import de.lanteno.content.FsPath;

public class IndexEvent extends ProviderHolder {

	/**
	 * Decides which of the collections below is filled; all other collections stay null.
	 */
	private final IndexEventType type;
	/**
	 * Request that caused the event; toString prints N/A when it is null.
	 */
	private final IndexRequest trigger;

	private Collection<MediaItem> addedItems;
	private Collection<MediaItem> removedItems;
	
	// <from, to>
	private Collection<Pair<MediaItem,MediaItem>> modifiedItems;
	
	// <from, to>
	private Collection<Pair<FolderIndexEntry,FolderIndexEntry>> modifiedFolders;
	private Collection<FolderIndexEntry> addedFolders;
	/**
	 * Removed folders are given as paths rather than as FolderIndexEntry values.
	 */
	private Collection<FsPath> removedFolders;
	
	/**
	 * Private so that events are built only through the factories, which keep type and filled
	 * collection in step.
	 */
	private IndexEvent(VolumeProvider owner, IndexEventType type, IndexRequest trigger) {
		super(owner);
		this.type = type;
		this.trigger = trigger;
	}
	
	/**
	 * Copies the given collection, so later changes by the caller do not reach the event; a null
	 * collection fails at once with NullPointerException.
	 */
	static IndexEvent makeItemsAdded(VolumeProvider owner, IndexRequest trigger, Collection<MediaItem> items) {
		Preconditions.checkNotNull(items);
		IndexEvent result = new IndexEvent(owner, IndexEventType.ITEMS_ADDED, trigger);
		result.addedItems = new ArrayList<MediaItem>(items);
		return result;
	}

	static IndexEvent makeItemsRemoved(VolumeProvider owner, IndexRequest trigger, Collection<MediaItem> items) {
		Preconditions.checkNotNull(items);
		IndexEvent result = new IndexEvent(owner, IndexEventType.ITEMS_REMOVED, trigger);
		result.removedItems = new ArrayList<MediaItem>(items);
		return result;
	}

	static IndexEvent makeItemsModified(VolumeProvider owner, IndexRequest trigger, Collection<Pair<MediaItem,MediaItem>> items) {
		Preconditions.checkNotNull(items);
		IndexEvent result = new IndexEvent(owner, IndexEventType.ITEMS_MODIFIED, trigger);
		result.modifiedItems = new ArrayList<Pair<MediaItem,MediaItem>>(items);
		return result;
	}

	static IndexEvent makeFoldersModified(VolumeProvider owner, IndexRequest trigger, Collection<Pair<FolderIndexEntry,FolderIndexEntry>> folders) {
		Preconditions.checkNotNull(folders);
		IndexEvent result = new IndexEvent(owner, IndexEventType.FOLDERS_MODIFIED, trigger);
		result.modifiedFolders = new ArrayList<Pair<FolderIndexEntry,FolderIndexEntry>>(folders);
		return result;
	}

	static IndexEvent makeFoldersAdded(VolumeProvider owner, IndexRequest trigger, Collection<FolderIndexEntry> folders) {
		Preconditions.checkNotNull(folders);
		IndexEvent result = new IndexEvent(owner, IndexEventType.FOLDERS_ADDED, trigger);
		result.addedFolders = new ArrayList<FolderIndexEntry>(folders);
		return result;
	}
	
	/**
	 * There is no explicit null check here; the ArrayList copy still rejects a null collection
	 * with NullPointerException.
	 */
	static IndexEvent makeFoldersRemoved(VolumeProvider owner, IndexRequest trigger, Collection<FsPath> folders) {
		IndexEvent result = new IndexEvent(owner, IndexEventType.FOLDERS_REMOVED, trigger);
		result.removedFolders = new ArrayList<FsPath>(folders);
		return result;
	}

	/**
	 * The trigger must be a non-null UPDATE_FOLDER request, otherwise NullPointerException or
	 * IllegalArgumentException is thrown.
	 */
	static IndexEvent makeFolderUpdateProcessed(VolumeProvider owner, IndexRequest trigger) {
		Preconditions.checkNotNull(trigger);
		Preconditions.checkArgument(RequestType.UPDATE_FOLDER == trigger.getType());
		return new IndexEvent(owner, IndexEventType.FOLDER_UPDATE_REQUEST_PROCESSED, trigger);
	}

	/**
	 * Same rule as the folder variant, but the trigger must be an UPDATE_ITEM request.
	 */
	static IndexEvent makeItemUpdateProcessed(VolumeProvider owner, IndexRequest trigger) {
		Preconditions.checkNotNull(trigger);
		Preconditions.checkArgument(RequestType.UPDATE_ITEM == trigger.getType());
		return new IndexEvent(owner, IndexEventType.ITEM_UPDATE_REQUEST_PROCESSED, trigger);
	}

	/**
	 * Returns an empty list for events of other types, so callers need not check the type first;
	 * the view is read-only.
	 */
	public Collection<MediaItem> getAddedItems() {
		return addedItems == null ? Collections.<MediaItem>emptyList() : Collections.unmodifiableCollection(addedItems);
	}

	public Collection<MediaItem> getRemovedItems() {
		return removedItems == null ? Collections.<MediaItem>emptyList() : Collections.unmodifiableCollection(removedItems);
	}

	public Collection<Pair<MediaItem,MediaItem>> getModifiedItems() {
		return modifiedItems == null ? Collections.<Pair<MediaItem,MediaItem>>emptyList() : Collections.unmodifiableCollection(modifiedItems);
	}

	public Collection<Pair<FolderIndexEntry,FolderIndexEntry>> getModifiedFolders() {
		return modifiedFolders == null ? Collections.<Pair<FolderIndexEntry,FolderIndexEntry>>emptyList() : Collections.unmodifiableCollection(modifiedFolders);
	}

	public Collection<FolderIndexEntry> getAddedFolders() {
		return addedFolders == null ? Collections.<FolderIndexEntry>emptyList() : Collections.unmodifiableCollection(addedFolders);
	}

	public Collection<FsPath> getRemovedFolders() {
		return removedFolders == null ? Collections.<FsPath>emptyList() : Collections.unmodifiableCollection(removedFolders);
	}

	public IndexEventType getType() {
		return type;
	}

	public IndexRequest getTrigger() {
		return trigger;
	}

	/**
	 * Prints the provider's name and the id of the trigger's root request; collections not set for
	 * this type print as null.
	 */
	public String toString() {
		return "VolumeProviderIndexEvent [type=" + this.type + ", provider=" + getProvider().getName()
				+ ", trigger=" + (trigger != null ? trigger.getRootRequest().getId() : "N/A") + ", addedItems=" + addedItems + ", removedItems="
				+ removedItems + ", modifiedItems=" + modifiedItems + ", addedFolders=" + addedFolders
				+ ", removedFolders=" + removedFolders + ", modifiedFolders=" + modifiedFolders + "]";
	}
}
