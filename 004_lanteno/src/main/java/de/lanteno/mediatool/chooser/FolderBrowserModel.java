/*
 * Holds the state behind the folder chooser: the volume, the start path, the folder shown, its
 * entries, its ancestor chain and a short recent list. load starts an ExistenceCheckWorker, which
 * picks the first folder and sets currentFolder. Each change of currentFolder rebuilds the
 * ancestors and recent list and then reloads the entries through a background loader. A newer load
 * cancels the one still running. The status property reports loading and ready. Sorting the
 * entries by name is done by a SortedList view over the raw list.
 */
package de.lanteno.mediatool.chooser;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.base.NameComparator;
import de.lanteno.mvc.Model;
import de.lanteno.content.FsNode;

import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;

import de.lanteno.content.Volume;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;

import javax.inject.Inject;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderBrowserModel implements Model {
    
    static final Logger LOG = LoggerFactory.getLogger(FolderBrowserModel.class);

    final Volume volume;
    final FsPath path;
    final boolean includeRoot;

    /**
     * Raw, unsorted entries of the current folder that the loader fills; readers use the sorted
     * view.
     */
    final ObservableList<FsNode> entries = FXCollections.<FsNode>observableArrayList();

    private final NameComparator comparator = new NameComparator();
    /**
     * Live view of entries ordered by name through NameComparator; it updates whenever entries
     * changes.
     */
    private final ObservableList<FsNode> sortedEntries =
            new SortedList<FsNode>(entries, (e1, e2) -> comparator.compare(e1.getName(), e2.getName()));
    /**
     * Observable copy of ancestors, replaced in one setAll call per folder change so listeners see
     * one update.
     */
    private final ObservableList<Folder> folders = 
            FXCollections.<Folder>observableArrayList();
    private final List<Folder> ancestors = Lists.newArrayList();
    private final List<Folder> recentFolders = Lists.newArrayList();

    /**
     * Setting this property drives the model: the listener in the constructor reacts to every
     * change.
     */
    final ObjectProperty<Folder> currentFolder = new SimpleObjectProperty<>();
    final ObjectProperty<LoadState> status = new SimpleObjectProperty<>();

    /**
     * The recent list never grows past this many folders.
     */
    private static final int MAX_RECENT = 5;

    private SwingWorker<Void, Void> loader;
    
    @Inject
    public FolderBrowserModel(Volume volume, FsPath path, boolean hideUp) {
        Preconditions.checkNotNull(volume, "volume must not be null");
        this.volume = volume;
        this.path = path;
        this.includeRoot = hideUp;
        // Order matters: the ancestors and recent list are updated before the entries reload
        // starts.
        currentFolder.addListener((s, o, n) -> {
            showFolder((Folder) n);
            reloadEntries();
        });
    }

    @Override
    public void load() {
        // Loading only starts the existence check; the folder is set later, in that worker's done
        // method.
        checkFolderExists();
    }

    @Override
    public void unload() {
        
    }
    
    @Override
    public void save() {
        throw new UnsupportedOperationException();
    }

    private void checkFolderExists() {
        new ExistenceCheckWorker(this).execute();
    }
    
    void reloadEntries() {
        // Only one loader runs at a time; a folder change while one is running cancels it and
        // starts another.
        if (loader != null && !loader.isDone()) {
            loader.cancel(true);
        }
        loader = new EntriesLoader(this);
        loader.execute();
    }
    
    /**
     * At a folder with no parent, such as the root, nothing changes.
     */
    void goUp() {
        Folder parent = getCurrentFolder().getParent();
        if(parent != null) {
            currentFolder.setValue(parent);
        }
    }

    private static boolean isDotEntry(FsNode e) {
        String name = e.getName();
        return name.equals(".") || name.equals("..");
    }

    /**
     * Moves a folder to the front without duplicates: with [A,B,C,D,E], adding F drops E and gives
     * [F,A,B,C,D], while adding C removes it first and gives [C,A,B,D,E].
     */
    private void addToRecent(Folder resource) {
        recentFolders.removeIf(item -> item.equals(resource));
        if (recentFolders.size() == MAX_RECENT) {
            recentFolders.remove(recentFolders.size() - 1);
        }
        recentFolders.add(0, resource);
    }

    private void rebuildAncestors(Folder resource) {
        ancestors.clear();
        collectAncestors(resource);
    }

    /**
     * Adds the folder first, then each parent up to the top: for /a/b the list becomes [b, a,
     * root] when the root's parent is null.
     */
    private void collectAncestors(Folder resource) {
        if (resource != null) {
            ancestors.add(resource);
            collectAncestors(resource.getParent());
        }
    }

    private void showFolder(Folder resource) {
        rebuildAncestors(resource);
        addToRecent(resource);
        folders.setAll(ancestors);
    }
    
    ObservableList<FsNode> getSortedEntries() {
        return sortedEntries;
    }

    ObservableList<Folder> getFolders() {
        return folders;
    }
    
    ObjectProperty<Folder> folderProperty() {
        return currentFolder;
    }
    
    Folder getCurrentFolder() {
        return currentFolder.get();
    }

    boolean isIncludeRoot() {
        return includeRoot;
    }

    /**
     * Counts the current folder and all its ancestors, so /a/b gives 3 under the same assumption.
     */
    public int getDepth() {
        return ancestors.size();
    }

    ObjectProperty<LoadState> statusProperty() {
        return status;
    }
    
}
