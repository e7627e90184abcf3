package de.lanteno.mediatool.browse.refresh;

import com.google.common.collect.Maps;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.preferences.PreferenceStore;
import de.lanteno.content.Folder;

import de.lanteno.content.FsPath;

import de.lanteno.content.VisitResult;

import de.lanteno.logging.LogFormat;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.cache.MetadataType;
import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.OperationType;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.media.components.mediamanager.StoragePolicy;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.BrowsePanel;
import de.lanteno.mediatool.browse.Browser;
import de.lanteno.mediatool.browse.LibraryModel;
import de.lanteno.mediatool.navigator.MediaCollector;
import de.lanteno.mediatool.navigator.NavigatorModel;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.Spacing;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.swing.dialog.Dialogs;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.util.BackgroundTasks;
import de.lanteno.ui.action.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clears chosen metadata caches and refreshes folder indexes in the background. When no options
 * are set, it instead does a soft refresh of each folder through the browse panel.
 */
public class RefreshAction extends BaseAction {

    private Logger logger = LoggerFactory.getLogger(Browser.class);

    private final SwingApplication context;
    private final ClearDialogBuilderFactory dialogBuilderFactory;
    private final NavigatorModel browser;
    private final BrowsePanel browsePanel;
    private final MetadataCache cacheClearer;
    private final ProviderRegistry storageRegistry;
    private final boolean askForTarget;
    private final PreferenceStore preferences;
    private final boolean skipSharedCacheWarning;
    private CacheClearOptions options;
    /**
     * Maps each folder to whether its subdirectories are included. When folders come from the
     * selection, the value is the result of canRefreshFolder.
     */
    private final Map<Folder, Boolean> folders = Maps.newHashMap();

    static final String PREFERENCES_NODE_NAME = "refreshDialog";
    private static final String DO_NOT_SHOW_SHARED_CACHE_WARNING_KEY = "doNotShowSharedCacheWarning";

    @Inject
    public RefreshAction(SwingApplication context, ClearDialogBuilderFactory dialogBuilderFactory,
                         NavigatorModel browser, LibraryModel libraryModel,
                         MetadataCache cacheClearer, ProviderRegistry storageRegistry,
                         ApplicationContext cacheService, Boolean askForTarget) {
        super(Resources.getText("Browser.Actions.Refresh"));
        this.context = context;
        this.dialogBuilderFactory = dialogBuilderFactory;
        this.browser = browser;
        // Without a library model the panel stays null, and the soft refresh then only logs a
        // warning for each folder.
        this.browsePanel = libraryModel != null ? libraryModel.getBrowsePanel() : null;
        this.cacheClearer = cacheClearer;
        this.storageRegistry = storageRegistry;
        this.askForTarget = askForTarget;
        this.preferences = cacheService.getPreferences().node(PREFERENCES_NODE_NAME);

        // With a default of false, the warning appears until the user ticks "do not ask again".
        this.preferences.setDefault(DO_NOT_SHOW_SHARED_CACHE_WARNING_KEY, false);
        // Read only once, here. A choice made in the warning dialog takes effect only for actions
        // created after it.
        skipSharedCacheWarning = preferences.getBoolean(DO_NOT_SHOW_SHARED_CACHE_WARNING_KEY);
    }

    public void setOptions(CacheClearOptions options) {
        this.options = options;
    }

    public void addFolder(@Nonnull Folder folder, boolean includeSubDirectories) {
        folders.put(folder, includeSubDirectories);
    }

    @Override
    public boolean isEnabled() {
        // Enabled whenever a selection object exists, even one that selects nothing.
        return browser.getSelectedPaths() != null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Window owner = EventWindows.getWindow(e);

        // When askForTarget is false, options come from setOptions and may be null, which picks
        // the soft refresh.
        if (askForTarget) {
            // get user options
            options = (CacheClearOptions) dialogBuilderFactory.createBuilder().setOwner(owner).build()
                    .showAndGetResult();
            // A null result means the dialog was cancelled.
            if (options == null) {
                return;
            }
        }

        // collect folders
        if (folders.isEmpty()) {
            // Folders are collected only when none are present, so entries added earlier are kept
            // and reused. computeIfAbsent checks a directory that appears twice only once.
            MediaCollector.collectMedia(browser.getSelectedPaths().selection())
                .forEach(directory ->
                    folders.computeIfAbsent(directory, this::canRefreshFolder)
                );
        }

        // Still empty when nothing was added and the selection yielded no media folders.
        if (folders.isEmpty()) {
            logger.warn("Refresh action called but no folders have been added to the processing " +
                        "map");
            return;
        }

        if (shouldWarnSharedCache()) {
            // check store types for selected folders
            boolean warnSharedCache = folders.keySet().stream().anyMatch(
                folder -> {
                    MediaProvider provider = storageRegistry.getProvider(folder.getProviderId());
                    // A folder whose provider is not registered never triggers the warning.
                    return provider == null
                            ? false
                            : provider.getStoragePolicy().equals(StoragePolicy.LP_STORE);
                }
            );
            if (warnSharedCache) {
                DialogResult result = Dialogs.confirm(owner,
                        Resources.getText("RefreshDialog.WarningDialog.SharedCache.Title"),
                        UI.htmlWithWidth(Resources.getText("RefreshDialog.WarningDialog.SharedCache" +
                                ".Description"), Spacing.width(5)),
                        Resources.getText("DoNotAskAgain"),
                        state -> preferences.setBoolean(DO_NOT_SHOW_SHARED_CACHE_WARNING_KEY, state));

                // Any result other than OK, including closing the dialog, cancels the whole
                // refresh.
                if (!DialogResult.OK.equals(result)) {
                    return;
                }
            }
        }

        // all good, process folders
        BackgroundTasks.supplyAsync(() -> {
            // With null options nothing is cleared here, and the map is passed on unchanged for
            // the soft refresh below.
            if (options != null) {
                folders.forEach((folder, incSubFolders) ->
                    refreshFolder(folder, incSubFolders, options));
            }

            return folders;
        }).exceptionally(error -> {
            logger.error("Unexpected error while clearing cache or index", error);
            ErrorDialogs.showError(context, owner, error);
            return null;
        }).thenAccept(clearedFolders -> {
            if (options != null) {
                logger.debug("Cleared folder cache for folders [{}]",
                        LogFormat.format((Object) clearedFolders.keySet()));
            } else {
                // fall back to 'soft' refresh
                clearedFolders.forEach((folder, incSubFolders) -> {
                    if (browsePanel == null) {
                        logger.warn("Cannot soft refresh folder '{}'. No browse panel was " +
                                "specified.", LogFormat.format((Object) folder));
                        return;
                    }

                    // Each folder keeps its own subdirectory flag from the map.
                    browsePanel.refreshFolderIndex(findStorage(folder), folder.getPath(),
                        OperationType.REFRESH, browsePanel, incSubFolders, true);
                });
            }
        });

    }

    private boolean shouldWarnSharedCache() {
        if (skipSharedCacheWarning) {
            return false;
        }

        if (options == null) {
            return false;
        }

        // allMatch is true on an empty set, so the warning is skipped when nothing or only
        // FOLDER_MEDIA_CONTAINER_INFO is cleared. For example, {FOLDER_MEDIA_CONTAINER_INFO} gives
        // no warning, while {THUMBNAILS} warns.
        return !options.getOptions().stream().allMatch(
                MetadataType.FOLDER_MEDIA_CONTAINER_INFO::equals);
    }

    private void refreshFolder(Folder folder, boolean refreshSubFolders,
                               CacheClearOptions options) {
        boolean refreshCache = options.isRefreshCache();
        Set<MetadataType> cacheClearOptions = options.getOptions();

        // The cache clearer is not called with zero types, but the index refresh below still runs.
        if (!cacheClearOptions.isEmpty()) {
            clearFolderCache(folder, refreshSubFolders, cacheClearOptions.toArray(new
                    MetadataType[0]));
        }

        if (options.isRefreshIndex()) {
            refreshFolderIndex(folder, refreshSubFolders, refreshCache);
        }
    }

    private void clearFolderCache(Folder folder, boolean refreshSubFolders,
                                  MetadataType... clearOptions) {
        // clear relevant caches
        try {
            // The visitor always returns CONTINUE, so clearing never stops early.
            cacheClearer.clear(folder, refreshSubFolders, () -> VisitResult.CONTINUE, clearOptions);
        } catch (IOException e) {
            // A failure is logged and does not stop the remaining folders from being processed.
            logger.warn("Could not clear cache for folder {}", LogFormat.format((Object) folder), e);
        } catch (InterruptedException e) {
            // An interruption ends clearing for this folder only, and the loop moves on to the
            // next one.
            logger.debug("Cache clearing interrupted for folder {}", LogFormat.format((Object) folder), e);
        }

    }

    private void refreshFolderIndex(Folder folder, boolean refreshSubFolders,
                                    boolean refreshIfExists) {
        findStorage(folder).createOperation(folder.getPath());
    }


    private MediaProvider findStorage(Folder folder) {
        return storageRegistry.getProvider(folder.getProviderId());
    }

    private boolean canRefreshFolder(Folder folder) {
        MediaProvider provider = findStorage(folder);
        FsPath rootedPath = folder.getPath();

        // The boolean returned here is stored in folders and later decides whether subfolders are
        // included.
        return browser.canAcceptDrop(provider, rootedPath);
    }
}
