/*
 * Holds the browsing state of one Volume for the chooser dialogs: the selected folder, its
 * ancestor chain, the sorted entry listing and the listing state. start() launches a
 * FolderLookupTask that sets selectedFolder; every later change of that property, from the lookup
 * or goUp, goes through the constructor's listener, which rebuilds the path and recent list and
 * then starts a new ListingWorker. The tasks and dialogs in this package read and write the
 * package-private fields and properties directly.
 */
package de.lanteno.mediatool.folders;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.base.NaturalOrderComparator;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Volume;
import de.lanteno.ui.ComponentLifecycle;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;

import javax.inject.Inject;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceBrowser implements ComponentLifecycle {

    static final Logger logger = LoggerFactory.getLogger(ResourceBrowser.class);

    final Volume volume;
    final FsPath rootFolder;
    final boolean foldersOnly;

    final ObservableList<FsNode> entries = FXCollections.observableArrayList();
    private final NaturalOrderComparator comparator = new NaturalOrderComparator();
    /**
     * Read-only view of entries, sorted by name with compareStrings. Callers change entries, never
     * this SortedList, and the view follows each change.
     */
    private final ObservableList<FsNode> sortedEntries = new SortedList<>(entries,
            (entryA, entryB) -> comparator.compareStrings(entryA.getName(), entryB.getName()));

    /**
     * Copy of folderPath for the path combo, replaced in one step on each folder change.
     */
    private final ObservableList<Folder> pathItems = FXCollections.observableArrayList();

    /**
     * Selected folder first, then each parent in turn until getParent() returns null; a folder two
     * levels below a root whose parent is null gives [folder, parent, root].
     */
    private final List<Folder> folderPath = Lists.newArrayList();
    private final List<Folder> recentFolders = Lists.newArrayList();

    final ObjectProperty<Folder> selectedFolder = new SimpleObjectProperty<>();
    final ObjectProperty<ListingState> listingState = new SimpleObjectProperty<>();

    private static final int MAX_RECENT_FOLDERS = 5;

    /**
     * Most recently started listing, kept only so reloadEntries can cancel it.
     */
    private SwingWorker<Void, Void> listingWorker;

    @Inject
    public ResourceBrowser(final Volume volume, final FsPath rootFolder, final boolean foldersOnly) {
        Preconditions.checkNotNull(volume, "volume must not be null");
        this.volume = volume;
        this.rootFolder = rootFolder;
        this.foldersOnly = foldersOnly;
        // JavaFX fires change listeners only when the value actually changes, so setting the
        // current folder again neither rebuilds the path nor reloads.
        this.selectedFolder.addListener((ObservableValue<? extends Folder> obsValue, Folder oldValue, Folder newValue) -> {
            setFolder(newValue);
            reloadEntries();
        });
    }


    /**
     * == ComponentLifecycle =================================================================================
     */

    @Override
    public void start() {
        lookupFolder();
    }

    @Override
    public void stop() {
    }

    @Override
    public void refresh() {
        throw new UnsupportedOperationException();
    }


    /**
     * == generic control ====================================================================================
     */

    private void lookupFolder() {
        new FolderLookupTask(this).execute();
    }

    void reloadEntries() {
        // A listing still running for an earlier selection is cancelled before a new one starts.
        if (listingWorker != null && !listingWorker.isDone()) {
            // cancel(true) also interrupts the worker thread if it is running; the new worker
            // starts regardless.
            listingWorker.cancel(true);
        }
        listingWorker = new ListingWorker(this);
        listingWorker.execute();
    }

    /**
     * @see de.lanteno.content.Folder#getParent()
     */
    void goUp() {
        // When getParent() returns null the selection stays unchanged and no reload happens.
        final Folder folder = getSelectedFolder().getParent();
        if (folder != null) {
            selectedFolder.setValue(folder);
        }
    }

    /**
     * Matches only the exact names "." and "..".
     */
    static boolean isDotEntry(final FsNode entry) {
        final String name = entry.getName();
        return name.equals(".") || name.equals("..");
    }


    /**
     * == private state management ===========================================================================
     */

    private void addToRecent(final Folder folder) {
        // move existing recent
        recentFolders.removeIf((e) -> e.equals(folder));

        // clean last entry
        if (recentFolders.size() == MAX_RECENT_FOLDERS) {
            // The duplicate is removed before the size check, so re-adding a known folder never
            // drops the oldest: from [A,B,C,D,E], adding C gives [C,A,B,D,E] while adding F gives
            // [F,A,B,C,D].
            recentFolders.remove(recentFolders.size() - 1);
        }
        // add new to first pos
        recentFolders.add(0, folder);
    }

    private void rebuildPath(final Folder node) {
        folderPath.clear();
        collectPath(node);
    }

    private void collectPath(final Folder node) {
        if (node != null) {
            folderPath.add(node);
            collectPath(node.getParent());
        }
    }

    private void setFolder(final Folder folder) {
        rebuildPath(folder);
        addToRecent(folder);

        pathItems.setAll(folderPath);
    }


    /**
     * == property setters/getters ===========================================================================
     */

    ObservableList<FsNode> getEntries() {
        // Returns the sorted view, so callers see name order and cannot change the list through
        // it.
        return this.sortedEntries;
    }

    ObservableList<Folder> getPathItems() {
        return this.pathItems;
    }

    ObjectProperty<Folder> selectedFolderProperty() {
        return this.selectedFolder;
    }

    Folder getSelectedFolder() {
        return this.selectedFolder.get();
    }

    boolean isFoldersOnly() {
        return foldersOnly;
    }

    /**
     * Counts the selected folder and all its ancestors, so a folder directly under a parentless
     * root gives 2; it is 0 before the first selection.
     */
    public int getPathDepth() {
        return this.folderPath.size();
    }

    ObjectProperty<ListingState> listingStateProperty() {
        return this.listingState;
    }
}
