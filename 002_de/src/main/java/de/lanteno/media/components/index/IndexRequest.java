/*
 * Describes one unit of work for an indexing queue: either a control signal (flush, cancel,
 * terminate) or an item or folder update, built only through the static factories. A top-level
 * folder update owns a new FolderIndexTracker. Requests derived from it with updateItemFrom or
 * updateFolderFrom share that tracker, inherit the parent's options, source, priority and issue
 * time, and point back at the top-level request through getRoot. Only the start time is set after
 * construction, by the processing side.
 */
package de.lanteno.media.components.index;

import com.google.common.collect.Sets;

import de.lanteno.storage.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class IndexRequest {

	/**
	 * Each instance gets a fresh random id, so every derived child has its own id even though it
	 * shares the tracker and root with its parent.
	 */
	private final String id = UUID.randomUUID().toString();
	private final IndexAction type;
	private final Resource path;
	private final boolean recursive;
	private final boolean includeItems;
	private final Set<MetadataType> fieldSets;
	private int priority;
	private final Object source;
	private final long timeIssued;
	private final FolderIndexTracker folderNode; 
	private final IndexRequest root;
	private long startTime;
	
	private IndexingMode aggressiveness;
	
	static IndexRequest flush() {
		// Flush and terminate use Integer.MAX_VALUE as priority and cancel uses 10000. None of
		// them carries a path or field sets, so their field set is empty.
		return new IndexRequest(null, IndexAction.FLUSH, null, null, false, false, Integer.MAX_VALUE, null, System.currentTimeMillis());
	}
	
	static IndexRequest cancel(Object source) {
		return new IndexRequest(null, IndexAction.CANCEL, null, null, false, false, 10000, source, System.currentTimeMillis());
	}
	
	static IndexRequest terminate() {
		return new IndexRequest(null, IndexAction.TERMINATE, null, null, false, false, Integer.MAX_VALUE, null, System.currentTimeMillis());
	}
	
	static IndexRequest updateItem(Resource path, IndexingMode aggressiveness, int priority, Object source, MetadataType ... types) {
		return new IndexRequest(null, IndexAction.UPDATE_ITEM, path, aggressiveness, false, false, priority, source, System.currentTimeMillis(), types);
	}
	
	static IndexRequest updateItemFrom(IndexRequest parent, Resource path) {
		// The parent's field sets are copied into a new array, so the child builds its own set
		// instead of sharing the parent's.
		return new IndexRequest(parent, IndexAction.UPDATE_ITEM, path, parent.aggressiveness, parent.recursive, parent.includeItems, parent.priority, parent.source, parent.timeIssued, new ArrayList<MetadataType> (parent.fieldSets).toArray(new MetadataType[0]));
	}
	
	static IndexRequest updateFolder(Resource path, IndexingMode aggressiveness, boolean recursive, boolean includeItems, int priority, Object source, long timeIssued, MetadataType ... fieldSets) {
		return new IndexRequest(null, IndexAction.UPDATE_FOLDER, path, aggressiveness, recursive, includeItems, priority, source, System.currentTimeMillis(), fieldSets);
	}
	
	static IndexRequest updateFolderFrom(IndexRequest parent, Resource path) {
		return new IndexRequest(parent, IndexAction.UPDATE_FOLDER, path, parent.aggressiveness, parent.recursive, parent.includeItems, parent.priority, parent.source, parent.timeIssued, new ArrayList<MetadataType> (parent.fieldSets).toArray(new MetadataType[0]));
	}
	
	private IndexRequest(IndexRequest parent, IndexAction type, Resource path, IndexingMode aggressiveness, boolean recursive, boolean includeItems, int priority, Object source, long timeIssued, MetadataType ... fieldSets) {
		// A derived request reuses its parent's tracker, and a top-level UPDATE_FOLDER creates one
		// for its path. Every other top-level request has none.
		this.folderNode = parent != null ? parent.folderNode : type == IndexAction.UPDATE_FOLDER ? new FolderIndexTracker (path) : null;
		// getRoot returns the request itself when it has no root, so children always point at the
		// top-level request. For example, folder A yields folder B with root A, and an item
		// derived from B also gets root A, not B.
		this.root = parent != null ? parent.getRoot() : null;
		this.type = type;
		this.path = path;
		this.recursive = recursive;
		this.includeItems = includeItems;
		this.aggressiveness = aggressiveness;
		this.priority = priority;
		this.source = source;
		this.timeIssued = timeIssued;
		// Duplicate types in the varargs collapse to one entry, and passing no types gives an
		// empty set.
		this.fieldSets = Sets.newHashSet(fieldSets);
	}
	
	public String getId() {
		return this.id;
	}

	public IndexAction getType() {
		return this.type;
	}

	public Resource getPath() {
		return this.path;
	}
	
	public IndexingMode getAggressiveness() {
		return aggressiveness;
	}

	FolderIndexTracker getFolderNode() {
		return this.folderNode;
	}
	
	/**
	 * Stays 0 until the processing side calls this.
	 */
	void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public IndexRequest getRoot() {
		return this.root != null ? this.root : this;
	}

	public boolean isRoot() {
		return this.root == null;
	}
	
	public boolean isRecursive() {
		return recursive;
	}

	public boolean isIncludeItems() {
		return includeItems;
	}
	
	
	public Set<MetadataType> getFieldSets() {
		// Returns a read-only view of the live set, not a copy.
		return Collections.unmodifiableSet(fieldSets);
	}

	public int getPriority() {
		return priority;
	}
	
	public long getTimeIssued() {
		return timeIssued;
	}
	
	public Object getSource() {
		return source;
	}
	
	
	@Override
	public String toString() {
		return "IndexRequest [type= " + type + ", path=" + path + ", recursive=" + recursive
				+ ", includeItems=" + includeItems + ", fieldSets=" + fieldSets
				+ ", priority=" + priority + ", aggressiveness=" + aggressiveness
				+ ", source=" + source + ", timeIssued=" + timeIssued + "]";
	}

}
