package de.lanteno.media.components.index;

import com.google.common.base.Predicate;

import de.lanteno.base.Disposable;
import de.lanteno.base.Named2;
import de.lanteno.base.ThrowingRunnable;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsPath;
import de.lanteno.vfs.Storage;

import java.util.List;

/**
 * A source of indexed folders and items backed by a storage.
 */
public interface FileSystemProvider extends Disposable, ThrowingRunnable, Named2 {

    /**
     * An interface constant, implicitly public static final, so every implementation shares the
     * same value.
     */
    final int MAX_ITEMS = 1000;

    boolean isAvailable();

    boolean isIndexing();

    void refresh();

    /**
     * Instructs this provider to scan the filesystem tree identified by the
     * {@link FsPath} as root.
     * 
     * @param root
     *            the folder path to start from
     */
    void scan(FsPath root);

    SearchResults search(SolrQueryBuilder query);

    Predicate<RegularFile> getFilter();

    /**
     * Retrieves a {@link List} of {@link FolderEntry} objects identified by the
     * given {@link FsPath}.
     * 
     * @param parentPath
     *            the parent from which the {@link FolderEntry} objects are to
     *            be retrieved
     * @return a {@link List} of {@link FolderEntry} objects
     */
    List<FolderEntry> listFolders(FsPath parentPath);

    FolderEntry getRootFolder();

    boolean supports(FsPath resolve);

    String getIdentifier();

    VolumeKind getKind();

    Storage getStorage();

    boolean isWatching();

    boolean isCached();

    boolean isPaused();

    boolean isReady();

    boolean isEnabled();

    MountPoint getMountPoint();

    /**
     * The longer overload lets the caller set causeChange and multipleDirectories explicitly.
     * Through the varargs, fieldSets may be empty in either overload.
     */
    IndexRequest submit(FsPath path, IndexingMode action, boolean causeChange, boolean multipleDirectories,
            int priority,
            Object source, MetadataType... fieldSets);

    IndexRequest submit(FsPath path, IndexingMode action, int priority, Object source,
            MetadataType... fieldSets);

    void handleEvent(final Object o);

    int getItemCount();

    boolean isBusy();
    
    void reset();
}
