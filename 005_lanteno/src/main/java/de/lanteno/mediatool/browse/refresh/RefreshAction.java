/*
 * Handles a refresh request. It can first ask for CacheClearOptions through the dialog, then
 * gathers folders and works through them in two asynchronous stages. The first stage, run only
 * when options are set, clears caches and reindexes each folder. The second stage either logs the
 * result or, with no options, starts a REFRESH index of each folder. The options and folders
 * fields are kept between invocations.
 */
package de.lanteno.mediatool.browse.refresh;

import com.google.common.collect.Maps;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.Folder;

import de.lanteno.content.FsPath;

import de.lanteno.content.VisitResult;

import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.metadata.ExtractionKind;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.navigator.Navigator;
import de.lanteno.mediatool.navigator.TreeSelections;
import de.lanteno.swing.EventWindows;
import de.lanteno.ui.action.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clears chosen metadata caches and refreshes folder indexes in the background. When no options
 * are set, it instead does a soft refresh of each folder through its volume's index.
 */
public class RefreshAction extends BaseAction {

    private Logger logger = LoggerFactory.getLogger(RefreshAction.class);

    private final SwingApplication context;
    private final ClearDialogBuilderFactory dialogBuilderFactory;
    private final Navigator browser;
    private final MediaMetadataCache cacheClearer;
    /**
     * When true, the dialog sets options on every run; otherwise options come from setOptions, and
     * null leads to the soft refresh.
     */
    private final boolean askForTarget;
    private CacheClearOptions options;
    /**
     * Maps each folder to its include-subfolders flag. The selection is read only while this map
     * is empty, and nothing here removes entries.
     */
    private final Map<Folder, Boolean> folders = Maps.newHashMap();

    static final String PREFERENCES_NODE_NAME = "refreshDialog";

    @Inject
    public RefreshAction(SwingApplication context, ClearDialogBuilderFactory dialogBuilderFactory,
                         Navigator browser, MediaMetadataCache cacheClearer, Boolean askForTarget) {
        super(Resources.getText("Browser.Actions.Refresh"));
        this.context = context;
        this.dialogBuilderFactory = dialogBuilderFactory;
        this.browser = browser;
        this.cacheClearer = cacheClearer;
        this.askForTarget = askForTarget;
    }

    public void setOptions(CacheClearOptions options) {
        this.options = options;
    }

    public void addFolder(@Nonnull Folder folder, boolean includeSubDirectories) {
        folders.put(folder, includeSubDirectories);
    }

    @Override
    public boolean isEnabled() {
        return browser.getSelectionModel().selection() != null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Window owner = EventWindows.getWindow(e);

        if (askForTarget) {
            // get user options
            options = dialogBuilderFactory.createBuilder().setOwner(owner).get().showForResult();
            // A null result means the user cancelled, so nothing is processed.
            if (options == null) {
                return;
            }
        }

        // collect folders
        if (folders.isEmpty()) {
            // The value stored is the result of canRefreshFolder, so a selected folder where the
            // navigator refuses a drop is refreshed without its subfolders.
            TreeSelections.toMediaList(browser.getSelectionModel().selection())
                .forEach(directory ->
                    folders.computeIfAbsent(directory, this::canRefreshFolder)
                );
        }

        if (folders.isEmpty()) {
            logger.warn("Refresh action called but no folders have been added to the processing " +
                        "map");
            return;
        }

        // all good, process folders
        CompletableFuture.supplyAsync(() -> {
            // This runs through supplyAsync on the default executor and returns the map to the
            // next stage.
            if (options != null) {
                folders.forEach((folder, incSubFolders) ->
                    refreshFolder(folder, incSubFolders, options));
            }

            return folders;
        }).exceptionally(error -> {
            // The error is logged and shown against the window that raised the event.
            logger.error("Unexpected error while clearing cache or index", error);
            ErrorDialogs.showError(context, owner, error);
            return null;
        }).thenAccept(clearedFolders -> {
            // With options the folders were already handled, so this stage only logs them. Without
            // options each folder gets a REFRESH index that honours its subfolder flag.
            if (options != null) {
                logger.debug("Cleared folder cache for folders [{}]",
                        LogFormatter.describe((Object) clearedFolders.keySet()));
            } else {
                // fall back to 'soft' refresh
                clearedFolders.forEach((folder, incSubFolders) -> {
                    findStorage(folder).indexFolder(folder.getPath(),
                        IndexingMode.REFRESH, incSubFolders, true, 10, this);
                });
            }
        });

    }

    private void refreshFolder(Folder folder, boolean refreshSubFolders,
                               CacheClearOptions options) {
        // The cache flag becomes refreshIfExists for indexing: checked gives IndexingMode.REFRESH,
        // and unchecked gives NORMAL.
        boolean refreshCache = options.isRefreshCache();
        Set<ExtractionKind> cacheClearOptions = options.getOptions();

        // An empty kind set skips clearing altogether. Caches are cleared before the index refresh
        // starts.
        if (!cacheClearOptions.isEmpty()) {
            clearFolderCache(folder, refreshSubFolders, cacheClearOptions.toArray(new
                    ExtractionKind[0]));
        }

        if (options.isRefreshIndex()) {
            refreshFolderIndex(folder, refreshSubFolders, refreshCache);
        }
    }

    private void clearFolderCache(Folder folder, boolean refreshSubFolders,
                                  ExtractionKind... clearOptions) {
        // clear relevant caches
        try {
            // The visitor always returns CONTINUE, so the traversal is never stopped. A
            // RuntimeException is logged and swallowed, so refreshFolder still goes on to the
            // index step.
            cacheClearer.clearItemCaches(folder, refreshSubFolders, () -> VisitResult.CONTINUE, clearOptions);
        } catch (RuntimeException e) {
            logger.warn("Could not clear cache for folder {}", LogFormatter.describe((Object) folder), e);
        }

    }

    private void refreshFolderIndex(Folder folder, boolean refreshSubFolders,
                                    boolean refreshIfExists) {
        findStorage(folder).indexFolder(folder.getPath(),
            refreshIfExists ? IndexingMode.REFRESH : IndexingMode.NORMAL, refreshSubFolders, true, 10, this);
    }


    private VolumeProvider findStorage(Folder folder) {
        return folder.adaptTo(VolumeProvider.class);
    }

    /**
     * The result becomes the folder's subfolder flag in the folders map.
     */
    private boolean canRefreshFolder(Folder folder) {
        VolumeProvider provider = findStorage(folder);
        FsPath rootedPath = folder.getPath();

        return browser.canDrop(provider, rootedPath);
    }
}
