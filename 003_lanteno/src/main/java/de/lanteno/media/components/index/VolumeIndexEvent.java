/*
 * Describes one batch of index changes for a volume provider, together with the index request that
 * produced it. Package-level static factories each fix the event type and fill at most one payload
 * collection. Each factory copies the caller's collection, so later edits by the caller don't leak
 * into the event. Public getters never return null: an unfilled payload reads as an empty list,
 * and a filled one as a read-only view. Consumers switch on getType to find which getter holds
 * data; the two update-processed types carry only the request and no payload.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.base.Pair;
import de.lanteno.content.Path2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class VolumeIndexEvent extends ProviderHolder {

    private final IndexEventType type;
    
    /**
     * Only the two update-processed factories reject a null request; the others pass it through,
     * so this may be null, and toString then prints N/A.
     */
    private final IndexRequest provider2;
    
    /**
     * Payload fields stay null unless their factory sets them; the getters turn null into an empty
     * list.
     */
    private Collection<MediaItem> addedItems;
        
    private Collection<MediaItem> removedItems;
    
    private Collection<Pair<MediaItem, MediaItem>> modifiedItems;
    
    private Collection<Pair<FolderIndexingInfo, FolderIndexingInfo>> modifiedFolders;
    
    private Collection<FolderIndexingInfo> addedFolders;
    
    private Collection<Path2> removedFolders;
    
    public enum IndexEventType {
        FOLDERS_INDEX_CLEARED,
        FOLDERS_REMOVED,
        FOLDERS_ADDED,
        FOLDERS_MODIFIED,
        ITEMS_ADDED,
        ITEMS_REMOVED,
        ITEMS_MODIFIED,
        FOLDER_UPDATE_REQUEST_PROCESSED,
        ITEM_UPDATE_REQUEST_PROCESSED
    }

    /**
     * Private, so events only come from the factories below, which pair each type with its
     * matching payload.
     */
    private VolumeIndexEvent(VolumeProvider provider, IndexEventType type, IndexRequest request) {
        super(provider);
        this.type = type;
        this.provider2 = request;
    }

    static VolumeIndexEvent createItemsAdded(VolumeProvider provider, IndexRequest request, Collection<MediaItem> items) {
        // A null collection fails here with NullPointerException before any event is built.
        Preconditions.checkNotNull(items);
        
        VolumeIndexEvent event = new VolumeIndexEvent(provider, IndexEventType.ITEMS_ADDED, request);
        
        // Copied into a new list so the caller can reuse or change its own collection afterwards.
        event.addedItems = new ArrayList<>(items);
                
        return event;
    }

    static VolumeIndexEvent createItemsRemoved(VolumeProvider provider, IndexRequest request, Collection<MediaItem> items) {
        Preconditions.checkNotNull(items);
        
        VolumeIndexEvent event = new VolumeIndexEvent(provider, IndexEventType.ITEMS_REMOVED, request);
        
        event.removedItems = new ArrayList<>(items);
                
        return event;
    }

    static VolumeIndexEvent createItemsModified(VolumeProvider provider, IndexRequest request, Collection<Pair<MediaItem, MediaItem>> items) {
        Preconditions.checkNotNull(items);
        
        VolumeIndexEvent event = new VolumeIndexEvent(provider, IndexEventType.ITEMS_MODIFIED, request);

        event.modifiedItems = new ArrayList<>(items);

        return event;
    }

    static VolumeIndexEvent createFoldersIndexCleared(VolumeProvider provider, IndexRequest request, Collection<Path2> paths) {
        Preconditions.checkNotNull(paths);
        
        VolumeIndexEvent event = new VolumeIndexEvent(provider, IndexEventType.FOLDERS_INDEX_CLEARED, request);

        // Unlike the list copies elsewhere, Set.copyOf drops duplicate paths, throws on null
        // elements and keeps no fixed order; two equal paths in the input yield one entry.
        event.removedFolders = Set.copyOf(paths);

        return event;
    }

    static VolumeIndexEvent createFoldersModified(VolumeProvider provider, IndexRequest request, Collection<Pair<FolderIndexingInfo, FolderIndexingInfo>> folders) {
        Preconditions.checkNotNull(folders);
        
        VolumeIndexEvent event = new VolumeIndexEvent(provider, IndexEventType.FOLDERS_MODIFIED, request);

        event.modifiedFolders = new ArrayList<>(folders);

        return event;
    }
    
    static VolumeIndexEvent createFoldersAdded(VolumeProvider provider, IndexRequest request, Collection<FolderIndexingInfo> folders) {
        Preconditions.checkNotNull(folders);
        
        VolumeIndexEvent event = new VolumeIndexEvent(provider, IndexEventType.FOLDERS_ADDED, request);

        event.addedFolders = new ArrayList<>(folders);

        return event;
    }

    /**
     * Shares removedFolders with FOLDERS_INDEX_CLEARED, so readers tell the two apart only by
     * getType; this copy keeps duplicates and order.
     */
    static VolumeIndexEvent createFoldersRemoved(VolumeProvider provider, IndexRequest request, Collection<Path2> paths) {
        VolumeIndexEvent event = new VolumeIndexEvent(provider, IndexEventType.FOLDERS_REMOVED, request);
        
        event.removedFolders = new ArrayList<>(paths);
        
        return event;
    }
    
    static VolumeIndexEvent createFolderUpdateProcessed(VolumeProvider provider, IndexRequest request) {
        Preconditions.checkNotNull(request);
        // Throws IllegalArgumentException if the request has any other type, for example
        // UPDATE_ITEM passed here.
        Preconditions.checkArgument(RequestType.UPDATE_FOLDER == request.getType());
        
        return new VolumeIndexEvent(provider, IndexEventType.FOLDER_UPDATE_REQUEST_PROCESSED, request);
    }
    
    static VolumeIndexEvent createItemUpdateProcessed(VolumeProvider provider, IndexRequest request) {
        Preconditions.checkNotNull(request);
        Preconditions.checkArgument(RequestType.UPDATE_ITEM == request.getType());
        
        return new VolumeIndexEvent(provider, IndexEventType.ITEM_UPDATE_REQUEST_PROCESSED, request);
    }
    
    public Collection<MediaItem> getAddedItems() {
        // For example, on an ITEMS_REMOVED event this returns an empty list, since only
        // removedItems was filled.
        return (addedItems == null) ? Collections.<MediaItem> emptyList() : Collections.unmodifiableCollection(addedItems);
    }

    public Collection<MediaItem> getRemovedItems() {
        return (removedItems == null) ? Collections.<MediaItem> emptyList() : Collections.unmodifiableCollection(removedItems);
    }
    
    public Collection<Pair<MediaItem, MediaItem>> getModifiedItems() {
        return (modifiedItems == null) ? Collections.<Pair<MediaItem, MediaItem>> emptyList() : Collections.unmodifiableCollection(modifiedItems);
    }
        
    public Collection<Pair<FolderIndexingInfo, FolderIndexingInfo>> getModifiedFolders() {
        return (modifiedFolders == null) ? Collections.<Pair<FolderIndexingInfo, FolderIndexingInfo>> emptyList() : Collections.unmodifiableCollection(modifiedFolders);
    }
    
    public Collection<FolderIndexingInfo> getAddedFolders() {
        return (addedFolders == null) ? Collections.<FolderIndexingInfo> emptyList() : Collections.unmodifiableCollection(addedFolders);
    }

    public Collection<Path2> getRemovedFolders() {
        return (removedFolders == null) ? Collections.<Path2> emptyList() : Collections.unmodifiableCollection(removedFolders);
    }

    public IndexEventType getType() {
        return type;
    }

    /**
     * Returns the triggering request as stored, possibly null.
     */
    public IndexRequest getProvider2() {
        return provider2;
    }

    @Override
    public String toString() {
        // Prints the root request's id rather than the request itself; unfilled payloads appear as
        // null.
        return "VolumeProviderIndexEvent [type=" + type + ", provider=" + getProvider().getName() + ", trigger=" + ((provider2 != null) ? provider2.getRootRequest().getId() : "N/A") + ", addedItems="
                + addedItems + ", removedItems=" + removedItems + ", modifiedItems=" + modifiedItems + ", addedFolders=" + addedFolders + ", removedFolders=" + removedFolders
                + ", modifiedFolders=" + modifiedFolders + "]";
    }
}
