/*
 * Describes one unit of work for the indexer: its kind, target path, field sets, priority, source
 * and issue time. The constructor is private, so requests come only from the static factories. The
 * ...From variants derive a request for a sub-path that copies the owner's settings and points
 * back to the owner's root. An UPDATE_FOLDER root creates an IndexedFolderTree, and every request
 * derived from it shares that tree, so progress for the whole run is tracked in one place.
 */
package de.lanteno.media.components.index;

import com.google.common.collect.Sets;
import de.lanteno.content.FsPath;
import de.lanteno.logging.LogFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class IndexRequest {

    /**
     * Random per instance, so two requests with identical settings still have distinct ids.
     */
    private final String uuid = UUID.randomUUID().toString();

    private final RequestType type;

    private final FsPath path;

    private final boolean recursive;
    private final boolean includeItems;
    private final Set<MetadataType> fieldSets;
    private int priority;
    private final Object source;
    private final long timeIssued;
    private final IndexedFolderTree folderTree;
    private final IndexRequest parentRequest;
    /**
     * Stays 0 until setCompletedTime is called.
     */
    private long completedTime;
    private IndexingMode aggressiveness;

    static IndexRequest flushRequest() {
        // Flush and terminate carry no path and get priority Integer.MAX_VALUE; the empty varargs
        // leave fieldSets empty rather than null.
        return new IndexRequest(null, RequestType.FLUSH, null, null, false, false, Integer.MAX_VALUE, null, System.currentTimeMillis());
    }

    static IndexRequest cancelRequest(Object source) {
        // Cancel keeps its source and uses a fixed priority of 10000.
        return new IndexRequest(null, RequestType.CANCEL, null, null, false, false, 10000, source, System.currentTimeMillis());
    }

    static IndexRequest terminateRequest() {
        return new IndexRequest(null, RequestType.TERMINATE, null, null, false, false, Integer.MAX_VALUE, null, System.currentTimeMillis());
    }

    static IndexRequest updateItemRequest(FsPath path, IndexingMode aggressiveness, int priority, Object source, MetadataType... fieldSets) {
        // Item requests are never recursive, never set includeItems, and as roots get no folder
        // tree.
        return new IndexRequest(null, RequestType.UPDATE_ITEM, path, aggressiveness, false, false, priority, source, System.currentTimeMillis(), fieldSets);
    }

    static IndexRequest updateItemRequestFrom(IndexRequest anotherRequest, FsPath path) {
        // Copies the owner's mode, flags, priority, source and original issue time, replacing only
        // the type and path; the field sets are passed back through the varargs parameter as an
        // array.
        return new IndexRequest(anotherRequest, RequestType.UPDATE_ITEM, path, anotherRequest.aggressiveness, anotherRequest.recursive, anotherRequest.includeItems, anotherRequest.priority,
                anotherRequest.source, anotherRequest.timeIssued,
                new ArrayList<MetadataType>(anotherRequest.fieldSets).toArray(new MetadataType[]{}));
    }

    static IndexRequest updateFolderRequest(FsPath path, IndexingMode aggressiveness, boolean recursive, boolean includeItems, int priority, Object source, long timeIssued,
                                            MetadataType... fieldSets) {
        return new IndexRequest(null, RequestType.UPDATE_FOLDER, path, aggressiveness, recursive, includeItems, priority, source, timeIssued, fieldSets);
    }

    static IndexRequest updateFolderRequestFrom(IndexRequest anotherRequest, FsPath path) {
        return new IndexRequest(anotherRequest, RequestType.UPDATE_FOLDER, path, anotherRequest.aggressiveness, anotherRequest.recursive, anotherRequest.includeItems, anotherRequest.priority,
                anotherRequest.source, anotherRequest.timeIssued,
                new ArrayList<MetadataType>(anotherRequest.fieldSets).toArray(new MetadataType[]{}));
    }

    private IndexRequest(IndexRequest requestOwner, RequestType type, FsPath path, IndexingMode aggressiveness, boolean recursive, boolean includeItems, int priority, Object source, long timeIssued,
                         MetadataType... fieldSets) {
        // A derived request reuses its owner's tree, so all sub-requests report into the tree of
        // the root request.
        if (requestOwner != null) {
            this.folderTree = requestOwner.folderTree;
        } else {
            switch (type) {
                case UPDATE_FOLDER:
                    this.folderTree = new IndexedFolderTree(path);
                    break;
                default:
                    this.folderTree = null;
                    break;
            }
        }
        // Storing the owner's root keeps chains one level deep: if B derives from root A and C
        // derives from B, C's parent is A.
        this.parentRequest = requestOwner != null ? requestOwner.getRootRequest() : null;
        this.type = type;
        this.path = path;
        this.aggressiveness = aggressiveness;
        this.recursive = recursive;
        this.includeItems = includeItems;
        this.priority = priority;
        this.source = source;
        this.timeIssued = timeIssued;
        // Builds a new set, so duplicate field sets collapse and later changes to the caller's
        // array have no effect here.
        this.fieldSets = Sets.newHashSet(fieldSets);
    }

    public String getId() {
        return this.uuid;
    }

    public RequestType getType() {
        return type;
    }

    public FsPath getPath() {
        return path;
    }

    public IndexingMode getAggressiveness() {
        return aggressiveness;
    }

    IndexedFolderTree getFolderTree() {
        return folderTree;
    }

    void setCompletedTime(long completedTime) {
        this.completedTime = completedTime;
    }

    public long getCompletedTime() {
        return completedTime;
    }

    public IndexRequest getRootRequest() {
        return this.parentRequest != null ? this.parentRequest : this;
    }

    public boolean isRoot() {
        return this.parentRequest == null;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public boolean isIncludeItems() {
        return includeItems;
    }

    /**
     * Read-only view; callers cannot change the request's field sets through it.
     */
    public Set<MetadataType> getFieldSets() {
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
        return "IndexRequest [type= " +  type + ", path=" + LogFormatter.describe((Object) path) + ", recursive=" + recursive + ", includeItems=" + includeItems +
                ", fieldSets=" + fieldSets + ", priority=" +  priority + ", aggressiveness=" + aggressiveness +
                ", source=" + source + ", timeIssued=" + timeIssued + "]";
    }

    public Object getSource() {
        return this.source;
    }

    /**
     * Requires a folder tree, which exists for UPDATE_FOLDER roots and for requests derived from
     * such a request.
     */
    public String getFolderSummary() {
        return folderTree.getSummary();
    }
}
