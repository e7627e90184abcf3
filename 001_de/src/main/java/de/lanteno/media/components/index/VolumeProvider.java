package de.lanteno.media.components.index;

import com.google.common.base.Predicate;

import de.lanteno.base.Disposable;
import de.lanteno.base.Named2;
import de.lanteno.base.ThrowingTask;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Volume;
import de.lanteno.media.components.mediamanager.IndexPolicy;
import de.lanteno.media.components.mediamanager.StoragePolicy;

import java.util.List;

/**
 * Indexing and querying for one volume. The implementation starts its queue worker in run() and
 * stops it in dispose().
 */
public interface VolumeProvider extends Named2, Disposable, ThrowingTask {

    /**
     * Default request priority. The implementation's queue serves higher values first.
     */
    public static final int DEFAULT_PRIORITY = 1000;

    public boolean isMounted();

    public boolean isAvailable();

    public void clearIndex();

    public void clearFolderIndex(FsPath path);

    public SearchResults query(QueryBuilder b);

    public Predicate<FsNode> getFilter();

    public List<FolderIndexEntry> getIndexEntries(FsPath path);

    public FolderIndexEntry getRootEntry();

    public boolean isFolderIndexed(FsPath path);

    public String getId();

    public VolumeKind getGroup();

    public Volume getVolume();

    public boolean isHomeFolder();

    /**
     * Checks whether the root mount point of this volume is temporary, not persistent and located at the root of this
     * volume.
     * 
     * @return True if this volume is the unmounted system volume.
     */
    public boolean isUnmountedSystemVolume();

    /**
     * Checks whether the root mount point of this volume is persistent and located at the root of this volume.
     * 
     * @return True if this volume is the mounted system volume.
     */
    public boolean isMountedSystemVolume();

    /**
     * Checks whether the root mount point of this volume is a network mount point located at the root of this volume.
     * 
     * @return True if this volume is the default system volume.
     */
    public boolean isDefaultSystemVolume();

    /**
     * Checks whether the root mount point of this volume is located at the root of this volume.
     * 
     * @return <code>true</code> if this location is a system volume
     */
    public boolean isOwnedBySystem();

    /**
     * Retrieves the root mount point of this volume.
     * 
     * @return Root mount point, or <code>null</code> if it cannot be determined
     * @throws IllegalStateException if retrieving the mount point fails
     */
    public MountPoint getSystemRoot();

    /**
     * The implementation returns null when the folder or any ancestor below ROOT is rejected by
     * getFilter().
     */
    public IndexRequest indexFolder(FsPath path, IndexingMode aggressiveness, boolean recursive, boolean includeItems,
            int priority, Object source, MetadataType... fieldSets);

    /**
     * The implementation returns null when the item's content type is unknown or has no indexing
     * provider.
     */
    public IndexRequest indexItem(FsPath path, IndexingMode aggressiveness, int priority, Object source,
            MetadataType... fieldSets);

    /**
     * Cancellation is queued as a request of its own. Nothing is removed from the queue directly
     * here.
     */
    public void cancel(Object source);

    public int getQueueSize();

    public boolean isIndexing();

    public String getDebugInfo();

    /**
     * Next request in queue order, without removing it, or null when the queue is empty.
     */
    public IndexRequest peekRequest();

    /**
     * The queued requests in queue order, as a copy.
     */
    public List<IndexRequest> getQueuedRequests();

    /*
     * Per-volume settings (volume settings dialog): the current value, the value inherited from a
     * folder above the volume with that folder, and the effective value of each setting.
     */
    public StoragePolicy getStoragePolicy();

    public StoragePolicy getOverrideStoragePolicy();

    public StoragePolicy getEffectiveStoragePolicy();

    public Folder getLocalRoot();

    public IndexPolicy getIndexPolicy();

    public IndexPolicy getOverrideIndexPolicy();

    public IndexPolicy getEffectiveIndexPolicy();

    public Folder getIndexRoot();

    public boolean hasFilesystemEvents();

    public Boolean getFilesystemEventsOverride();

    public boolean getEffectiveFilesystemEvents();

    public Folder getFilesystemEventsRoot();

    /** Whether the settings file of this volume can be written. */
    public boolean isSettingsWritable();

    public RegularFile getSettingsFile();

    /** Null leaves a setting to the inherited value or the default. */
    public void setPolicies(StoragePolicy storagePolicy, IndexPolicy indexPolicy, Boolean hasFilesystemEvents);

    /** Reads the settings again from the volume and the folders above it, and stores them. */
    public void reindex();
}
