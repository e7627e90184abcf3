/*
 * Collects eleven dependencies through constructor injection and hands all of them, together with
 * one file, to a new PlaybackController on every createOpenWithTask call. The factory has no other
 * state. Each call therefore yields an independent controller that shares the same injected
 * service instances. The parameter types give the true dependencies, so wiring changes should
 * follow the types and not the field names.
 */
package de.lanteno.mediatool.services;

import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.mediatool.PlayerLauncher;
import de.lanteno.mediatool.controls.PlaybackController;
import de.lanteno.mediatool.filter.PlaybackSettingsStore;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.support.events.EventBus;

import javax.inject.Inject;

public class OpenWithTaskFactory {

    /**
     * Fields are set once in the constructor and only read by createOpenWithTask.
     */
    private final SwingApplication resourceLoader;
    private final DescriptiveMetadataStore fileIndex;
    private final IndexControl indexService;
    private final EventBus configStore;
    private final PlayerLauncher osService;
    private final PresetManager mediaLibrary;
    private final AppStore cacheService;
    private final CustomConfigLoader thumbnailCache;
    private final PlaybackSettingsStore dialogService;
    private final LutManager playbackService;
    private final LutMenuFactory recentItems;

    /**
     * Every argument is stored as given, with no null checks. A missing dependency only shows up
     * once a created controller uses it.
     */
    @Inject
    public OpenWithTaskFactory(SwingApplication resourceLoader, DescriptiveMetadataStore fileIndex, IndexControl indexService, EventBus configStore, PlayerLauncher osService, PresetManager mediaLibrary, AppStore cacheService, CustomConfigLoader thumbnailCache, PlaybackSettingsStore dialogService, LutManager playbackService, LutMenuFactory recentItems) {
        this.resourceLoader = resourceLoader;
        this.fileIndex = fileIndex;
        this.indexService = indexService;
        this.configStore = configStore;
        this.osService = osService;
        this.mediaLibrary = mediaLibrary;
        this.cacheService = cacheService;
        this.thumbnailCache = thumbnailCache;
        this.dialogService = dialogService;
        this.playbackService = playbackService;
        this.recentItems = recentItems;
    }

    public PlaybackController createOpenWithTask(RegularFile item) {
        // The argument order differs from the field declaration order. It has to follow
        // PlaybackController's parameter list, so keep the two aligned whenever either changes.
        return new PlaybackController(this.resourceLoader, this.cacheService, this.indexService, this.configStore, this.osService, this.mediaLibrary, this.thumbnailCache, this.playbackService, this.recentItems, this.fileIndex, this.dialogService, item);
    }

}
