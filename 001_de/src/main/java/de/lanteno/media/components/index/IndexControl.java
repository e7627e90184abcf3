/*
 * Declares the indexing component's contract: registering, naming, finding and removing volume
 * providers; transferring items and folders to targets with move options; mapping java.io.File and
 * URI values to indexed nodes; adding and removing nodes, listeners and metadata; and reading
 * settings, limits and search results. It also defines shared setting key names and a log marker
 * used by the indexing worker.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Predicate;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import de.lanteno.base.Pair;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.CopyBuilder;
import de.lanteno.content.MediaType;
import de.lanteno.content.MoveOption;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Volume;

public interface IndexControl {

	String MAX_ITEMS_PER_RUN_KEY = "maxItemsPerIndexingRun";
	String MAX_FOLDERS_PER_RUN_KEY = "maxFoldersPerIndexingRun";
	String HOME_REMOVED_BY_USER_KEY = "homeRemovedByUser";
	String INDEX_NON_MEDIA_FILE_TYPES_KEY = "indexNonMediaFileTypes";
	String INDEX_IGNORE_PATTERNS_KEY = "indexIgnorePatterns";
	/**
	 * IndexQueueWorker attaches this marker to its debug lines about finished folders and
	 * processed update requests, so those lines can be filtered on their own.
	 */
	Marker INDEX_CONTROL_FLOW_MARKER = MarkerFactory.getMarker("index-control-flow");

    void setEnabled(boolean enabled);

    void setTimestampToleranceMs(long value);

    boolean isIndexNonMediaFileTypes();
    
    Set<String> getIgnorePatterns();

	VolumeProvider addVolume(Volume volume, VolumeKind kind);
	
	void addItems(RegularFile source, RegularFile target, MoveOption... options);
	
	CopyBuilder resolveItem(RegularFile parent, RegularFile source);

	void attachFile(File file, RegularFile target);

	void addFolders(Folder source, Folder target, MoveOption... options);

	List<RegularFile> findItemsByFile(File file);

	List<RegularFile> getChildItems(RegularFile file);
	
	List<Folder> findFoldersByFile(File file) throws IOException;
	
	List<Folder> getChildFolders(Folder folder);

	ReadWriteLock getLock(RegularFile folder);

	List<? extends FsNode> findMetadataByFile(File file);
	
	List<? extends FsNode> getMetadata(RegularFile item);
	
	VolumeProvider addNamedVolume(Volume volume, String name, VolumeKind kind);

	boolean removeVolume(VolumeProvider volume);
	
	VolumeProvider getVolumeByName(String name);

	List<VolumeProvider> getVolumes();

	/**
	 * Because VolumeKind implements Predicate of VolumeProvider, a kind constant can be passed
	 * here to select the providers of that group.
	 */
	List<VolumeProvider> findVolumes(Predicate<? super VolumeProvider> predicate);

	List<VolumeProvider> findVolumesByMountPoint(MountPoint mount);

	VolumeProvider getVolume(Volume volume);

	List<Pair<String, String>> getSettings();

	void rescan();

	FsNode getMetadataByUri(URI uri);

	RegularFile getItemForFile(File file);

	Folder getFolderForFile(File file);

	void flush();

	void addMetadata(Iterable<? extends FsNode> nodes);
	
	void removeMetadata(Iterable<? extends FsNode> nodes);

	void addItemListeners(Iterable<MountPath> items);
	
	void removeItemListeners(Iterable<MountPath> items);

	void addFolderListeners(Iterable<MountPath> paths);
	
	void removeFolderListeners(Iterable<MountPath> paths);

	void removeFolders(Iterable<Folder> folders);

	void removeItems(Iterable<RegularFile> resources);

	void reindexItems(Iterable<RegularFile> resources);

	/**
	 * IndexQueueWorker cancels the rest of a folder tree's queued requests once the tree's item
	 * count reaches this value for the owning provider.
	 */
	int getMaxItems(VolumeProvider owner);

	/**
	 * Folder-count counterpart of getMaxItems, checked by IndexQueueWorker after each folder
	 * update request.
	 */
	int getMaxFolders(VolumeProvider owner);

	IndexEntry findProvider(String ownerId, FsPath path);
	
	/**
	 * QueryBuilder joins its criteria with AND and matches everything when no criterion was added.
	 */
	SearchResults search(QueryBuilder query);

	Set<MediaType> getProviders();

	void removeItem(RegularFile item);

}
