/*
 * Describes one unit of work for an indexing queue: request type, target path, indexing mode,
 * recursion and item flags, metadata kinds, priority, source and issue time. Static factories fix
 * the fields for each type. folderRequestFrom and itemRequestFrom copy a parent's settings and
 * link the new request to the topmost request, so every request in one tree shares that root's
 * NumericMediaFormat. FLUSH, CANCEL and TERMINATE requests carry no path and no folder state.
 */
package de.lanteno.media.components.mm;

import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;

import de.lanteno.content.Path2;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.VolumeService;
import de.lanteno.logging.ObjectLabels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class Format2 {
    public static enum RequestType {
        UPDATE_FOLDER,
        UPDATE_ITEM,
        FLUSH,
        CANCEL,
        TERMINATE, INCR_INDEX_UPDATE_FINISHED,
    }

    private final String id;
    private final RequestType type;
    private final Path2 folder;
    private final boolean recursive;
    private final boolean includeItems;
    private final Set<VolumeService.MetadataKind> fieldSets;
    private int priority;
    private final Object source;
    private final long timeIssued;
    /**
     * Progress tracker shared by a root folder request and every request derived from it; null for
     * all other requests.
     */
    private final NumericMediaFormat folderState;

    /**
     * Always the topmost request of a derived chain, never an intermediate one; null on the root
     * itself.
     */
    private final Format2 rootRequest;
    private long finishedAt;
    private IndexingMode aggressiveness;

    static Format2 flushRequest() {
        // Flush and terminate use Integer.MAX_VALUE, the largest int, as priority, while cancel
        // uses 10000.
        return new Format2(null, Format2.RequestType.FLUSH, null, null, false, false, Integer.MAX_VALUE, null, System.currentTimeMillis());
    }

    static Format2 cancelRequest(Object source) {
        return new Format2(null, Format2.RequestType.CANCEL, null, null, false, false, 10000, source, System.currentTimeMillis());
    }

    static Format2 terminateRequest() {
        return new Format2(null, RequestType.TERMINATE, null, null, false, false, Integer.MAX_VALUE, null, System.currentTimeMillis());
    }

    static Format2 itemRequest(Path2 item, IndexingMode aggressiveness, int priority, Object source, VolumeService.MetadataKind... kinds) {
        return new Format2(null, Format2.RequestType.UPDATE_ITEM, item, aggressiveness, false, false, priority, source, System.currentTimeMillis(), kinds);
    }

    static Format2 itemRequestFrom(Format2 original, Path2 item) {
        // Copies mode, flags, priority, source, issue time and metadata kinds from the original,
        // so a derived item keeps the root's timeIssued rather than the current time.
        return new Format2(original, Format2.RequestType.UPDATE_ITEM, item, original.aggressiveness, original.recursive, original.includeItems, original.priority, original.source, original.timeIssued, new ArrayList<VolumeService.MetadataKind>(original.fieldSets).toArray(new VolumeService.MetadataKind[0]));
    }

    static Format2 folderRequest(Path2 folder, IndexingMode aggressiveness, boolean recursive, boolean includeItems, int priority, Object source, long timeIssued, VolumeService.MetadataKind... kinds) {
        return new Format2(null, Format2.RequestType.UPDATE_FOLDER, folder, aggressiveness, recursive, includeItems, priority, source, System.currentTimeMillis(), kinds);
    }

    static Format2 folderRequestFrom(Format2 parent, Path2 folder) {
        // Copies settings the same way as itemRequestFrom. Because the constructor resolves
        // parent.getRoot(), a grandchild built from a child still points at the original root and
        // its folder state.
        return new Format2(parent, Format2.RequestType.UPDATE_FOLDER, folder, parent.aggressiveness, parent.recursive, parent.includeItems, parent.priority, parent.source, parent.timeIssued, new ArrayList<VolumeService.MetadataKind>(parent.fieldSets).toArray(new VolumeService.MetadataKind[0]));
    }

    static Format2 incrIndexFinishedRequest(@Nonnull Path2 folder, @Nonnull IndexingMode aggressiveness, boolean recursive, boolean includeItems, int priority, Object source, long timeIssued, VolumeService.MetadataKind... kinds) {
        // Keeps the caller's timeIssued. Its folder state stays null, because only UPDATE_FOLDER
        // requests without a root create one.
        return new Format2(null, Format2.RequestType.INCR_INDEX_UPDATE_FINISHED, folder, aggressiveness, recursive, includeItems, priority, source, timeIssued, kinds);
    }

    private Format2(Format2 root, RequestType type,
                    Path2 folder,
                    IndexingMode aggressiveness, boolean recursive, boolean includeItems, int priority, Object source, long timeIssued, VolumeService.MetadataKind... kinds) {
        super();
        // A new NumericMediaFormat rooted at folder is created only for a root UPDATE_FOLDER
        // request. Derived requests reuse their root's tracker, so all folder and item completions
        // of one run land in one tree.
        this.folderState = root != null ? root.folderState : (type == RequestType.UPDATE_FOLDER ? new NumericMediaFormat(folder) : null);
        this.rootRequest = root != null ? root.getRoot() : null;
        // Random UUID, so two requests with identical settings still get distinct ids.
        this.id = UUID.randomUUID().toString();
        this.type = type;
        this.folder = folder;
        this.aggressiveness = aggressiveness;
        this.recursive = recursive;
        this.includeItems = includeItems;
        this.priority = priority;
        this.source = source;
        this.timeIssued = timeIssued;
        // Duplicate kinds collapse and insertion order is not kept; an empty varargs gives an
        // empty set.
        this.fieldSets = Sets.newHashSet(kinds);
    }

    public String getId() {
        return id;
    }

    public RequestType getType() {
        return type;
    }

    public Path2 getFolder() {
        return folder;
    }

    public IndexingMode getAggressiveness() {
        return aggressiveness;
    }

    NumericMediaFormat getFolderState() {
        return folderState;
    }

    void setFinishedAt(long finishedAt) {
        this.finishedAt = finishedAt;
    }

    public long getFinishedAt() {
        return finishedAt;
    }

    public Format2 getRoot(){
        return rootRequest != null ? rootRequest : this;
    }

    public boolean isRoot() {
        return rootRequest == null;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public boolean isIncludeItems() {
        return includeItems;
    }

    /**
     * Read-only view; the set itself is never changed after construction.
     */
    public Set<VolumeService.MetadataKind> getFieldSets() {
        return Collections.unmodifiableSet(fieldSets);
    }

    public int getPriority() {
        return priority;
    }

    public long getTimeIssued() {
        return timeIssued;
    }

    @Override
    public String toString() {
        return "IndexRequest [type= " + type + ", path=" + ObjectLabels.label((Object) folder) + ", recursive=" + recursive + ", includeItems=" + includeItems + ", fieldSets=" + fieldSets + ", priority=" + priority + ", aggressiveness=" + aggressiveness + ", source=" + source + ", timeIssued=" + timeIssued + "]";
    }

    public Object getSource() {
        return source;
    }

    public String describeFolderState(){
        // Throws NullPointerException for requests whose folder state is null: control requests,
        // incremental-finish requests, and item requests not derived from a root folder request.
        return folderState.describe();
    }

}
