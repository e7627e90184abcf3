/*
 * Keeps the current camera and creative LUT choice for one item, applies it to a player track list
 * and mirrors it into the item's descriptive metadata. initialize must run first on the event
 * dispatch thread: it stores the StreamSink, registers a ResourceEvent handler and loads metadata,
 * which calls setLut for both categories. setLut drives applyLut. applyLut resolves a LutOption to
 * a LutItem through LutManager, loads the Lut through a shared cache and sets it into a numbered
 * track-list slot. After that, setLut writes a changed id back to the metadata and publishes it.
 * currentLuts and the per-category listeners change only after applyLut returned without an
 * exception.
 */
package de.lanteno.mediatool.controls;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.ListenerList;
import de.lanteno.content.RegularFile;
import de.lanteno.support.events.EventBus;
import de.lanteno.swing2.EdtEventHandler;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPath;
import de.lanteno.media.components.index.ResourceEvent;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.player.LutType;
import de.lanteno.media.player.Lut;
import de.lanteno.media.player.StreamSink;
import de.lanteno.media.player.TrackList;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.swing.ThreadChecks;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.swing.JOptionPane;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class keeps the LUT state and handles LUT operations
 */
public class LutController {
    static final Logger log = LoggerFactory.getLogger(LutController.class);

    /**
     * Shared by every controller instance. It holds at most 10 loaded LUTs and drops each one 10
     * minutes after it was loaded, so switching back to a recent LUT skips LutFactory. A loader
     * failure or a null result reaches callers as an exception from get.
     */
    private static final LoadingCache<LutItem, Lut> lutCache = CacheBuilder.newBuilder()
            .maximumSize(10)
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build(new LutCacheLoader());

    /**
     * Maps a category to its track-list slot: camera 0, creative 1, monitor 2. Any other value
     * falls through to slot 0.
     */
    private static int categoryIndex(LutCategory category) {
        switch (category) {
            case MONITOR_LUTS:
                return 2;
            case CREATIVE_LUTS:
                return 1;
            case CAMERA_LUTS:
            default:
                return 0;
        }
    }

    /**
     * One listener list per category, created on the first addListener call for that category.
     */
    private final Map<LutCategory, ListenerList<LutOption>> categoryListeners = new HashMap<>();
    /**
     * The last option applyLut accepted for each category. It is empty until the first setLut, so
     * the first call for a category always counts as a change, because the null old value never
     * equals the non-null option.
     */
    private final Map<LutCategory, LutOption> currentLuts = new HashMap<>();

    private final EventBus eventBus;
    private final IndexControl metadataService;
    private final DescriptiveMetadataStore metadataLocator;
    private final LutManager lutResolver;
    private final LutMenuFactory lutStateNotifier;
    private final RegularFile serviceLocator;

    /**
     * Built once in the constructor, so unsubscribe removes the same instance that initialize
     * registered.
     */
    private final EdtEventHandler<ResourceEvent> lutEventListener;
    /**
     * Set by loadMetadata, read by resolveLut and updated by setLut before it is published.
     */
    private DescriptiveMetaData descriptiveMetadata;

    private StreamSink videoRenderer;
    private boolean initialized = false;

    public LutController(EventBus eventBus, IndexControl metadataService, DescriptiveMetadataStore metadataLocator,
                         LutManager lutResolver, LutMenuFactory lutStateNotifier, RegularFile serviceLocator) {
        this.eventBus = eventBus;
        this.metadataService = metadataService;
        this.metadataLocator = metadataLocator;
        this.lutResolver = lutResolver;
        this.lutStateNotifier = lutStateNotifier;
        this.serviceLocator = serviceLocator;
        this.lutEventListener = new LutChangeHandler(this, serviceLocator);
    }

    /**
     * Initialize the LutController with a video renderer to store LUT settings and to apply selected LUT.
     * @param videoRenderer the video renderer to interact with
     */
    public void initialize(StreamSink videoRenderer) {
        ThreadChecks.assertEventDispatchThread();
        // A second call fails here.
        Preconditions.checkState(!initialized, "Was already initialized");
        this.initialized = true;

        // store for later use
        this.videoRenderer = videoRenderer;

        // read info for Lut options
        this.eventBus.register(lutEventListener, ResourceEvent.class);
        try {
            // loadMetadata already applies LUTs through setLut, and setLut needs videoRenderer, so
            // the renderer has to be stored before this call. Any exception from adaptTo or
            // loadMetadata is rethrown unchecked.
            loadMetadata(this.serviceLocator.adaptTo(DescriptiveMetaData.class));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Preconditions.checkState(descriptiveMetadata != null, "null DescriptiveMetaData returned for " + serviceLocator);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Counterpart of the registration in initialize. The initialized flag stays true, so the
     * controller cannot be initialized again.
     */
    public void unsubscribe() {
        this.eventBus.unregister(lutEventListener);
    }

    /**
     * Derives the stored choice for a category from the metadata. A stored id becomes
     * LutOption.of(id). No id, or no metadata yet, gives automatic for camera and none for
     * creative; for example, a null creative id yields none. The Optional is present in both
     * branches.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    Optional<LutOption> resolveLut(LutCategory category) {
        if (category == LutCategory.MONITOR_LUTS) {
            throw new IllegalArgumentException("Monitor LUT not supported via this API");
        }

        String id = null;

        // try to resolve from desc metadata
        if (descriptiveMetadata != null) {
            // Only camera and creative need a case, because monitor was rejected above.
            switch (category) {
                case CAMERA_LUTS:
                    id = descriptiveMetadata.getCameraLut();
                    break;
                case CREATIVE_LUTS:
                    id = descriptiveMetadata.getCreativeLut();
                    break;
            }
        }

        final String withDefault = id;

        // resolve automatic/default options
        if (withDefault == null) {
            LutOption option = category == LutCategory.CAMERA_LUTS ? LutOption.automatic() : LutOption.none();
            return Optional.of(option);
        }
        else {
            return Optional.of(LutOption.of(withDefault));
        }
    }

    /**
     * Creates the category's list on first use, then adds the listener to it.
     */
    void addListener(LutCategory category, ChangeListener2<LutOption> listener) {
        if (!categoryListeners.containsKey(category)) {
            categoryListeners.put(category, new ListenerList<>());
        }
        categoryListeners.get(category).add(listener);
    }

    /**
     * Applies a choice and keeps two sources in step: currentLuts in memory and the metadata. The
     * player is touched only when the option differs from currentLuts. Metadata is written only
     * when the option differs from what the metadata already resolves to. For example, on the
     * first call from loadMetadata currentLuts is empty, so the LUT is applied, but the option
     * came from the metadata, so nothing is saved. Must run on the event dispatch thread after
     * initialize.
     */
    @SuppressWarnings("SameParameterValue")
    void setLut(@Nonnull LutCategory category, @Nonnull LutOption option) {
        ThreadChecks.assertEventDispatchThread();

        // video renderer must be set prior
        Preconditions.checkNotNull(videoRenderer, "Must be initialized with a VideoRenderer first!");

        // just the validation, implementation is below
        if (category == LutCategory.MONITOR_LUTS) {
            throw new IllegalArgumentException("Monitor LUT cannot not set via this API");
        }

        // get the old values
        log.debug("setting lut {} for category {}", option, category);
        LutOption oldLutOption = currentLuts.get(category);
        final boolean currentLutChanged = !Objects.equals(oldLutOption, option);

        // sync api with current stored options
        if (currentLutChanged) {
            try {
                applyLut(category, option);
            }
            catch (PlayerActionException e) {
                // show some error message to the user
                JOptionPane.showMessageDialog((Component) videoRenderer,
                        Resources.formatText("Luts.FormatNotSupported.Message", (e.getDetail() != null ? e.getDetail() : "LUT")),
                        Resources.getText("Luts.FormatNotSupported.Title"),
                        JOptionPane.WARNING_MESSAGE);
                // Returning here leaves currentLuts, the recent list, the metadata and the
                // listeners unchanged, so a rejected LUT is not recorded anywhere.
                return;
            }

            // notify/update "recent luts"
            lutStateNotifier.addRecent(category, option);
        }

        //
        // update metadata
        //
        // get the old values from metadata
        String id = null;
        switch (category) {
            case CAMERA_LUTS:
                id = descriptiveMetadata.getCameraLut();
                break;
            case CREATIVE_LUTS:
                id = descriptiveMetadata.getCreativeLut();
                break;
        }
        // Uses the same default rule as resolveLut, so an unset camera id compares equal to
        // automatic and an unset creative id compares equal to none.
        LutOption oldLutOptionFromMetadata =
                id == null ? (category == LutCategory.CAMERA_LUTS ? LutOption.automatic() : LutOption.none()) :
                LutOption.of(id);
        final boolean metadataLutChanged = !Objects.equals(oldLutOptionFromMetadata, option);

        if (metadataLutChanged) {
            switch (category) {
                case CAMERA_LUTS:
                    // Automatic is stored as no id, which resolveLut turns back into automatic.
                    descriptiveMetadata.setCameraLut(option.isAutomatic() ? null : option.getId());
                    break;

                case CREATIVE_LUTS:

                    // automatic is not supported for creative lut
                    //
                    if (option.isAutomatic()) {
                        throw new IllegalArgumentException("Automatic option is not supported for creative LUTs");
                    }

                    // None is stored as no id for the creative slot, which resolveLut turns back
                    // into none.
                    descriptiveMetadata.setCreativeLut(option.isNone() ? null : option.getId());
                    break;
            }
        }

        // copy state to this instance, but only if state variable has changed
        if (currentLutChanged) {
            // Listeners receive the previous option, which is null on the first set for a
            // category.
            currentLuts.put(category, option);
            if (categoryListeners.containsKey(category)) {
                categoryListeners.get(category).notifyChanged(oldLutOption, option);
            }
        }

        // always publish metadata if metadata changed
        if (metadataLutChanged) {
            // Storage errors are caught inside publishMetadata, so this call does not throw for
            // them.
            publishMetadata();
        }
    }

    /**
     * Apply the lut to the player
     * @param category category of the lut
     * @param lutOption option (which maps to one lut in the category)
     */
    @SneakyThrows
    public void applyLut(@Nonnull LutCategory category, @Nonnull LutOption lutOption) throws PlayerActionException {
        ThreadChecks.assertEventDispatchThread();

        // For example, the creative category writes into slot 1 of the TrackList.
        final int categoryIndex = categoryIndex(category);

        //
        // Load from metadata/resource
        //
        if (lutOption.isNone()) {
            // None clears the slot by setting null. Without a renderer, only a warning is logged.
            if (videoRenderer != null) {
                videoRenderer.unwrap(TrackList.class).setLut(categoryIndex, null);
                // Repaint happens only when the renderer is also an AWT Component.
                if (videoRenderer instanceof Component) {
                    ((Component) videoRenderer).repaint();
                }
            }
            else {
                log.warn("No video renderer!");
            }
        }
        else {
            LutItem lutItem = findLutFile(category, lutOption).orElse(null);
            // A missing LUT is not an error: playerLut stays null below, so the slot is cleared.
            if (lutItem == null) {
                log.debug("LUT {} not found", lutOption);
            }

            if (videoRenderer != null) {
                final TrackList trackList = videoRenderer.unwrap(TrackList.class);
                try {
                    Lut playerLut = lutItem != null ? lutCache.get(lutItem) : null;
                    // 1D LUTs are rejected before they reach the track list, so the slot keeps its
                    // previous LUT. setLut then shows the warning dialog with the item title as
                    // detail.
                    if ((playerLut != null) && (playerLut.getType() == LutType.LUT_1D)) {
                        log.warn("Unsupported LUT type {}, setting no LUT", playerLut.getType());
                        throw new PlayerActionException("Unsupported LUT type " + playerLut.getType(), lutItem.getTitle());
                    }
                    else {
                        trackList.setLut(categoryIndex, playerLut);
                    }
                }
                catch (PlayerActionException e) {
                    // Rethrown unchanged so the generic catch below does not replace its detail.
                    throw e;
                }
                catch (Exception e) {
                    log.warn("Loading stored LUT {} failed", lutItem, e);
                    // Any other failure, such as a cache load error, becomes a
                    // PlayerActionException. Its detail is the item title, or empty when no item
                    // was found.
                    throw new PlayerActionException("LUT couldn't be applied", (lutItem != null ? lutItem.getTitle() : ""));
                }

                if (videoRenderer instanceof Component) {
                    ((Component) videoRenderer).repaint();
                }
            }
            else {
                log.warn("No video renderer!");
            }
        }
    }

    /**
     * Replaces the metadata and applies its camera choice, then its creative choice. Both calls go
     * through setLut, so the renderer must already be set.
     */
    void loadMetadata(DescriptiveMetaData descriptiveMetadata) {
        this.descriptiveMetadata = descriptiveMetadata;

        // apply metadata to player
        //
        setLut(LutCategory.CAMERA_LUTS, resolveLut(LutCategory.CAMERA_LUTS).orElseGet(LutOption::none));
        setLut(LutCategory.CREATIVE_LUTS, resolveLut(LutCategory.CREATIVE_LUTS).orElseGet(LutOption::none));
    }

    /**
     * Writes only when the metadata store reports metadata for the item's MountPath, then
     * announces the change through TransferEvents. Every failure is logged and not rethrown.
     */
    private void publishMetadata() {
        try {
            if (metadataLocator.hasMetadata(this.serviceLocator.adaptTo(MountPath.class))) {
                metadataLocator.saveMetadataForContext(this.serviceLocator, descriptiveMetadata);
                TransferEvents.publishMetadataChanged(metadataService, serviceLocator, log);
            }
            else {
                log.info("Not writing descriptive metadata for {} because no writable metadata location found", this.serviceLocator);
            }
        }
        catch (Exception e) {
            log.warn("Error publishing updates metadata: " + e.getMessage(), e);
        }
    }

    /**
     * Picks the LutManager lookup by option kind. Null or none gives empty. Automatic asks for the
     * LUT that matches the item, embedded reads it from the item itself, and anything else is
     * looked up by category and id.
     */
    private Optional<LutItem> findLutFile(LutCategory category, LutOption option) {
        // fast checks for constants
        //
        if ((option == null) || option.isNone()) {
            return Optional.empty();
        }

        // find by item
        //
        else if (option.isAutomatic()) {
            return this.lutResolver.getLutForItem(category, this.serviceLocator);
        }

        // find embedded
        //
        else if (option.isEmbedded()) {
            return this.lutResolver.findLutFromItem(category, this.serviceLocator);
        }

        // find lut by id
        //
        else {
            return this.lutResolver.findLutByName(category, option.getId());
        }
    }
}
