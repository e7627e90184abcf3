/*
 * Declares a media source backed by a Volume: it exposes a folder hierarchy addressed by FsPath,
 * reports online, syncing, busy and closed state, and accepts tasks for paths. Storage policy,
 * index policy and filesystem events each come as a base value, a nullable override and an
 * effective value, with a matching nullable root folder for each. setPolicies takes the three
 * overrides together, and each argument may be null.
 */
package de.lanteno.media.components.mediamanager;

import com.google.common.base.Predicate;

import de.lanteno.base.Component;
import de.lanteno.apple.fcpxml.Identifiable;
import de.lanteno.base.LifecycleService;
import de.lanteno.content.Folder;

import de.lanteno.content.FsNode;

import de.lanteno.content.FsPath;

import de.lanteno.content.RegularFile;
import de.lanteno.content.Volume;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides a hierarchy of items that can be obtained by calling {@link #listChildren(FsPath)}
 * or {@link #getItemAt(FsPath)} and can be filtered based on the {@link Predicate} returned by
 * {@link #getFilter()}.
 */
public interface MediaProvider extends Identifiable, LifecycleService, Component {

    /**
     * Like every interface field, this is implicitly public, static and final, so implementors and
     * callers share the same int value.
     */
    int DEFAULT_TIMEOUT = 1000;

    boolean isOnline();

    /**
     * @return Whether this provider is currently synchronizing.
     */
    boolean isSyncing();

    void refresh();

    void setPath(FsPath path);

    Operation createOperation(OperationSpec spec);

    Predicate<FsNode> getFilter();

    List<FolderIndexingState> listChildren(FsPath path);

    FolderIndexingState getItemAt(FsPath path);

    FolderIndexingState getRootItem();

    boolean containsPath(FsPath path);

    String getDisplayName();

    StatusInfo getStatusInfo();

    @Nullable
    CloudService getServiceType();

    /** @return The volume backing this provider. */
    Volume getStore();

    boolean isReadOnly();

    boolean isIndexed();

    boolean isOffline();

    boolean isEnabled();

    boolean isSearchable();

    MountPoint getConfig();

    /**
     * The base policy is never null, while the override below may be null when none has been set.
     */
    @Nonnull
    StoragePolicy getStoragePolicy();

    @Nullable
    StoragePolicy getOverrideStoragePolicy();

    @Nullable
    Folder getLocalRoot();

    /**
     * Declared never null, so callers can use the result without a null check even when no
     * override exists.
     */
    @Nonnull
    StoragePolicy getEffectiveStoragePolicy();

    void setStoragePolicy(StoragePolicy policy);

    @Nonnull
    IndexPolicy getIndexPolicy();

    @Nullable
    IndexPolicy getOverrideIndexPolicy();

    @Nullable
    Folder getIndexRoot();

    @Nonnull
    IndexPolicy getEffectiveIndexPolicy();

    void setIndexPolicy(IndexPolicy policy);

    boolean hasFilesystemEvents();

    @Nullable
    Boolean getFilesystemEventsOverride();

    @Nullable
    Folder getEventRoot();

    /**
     * Returns a primitive, unlike the nullable Boolean override above, so the effective answer is
     * always true or false.
     */
    boolean getEffectiveFilesystemEvents();

    boolean isSettingsWritable();

    @Nonnull
    RegularFile getSourceLocation();

    /**
     * Each argument is nullable, matching the nullable override getters, so one call can pass any
     * mix of values and nulls for the three settings.
     */
    void setPolicies(
        final @Nullable StoragePolicy storagePolicy, final @Nullable IndexPolicy indexPolicy,
        final @Nullable Boolean hasFilesystemEvents);

    void reindex();

    /**
     * Submits the given task to this provider.
     */
    Task submitTask(
        FsPath path, TaskKind kind, boolean execImmediately, boolean lowPriority,
        int timeoutMillis, Object arg, TaskOption... options);

    /**
     * Takes a timeout and an argument like submitTask but has no immediate or low-priority flags.
     */
    Task submitTaskWithPriority(
        FsPath path, TaskKind kind, int millis, Object arg, TaskOption... options);

    void notifyChanged(Object resource);

    void clearCache();

    List<Task> getTasks();

    int getTaskCount();

    boolean isBusy();

    boolean isClosed();

    String getDescription();

    Task getCurrentTask();

    void scheduleTask(
        FsPath path, TaskKind kind, boolean shortLived, boolean priority, Object state,
        TaskOption... options);

    /**
     * Reports through its boolean whether removal took place, so callers must check the result
     * rather than expect an exception.
     */
    boolean tryRemove(
        final FsPath path, final boolean isRecursive, final boolean includeCurrent,
        final TaskOption... options);

    /**
     * All four inputs are declared non-null; the access count is a plain int.
     */
    void recordEvent(
        final @Nonnull FsPath path, final @Nonnull IndexingParameters indexingParameters,
        final @Nonnull Date lastAccess, final int accessCount);
}
