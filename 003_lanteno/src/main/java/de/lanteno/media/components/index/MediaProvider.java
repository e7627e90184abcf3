/*
 * Declares the contract of a media source that can be queried, browsed by folder and indexed
 * through a queue of IndexRequests. It also reports availability, connection and indexing state,
 * and lets callers set the store type and reindex mode. Each of those two settings has a declared
 * non-null default, and a nullable override or fallback. Implementations are also Disposable,
 * ThrowingAction and Named2.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Predicate;

import de.lanteno.base.Disposable;
import de.lanteno.base.Named2;
import de.lanteno.base.ThrowingAction;
import de.lanteno.content.Entry;
import de.lanteno.content.FileObject;
import de.lanteno.content.Folder;
import de.lanteno.content.Path2;
import de.lanteno.content.Volume;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.List;

public interface MediaProvider extends Disposable, ThrowingAction, Named2
{
	/**
	 * Like every interface field, this is implicitly public, static and final.
	 */
	int DEFAULT_BATCH_SIZE = 1000;

	/**
	 * getReindexMode and getDefaultReindexMode are declared non-null, while getReindexModeOverride
	 * may return null.
	 */
	static enum ReindexMode
	{
		REINDEX_ON_RESOURCE_EVENTS, MANUAL 
	}
	
	/**
	 * getStoreType and getDefaultStoreType are declared non-null, while getFallbackStoreType may
	 * return null.
	 */
	static enum StoreType
	{
		LOCAL_CACHE, LP_STORE
	}
	
	boolean isAvailable();
	boolean isWritable();
	
	void refresh();
	
	void setCurrentPath(Path2 path);

	SearchResults query(QueryBuilder query);
	
	Predicate<FileObject> getFilter();
	List<FolderIndexingInfo> listChildren(Path2 parent);
	
	/**
	 * Returns the root folder of the index.
	 * @return
	 */
	FolderIndexingInfo getRootFolder();
	
	FolderIndexingInfo getFolder(Path2 parent);
	
	boolean exists(Path2 path);

	String getDisplayName();
	
	VolumeService.VolumeLocation getGroup();
	
	/**
	 * The provider type is declared nullable, so callers must handle a provider without one.
	 */
	@Nullable ProviderType getProviderType();

	Volume getFileSystem();

	boolean isCaseSensitive();

	boolean isReadOnly();

	boolean isIndexed();

	boolean isRemovable();

	boolean isConnected();

	MountPoint getSettings();
	
	@Nonnull StoreType getStoreType();
	
	@Nullable StoreType getFallbackStoreType();
	
	@Nullable Folder getCurrentFolder();

	@Nonnull StoreType getDefaultStoreType();

	void setStoreType(StoreType mode);

	@Nonnull ReindexMode getReindexMode();
	@Nullable ReindexMode getReindexModeOverride();

	@Nullable Folder getParentFolder();
	
	@Nonnull ReindexMode getDefaultReindexMode();
	
	void setReindexMode(ReindexMode mode);

	boolean isBusy();

	public @Nullable Boolean getAutoReindex();

	@Nullable Folder getSelectedFolder();

	public boolean isSyncing();
	
	public boolean isPaused();
	
	@Nonnull Entry getLocation();
	
	/**
	 * Takes store type, reindex mode and auto-refresh together, and each argument may be null.
	 * setStoreType and setReindexMode set the first two singly.
	 */
	void configure(@Nullable StoreType storeMode, @Nullable ReindexMode reindexMode, @Nullable Boolean autoRefresh);

	void reset();
	
	/**
	 * The metadata kinds are varargs and may be empty. enqueueAsync returns no task, while these
	 * two return the queued IndexRequest.
	 */
	IndexRequest enqueue(Path2 path, IndexingMode mode, boolean urgent, boolean onceOnly, int priority, Object payload, VolumeService.MetadataKind... kinds);
	IndexRequest enqueueWithPriority(Path2 path, IndexingMode mode, int priority, Object payload, VolumeService.MetadataKind... kinds);

	/**
	 * The payload is an untyped Object, as in enqueue and enqueueAsync.
	 */
	void notifyChange(Object payload);
	
	IndexRequest getCurrentTask();
	
	void flush();
	
	List<IndexRequest> getTasks();
	
	int getTaskCount();
	
	boolean isIndexing();

	boolean isIdle();
	
	String getStatus();

	void enqueueAsync(Path2 path, IndexingMode mode, boolean urgent, boolean onceOnly, Object payload, VolumeService.MetadataKind... kinds);
	
	/**
	 * The metadata kinds are varargs and may be empty. The boolean result reports whether the
	 * removal happened.
	 */
	boolean tryRemove(Path2 path, boolean isInternal, boolean canExtend, VolumeService.MetadataKind... kinds);

	/**
	 * Every argument except the int duration is declared non-null.
	 */
	void recordEvent(@Nonnull Path2 path, @Nonnull IndexingParameters params, @Nonnull Date startTime, int durationMilis);
}
