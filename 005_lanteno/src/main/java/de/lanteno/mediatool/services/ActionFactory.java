/*
 * Collects the injected application services once, through the constructor, and hands the same
 * instances to every TimelinePlayer it creates for a given RegularFile. Nothing changes after
 * construction, so all players made by one factory share these collaborators.
 */
package de.lanteno.mediatool.services;

import de.lanteno.app.context.AppContext;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.events.EventBus;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.config.ApplicationContext;
import de.lanteno.media.components.files.FileInfoProvider;
import de.lanteno.media.components.media.MediaFactory;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.PlayerDialogLauncher;
import de.lanteno.mediatool.browse.PlaybackModelProvider;
import de.lanteno.mediatool.files.FileService;
import de.lanteno.mediatool.playback.TimelinePlayer;
import de.lanteno.content.RegularFile;

import javax.inject.Inject;

public class ActionFactory {

    /**
     * All twelve references are final and set only by the constructor. None is checked for null
     * here, so a null injected value reaches each TimelinePlayer as it is.
     */
    private final SwingApplication environment;
    private final ProviderRegistry library;
    private final EventBus dataStore;
    private final PlayerDialogLauncher shell;
    private final MediaFactory itemCache;
    private final AppContext assocStore;
    private final ApplicationContext prefs;
    private final PlaybackChecker resolver;
    private final FileInfoProvider fileInfo;
    private final FileService fileService;
    private final MediaItemService storage;
    private final PlaybackModelProvider clipboard;

    @Inject
    public ActionFactory(
            SwingApplication environment,
            MediaItemService storage,
            PlaybackChecker resolver,
            ProviderRegistry library,
            EventBus dataStore,
            PlayerDialogLauncher launcher,
            MediaFactory itemCache,
            AppContext assocStore,
            ApplicationContext prefs,
            PlaybackModelProvider clipboard,
            FileInfoProvider fileInfo,
            FileService fileService
    ) {
        this.environment = environment;
        this.storage = storage;
        this.library = library;
        this.resolver = resolver;
        this.dataStore = dataStore;
        // The PlayerDialogLauncher arrives as launcher but is stored in the field named shell,
        // which createAction then passes on.
        this.shell = launcher;
        this.itemCache = itemCache;
        this.assocStore = assocStore;
        this.prefs = prefs;
        this.clipboard = clipboard;
        this.fileInfo = fileInfo;
        this.fileService = fileService;
    }

    public TimelinePlayer createAction(RegularFile item) {
        // A new player is built on every call and nothing is cached. The arguments follow the
        // TimelinePlayer constructor's order, not this class's constructor order, so adding or
        // reordering a collaborator means changing both lists; the item always goes last.
        return new TimelinePlayer(environment,
                assocStore,
                resolver,
                library,
                dataStore,
                shell,
                itemCache,
                prefs,
                fileInfo,
                fileService,
                storage,
                clipboard,
                item
        );
    }
}
