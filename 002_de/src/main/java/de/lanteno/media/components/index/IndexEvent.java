/*
 * Notification about one change to a provider's index. Events are built only through the static
 * factories, and each factory sets the type and fills at most one payload collection. The
 * collections are copied into new lists on creation and exposed as unmodifiable views. Any
 * collection the event type does not use comes back as an empty list, so listeners can call every
 * getter without null checks. The triggering IndexRequest is stored as given. It may be null
 * except for the update-processed events, whose factories require it.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.base.Pair;
import de.lanteno.fs.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class IndexEvent extends ProviderHolder {
  private final IndexEventType type;
  private final IndexRequest trigger;
  private Collection<IndexedItem> addedItems;
  private Collection<IndexedItem> removedItems;
  private Collection<Pair<IndexedItem,IndexedItem>> modifiedItems;
  private Collection<Pair<FolderEntry,FolderEntry>> modifiedFolders;
  private Collection<FolderEntry> addedFolders;
  private Collection<Resource> removedFolders;


  /**
   * Private, so only the factories below can pair a type with its payload.
   */
  private IndexEvent(FileSystemProvider pProvider, IndexEventType pType, IndexRequest pTrigger) {
    super(pProvider);
    type = pType;
    trigger = pTrigger;
  }

  static IndexEvent itemsAdded(FileSystemProvider pProvider, IndexRequest pTrigger, Collection<IndexedItem> addedItems) {
    Preconditions.checkNotNull(addedItems);
    IndexEvent event = new IndexEvent(pProvider, IndexEventType.ITEMS_ADDED, pTrigger);
    // Copies the caller's collection, so later changes to that collection do not alter the event.
    event.addedItems = new ArrayList<>(addedItems);
    return event;
  }

  static IndexEvent itemsRemoved(FileSystemProvider pProvider, IndexRequest pTrigger, Collection<IndexedItem> removedItems) {
    Preconditions.checkNotNull(removedItems);
    IndexEvent event = new IndexEvent(pProvider, IndexEventType.ITEMS_REMOVED, pTrigger);
    event.removedItems = new ArrayList<>(removedItems);
    return event;
  }

  static IndexEvent itemsModified(FileSystemProvider pProvider, IndexRequest pTrigger, Collection<Pair<IndexedItem,IndexedItem>> modifiedItems) {
    Preconditions.checkNotNull(modifiedItems);
    IndexEvent event = new IndexEvent(pProvider, IndexEventType.ITEMS_MODIFIED, pTrigger);
    event.modifiedItems = new ArrayList<>(modifiedItems);
    return event;
  }

  static IndexEvent foldersModified(FileSystemProvider pProvider, IndexRequest pTrigger, Collection<Pair<FolderEntry,FolderEntry>> modifiedFolders) {
    Preconditions.checkNotNull(modifiedFolders);
    IndexEvent event = new IndexEvent(pProvider, IndexEventType.FOLDERS_MODIFIED, pTrigger);
    event.modifiedFolders = new ArrayList<>(modifiedFolders);
    return event;
  }

  static IndexEvent foldersAdded(FileSystemProvider pProvider, IndexRequest pTrigger, Collection<FolderEntry> addedFolders) {
    Preconditions.checkNotNull(addedFolders);
    IndexEvent event = new IndexEvent(pProvider, IndexEventType.FOLDERS_ADDED, pTrigger);
    event.addedFolders = new ArrayList<>(addedFolders);
    return event;
  }

  /**
   * A null collection fails in the ArrayList copy with NullPointerException.
   */
  static IndexEvent foldersRemoved(FileSystemProvider pProvider, IndexRequest pTrigger, Collection<Resource> removedFolders) {
    IndexEvent event = new IndexEvent(pProvider, IndexEventType.FOLDERS_REMOVED, pTrigger);
    event.removedFolders = new ArrayList<>(removedFolders);
    return event;
  }

  static IndexEvent folderUpdateProcessed(FileSystemProvider pProvider, IndexRequest pTrigger) {
    Preconditions.checkNotNull(pTrigger);
    // Only UPDATE_FOLDER requests may produce this event. Other request types fail with
    // IllegalArgumentException.
    Preconditions.checkArgument(IndexAction.UPDATE_FOLDER == pTrigger.getType());
    return new IndexEvent(pProvider, IndexEventType.FOLDER_UPDATE_REQUEST_PROCESSED, pTrigger);
  }

  static IndexEvent itemUpdateProcessed(FileSystemProvider pProvider, IndexRequest pTrigger) {
    Preconditions.checkNotNull(pTrigger);
    // Same rule as folderUpdateProcessed, applied to UPDATE_ITEM requests.
    Preconditions.checkArgument(IndexAction.UPDATE_ITEM == pTrigger.getType());
    return new IndexEvent(pProvider, IndexEventType.ITEM_UPDATE_REQUEST_PROCESSED, pTrigger);
  }

  public Collection<IndexedItem> getAddedItems() {
    // Returns an empty list when this event carries no added items, otherwise a read-only view of
    // the copied list; the other getters follow the same pattern.
    return addedItems == null ? Collections.<IndexedItem>emptyList() : Collections.unmodifiableCollection(addedItems);
  }

  public Collection<IndexedItem> getRemovedItems() {
    return removedItems == null ? Collections.<IndexedItem>emptyList() : Collections.unmodifiableCollection(removedItems);
  }

  public Collection<Pair<IndexedItem,IndexedItem>> getModifiedItems() {
    return modifiedItems == null ? Collections.<Pair<IndexedItem,IndexedItem>>emptyList() : Collections.unmodifiableCollection(modifiedItems);
  }

  public Collection<Pair<FolderEntry,FolderEntry>> getModifiedFolders() {
    return modifiedFolders == null ? Collections.<Pair<FolderEntry,FolderEntry>>emptyList() : Collections.unmodifiableCollection(modifiedFolders);
  }

  public Collection<FolderEntry> getAddedFolders() {
    return addedFolders == null ? Collections.<FolderEntry>emptyList() : Collections.unmodifiableCollection(addedFolders);
  }

  public Collection<Resource> getRemovedFolders() {
    return removedFolders == null ? Collections.<Resource>emptyList() : Collections.unmodifiableCollection(removedFolders);
  }

  public IndexEventType getType() {
    return type;
  }

  /**
   * Null for events created without a request. The two update-processed factories reject a null
   * trigger.
   */
  public IndexRequest getTrigger() {
    return trigger;
  }

  @Override
  public String toString() {
    // Shows only the trigger's root id, or N/A when there is no trigger. Unset payload collections
    // print as null.
    return "VolumeProviderIndexEvent [type=" + type + ", provider=" + getProvider().getName() + ", trigger=" + (trigger != null ? trigger.getRoot().getId() : "N/A") + ", addedItems=" + addedItems + ", removedItems=" + removedItems + ", modifiedItems=" + modifiedItems + ", addedFolders=" + addedFolders + ", removedFolders=" + removedFolders + ", modifiedFolders=" + modifiedFolders + "]";
  }
}
