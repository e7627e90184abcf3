/*
 * Keeps one in-memory tree of .cube LUT files for each LUT category, built from per-category
 * folders under a "LUTs" folder in app storage, and decides which LUT applies to a media item. The
 * folders are filled by copying from an optional shipped directory, named by the lanteno.lut.dir
 * system property, and from registered external folders. Mount change events and folder
 * registrations mark categories or external sources as changed in synchronized sets.
 * scheduleUpdate then runs one delayed task on a single-thread executor that copies, rescans the
 * changed categories into the shared LutFolder trees and notifies each category's listeners. A
 * persistent log of copied target paths keeps later copies from undoing a user's deletions or
 * edits. The lookup methods search the trees by id or by color metadata, or look for a sidecar
 * file next to the media.
 */
package de.lanteno.media.components.lut;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.lanteno.base.ChangeListener;
import de.lanteno.base.ChangeNotifier;
import de.lanteno.base.Pair;
import de.lanteno.content.ContentItem;
import de.lanteno.content.CopyOperation;
import de.lanteno.content.Entry;
import de.lanteno.content.FileObject;
import de.lanteno.content.Folder;
import de.lanteno.content.MimeType;
import de.lanteno.content.Path2;
import de.lanteno.content.TreeOperations;
import de.lanteno.file.FileHelper;
import de.lanteno.file.FileVolume;
import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.PersistentStore;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataManager;
import de.lanteno.media.components.index.MountChangeEvent;
import de.lanteno.media.components.index.MountPoint;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LutManager {

    /**
     * Only CAMERA_LUTS has an entry, so findSidecarLut finds nothing for the other categories.
     * Each extension keeps its leading dot because it is appended straight to the media's base
     * name.
     */
    public static final Map<LutCategory, String[]> sidecarExtensions = ImmutableMap.of(
            LutCategory.CAMERA_LUTS, new String[] { ".cube" }
    );

    private static final Logger logger = LoggerFactory.getLogger(LutManager.class);
    /**
     * Delay in milliseconds used by the injected constructor. Each scheduleUpdate waits this long,
     * and a later call within that window replaces the waiting task, so a burst of events leads to
     * one update.
     */
    private static final int defaultDelay = 1000;

    private final EventBroker eventBus;
    private final DescriptiveMetadataManager metadataReader;

    /**
     * One LutFolder per category, created once and never replaced. updateCategories clears and
     * refills it in place, so the object returned by getTree and passed to listeners stays the
     * same across rescans.
     */
    private final Map<LutCategory, LutFolder> lutTrees;
    /**
     * Visitors that fill the matching lutTrees entry while a category folder is walked. They read
     * lutTrees through a supplier, so they always fill the current map entry.
     */
    private final Map<LutCategory, TreeBuildingVisitor<LutFolder,Lut>> categoryScanners;
    /**
     * File form of lutRootFolder. markChangedFiles compares changed paths against it.
     */
    private final File lutFolder;
    private final Folder lutRootFolder;
    /**
     * Storage folder for each category under the LUT root, named by the category's display name,
     * e.g. "Camera LUTs".
     */
    private final ImmutableMap<LutCategory,Folder> categoryFolders;
    /**
     * Source folder for each category inside the shipped directory, named by getFolderName, e.g.
     * "camera-luts". Only folders that existed at construction are present, and the map is empty
     * without a shipped directory.
     */
    private final ImmutableMap<LutCategory,Folder> shippedFolders;
    private final ImmutableMap<LutCategory,ChangeNotifier<LutFolder>> categoryListeners;

    /**
     * Registered external sources. Two entries are equal when their name and category match,
     * whatever their folder or filters.
     */
    private final Set<ExternalLutFolder> externalSources = new HashSet<>();
    /**
     * External sources waiting to be copied, guarded by synchronizing on the set itself.
     * updateExternalFolders takes a snapshot of it and clears it.
     */
    private final Set<ExternalLutFolder> changedExternalSources = new HashSet<>();
    /**
     * Categories waiting for a rescan, guarded by synchronizing on the set itself. It starts with
     * every category, so the first update scans them all.
     */
    private final Set<LutCategory> changedCategories = new HashSet<>();

    /**
     * Maps each copied target path string to the target's last-modified time recorded after the
     * copy. It is shared by shipped and external copies and reloaded once, on the first update
     * run.
     */
    private final PersistentStore copyLog;
    /**
     * A single copier serves every source. Its per-pass state is reset before each source, and all
     * copies run one after another on the executor thread.
     */
    private final LutCopier copier;
    private final int delayMs;

    /**
     * Set before the reload, so a failed reload, e.g. because the log file doesn't exist yet, is
     * not retried on later runs.
     */
    private boolean copyLogLoaded = false;
    /**
     * Holds the most recently scheduled update task. scheduleUpdate swaps in the new task and
     * cancels the old one.
     */
    private AtomicReference<ScheduledFuture<?>> pendingUpdate = new AtomicReference<>(null);
    private AtomicBoolean updatePending = new AtomicBoolean(false);
    /**
     * Single thread, so update runs never overlap, and tree clearing, scanning and listener calls
     * all happen on this thread.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    @Inject
    public LutManager(AppStorage appStorage, EventBroker eventBus, DescriptiveMetadataManager metadataReader) {
        this(appStorage, eventBus, metadataReader, defaultDelay);
    }

    /**
     * Same setup as the injected constructor, but with a chosen debounce delay in place of
     * defaultDelay.
     */
    protected LutManager(AppStorage appStorage,
                         EventBroker eventBus,
                         DescriptiveMetadataManager metadataReader,
                         int delayMs) {
        this.eventBus = eventBus;
        this.metadataReader = metadataReader;
        this.delayMs = delayMs;

        // A failure to create the folder is only logged. Construction goes on, and later walks of
        // missing folders fail with IOException and are logged.
        lutRootFolder = appStorage.getDataStorage().getRoot().resolveFolder("LUTs");
        if (!lutRootFolder.exists()) {
            try {
                lutRootFolder.mkdirs();
            } catch (IOException e) {
                logger.warn("Couldn't create LUT base folder", e);
            }
        }

        lutFolder = FileHelper.resourceToFile(lutRootFolder);
        Folder shippedRoot = null;
        // If the property is unset or empty, if the path doesn't exist, or if opening it fails,
        // shippedRoot stays null and shippedFolders ends up empty.
        String shippedLutsDir = System.getProperty("lanteno.lut.dir");
        if (!Strings.isNullOrEmpty(shippedLutsDir)) {
            try {
                shippedRoot = FileVolume.open(new File(shippedLutsDir)).getRoot();
                if (!shippedRoot.exists()) {
                    shippedRoot = null;
                }
            } catch (IOException e) {
                logger.warn("Couldn't find shipped LUT directory, no shipped LUTs will be copied", e);
            }
        }

        // The log name starts with ".", and it sits in the root rather than in a category folder,
        // so the scanners never treat it as a LUT.
        copyLog = new PersistentStore(lutRootFolder.resolveFile(".lp-luts.json"));
        // The file filter accepts names whose extension is "cube" in any letter case, e.g.
        // "Look.CUBE", and the folder filter accepts every folder. Symlinks, hidden names and
        // include or exclude paths are checked separately in isIncluded.
        copier = new LutCopier(copyLog, (entry) ->
                Optional.ofNullable(FileHelper.getExtension(entry.getName()))
                        .map((ext) -> ext.toLowerCase(Locale.ENGLISH).equals("cube"))
                        .orElse(false),
                (folder) -> true);

        categoryFolders = ImmutableMap.copyOf(Arrays.stream(LutCategory.values())
                .collect(Collectors.toMap(c -> c, c -> lutRootFolder.resolveFolder(c.getDisplayName()))));
        // Creates every missing category folder except the monitor one. A failure is logged, and
        // that category's walks later fail and leave its tree empty.
        for (var e : categoryFolders.entrySet()) {
            // the monitor LUT folder is not created automatically
            if (e.getKey() != LutCategory.MONITOR_LUTS && !e.getValue().exists()) {
                try {
                    e.getValue().mkdirs();
                } catch (IOException ex) {
                    logger.warn("Couldn't create LUT folder {} for category {}", e.getValue(), e.getKey(), ex);
                }
            }
        }

        if (shippedRoot != null) {
            // Copied into a final local so the lambda below can capture it.
            final var root = shippedRoot;
            // Only categories whose folder exists in the shipped root get an entry; e.g. a shipped
            // root holding only "camera-luts" yields a map with just CAMERA_LUTS.
            shippedFolders = ImmutableMap.copyOf(Arrays.stream(LutCategory.values())
                    .map((c) -> Pair.of(c, root.resolveFolder(c.getFolderName())))
                    .filter((p) -> p.second.exists())
                    .collect(Collectors.toMap((p) -> p.first, (p) -> p.second)));
        } else {
            shippedFolders = ImmutableMap.of();
        }

        // Marks every category as changed so the first update run scans all of them.
        changedCategories.addAll(Arrays.asList(LutCategory.values()));

        lutTrees = ImmutableMap.copyOf(Arrays.stream(LutCategory.values())
                .collect(Collectors.toMap(c -> c, c -> new LutFolder())));
        categoryListeners = ImmutableMap.copyOf(Arrays.stream(LutCategory.values())
                .collect(Collectors.toMap(c -> c, c -> new ChangeNotifier<>())));
        // The LUT predicate rejects symlinks, names starting with "." and anything whose extension
        // is not "cube" in any letter case. The last predicate is true only for a folder that
        // holds at least one subfolder or LUT.
        categoryScanners = ImmutableMap.copyOf(Arrays.stream(LutCategory.values())
                .collect(Collectors.toMap(c -> c,
                        c -> new TreeBuildingVisitor<>(
                                () -> lutTrees.get(c),
                                LutFolder::create,
                                LutSource::create,
                                LutFolder::addLut,
                                LutFolder::addSubfolder,
                                FileObject::isFolder,
                                (entry) ->
                                        !entry.isSymbolicLink()
                                                && !entry.getName().startsWith(".")
                                                && Optional.ofNullable(FileHelper.getExtension(entry.getName()))
                                                .map((ext) -> ext.toLowerCase(Locale.ENGLISH).equals("cube"))
                                                .orElse(false),
                                (folder) -> folder.getSubfolders().size() > 0 || folder.getLuts().size() > 0
                        ))));
    }

    /**
     * Subscribes to mount changes and schedules the first run. Until that run finishes, after
     * delayMs, every tree is empty.
     */
    public void start() {
        eventBus.subscribe(this::onChangeEvent, MountChangeEvent.class);
        scheduleUpdate();
    }

    public void addExternalFolder(@Nonnull String name,
                                  @Nonnull LutCategory category,
                                  @Nonnull Folder folder) {
        addExternalFolder(name, category, folder, new String[] { }, new String[] { });
    }

    /**
     * The copy target is a subfolder named after the source inside the category folder; e.g. name
     * "Vendor" in CREATIVE_LUTS copies into "Creative LUTs/Vendor". If a source with the same name
     * and category is already registered, HashSet.add keeps the earlier entry, so the new folder
     * and filters are not stored.
     */
    public void addExternalFolder(@Nonnull String name,
                                  @Nonnull LutCategory category,
                                  @Nonnull Folder folder,
                                  @Nonnull String[] includes,
                                  @Nonnull String[] excludes) {
        var config = new ExternalLutFolder(name, category, folder, categoryFolders.get(category).resolveFolder(name),
                includes, excludes);
        externalSources.add(config);
        synchronized (changedExternalSources) {
            changedExternalSources.add(config);
        }
        scheduleUpdate();
    }

    /**
     * Removes every source with this name, whatever its category. No update is scheduled, so
     * copied LUTs stay in the category folder and its tree.
     */
    public void removeExternalFolder(String name) {
        var it = externalSources.iterator();
        while (it.hasNext()) {
            ExternalLutFolder folder = it.next();
            if (folder.getName().equals(name)) {
                // delete old lookup entries for that source
                for (String path : copyLog.readAll().keySet()) {
                    var tp = Path2.of(path);
                    // Only log entries whose path lies below the source's target path are
                    // removed. Copied files are not deleted here.
                    if (folder.getCategoryFolder().getPath().isAncestorOf(tp)) {
                        copyLog.remove(path);
                    }
                }
                it.remove();
            }
        }
    }

    @Nonnull
    public LutFolder getTree(LutCategory category) {
        return lutTrees.get(category);
    }

    @Nonnull
    public Folder getCategoryFolder(LutCategory category) {
        return categoryFolders.get(category);
    }

    public @Nonnull Folder getLutFolder() {
        return lutRootFolder;
    }

    /**
     * Tries in order an override, a sidecar file, then the video track's color gamma info.
     * Non-video items return empty before any of these. Any exception, e.g. from reading the
     * MediaFile extension, is logged and gives an empty result.
     */
    public @Nonnull Optional<Lut> findLut(LutCategory category, Entry mediaItem) {
        // only camera LUTs are detected automatically
        if (category != LutCategory.CAMERA_LUTS) {
            return Optional.empty();
        }

        try {
            if (mediaItem.getMimeType().getCategory() != MimeType.Category.VIDEO) {
                return Optional.empty();
            }

            // first: priority override for individual media file
            Optional<Lut> lut = this.findLutOverride(category, mediaItem);
            if (lut.isPresent()) {
                return lut;
            }

            // next: check for side car lut
            lut = this.findSidecarLut(category, mediaItem);
            if (lut.isPresent()) {
                return lut;
            }

            // next: check the media file's color gamma info to determine lut
            var mf = mediaItem.getExtension(MediaFile.class);
            String clg = mf.getVideoTrack().getColorGammaInfo();
            if (!Strings.isNullOrEmpty(clg)) {
                logger.debug("Found color gamma extra info {}", clg);
                // Example: a gamma info of "Log-C3" lowercases to "log-c3", contains "log-c", and
                // leads to a search of the camera tree for a LUT with curve LOG_C and target curve
                // BT_709, of any gamut. Other non-empty values fall through to an empty result.
                if (clg.toLowerCase(Locale.ENGLISH).contains("log-c") || clg.toLowerCase(Locale.ENGLISH).contains("logc")) {
                    lut = findLutByMetadata(null, TransferCurve.LOG_C, null, TransferCurve.BT_709);
                    return lut;
                }
            }
        } catch (Exception e) {
            logger.warn("Could not extract video metadata", e);
        }

        return Optional.empty();
    }

    public Optional<Lut> findLutOverride(LutCategory category, Entry mediaItem) {
        // subclasses can override this to supply a LUT for an individual item
        return Optional.empty();
    }

    /**
     * Each candidate is the media name without its extension plus one listed extension, looked up
     * in the media item's own folder. The first candidate that exists and loads wins. A load
     * failure is logged and the next extension is tried.
     */
    public Optional<Lut> findSidecarLut(LutCategory category, Entry mediaItem) {
        String baseName = FileHelper.removeExtension(mediaItem.getName());
        // check for sidecar lut
        String[] extensions = sidecarExtensions.getOrDefault(category, new String[] { });
        for (var ext : extensions) {
            String name = baseName + ext;
            var candidate = mediaItem.getFolder().resolveFile(name);
            if (candidate.exists()) {
                try {
                    return Optional.of(LutSource.create(candidate, LutSource.Origin.SIDECAR));
                } catch (Exception e) {
                    logger.warn("LUT item not found {}", candidate);
                }
            }
        }
        return Optional.empty();
    }

    public boolean isUpdatePending() {
        return updatePending.get();
    }

    /**
     * Waits for the executor to terminate for at most the given timeout. An interrupt is logged
     * and the method returns.
     */
    public void awaitUpdates(long timeout, TimeUnit unit) {
        try {
            executor.awaitTermination(timeout, unit);
        } catch (InterruptedException e) {
            logger.warn("Wait for LUT update interrupted", e);
        }
    }

    /**
     * A "file:" URI is loaded straight from disk with origin EXTERNAL. A malformed URI or an
     * unreadable file is logged and gives empty. Any other string is matched against LUT ids in
     * the category tree.
     */
    public Optional<Lut> findLutByPath(LutCategory category, String path) {
        if (path.startsWith("file:")) {
            try {
                return Optional.of(LutSource.create(FileHelper.asItem(new File(URI.create(path))), LutSource.Origin.EXTERNAL));
            } catch (Exception e) {
                logger.warn("LUT file not found: {}", path);
                return Optional.empty();
            }
        } else {
            return findLutInTree(lutTrees.get(category), path);
        }
    }

    /**
     * A null or none option gives empty, and an embedded option is logged and gives empty. A
     * metadata option is first turned into a concrete option, and the result is then resolved as
     * automatic, sidecar or an id or path.
     */
    public Optional<Lut> findLutForSource(LutCategory category, LutOption opt, Entry mediaItem) {
        if (opt == null || opt.isNone()) {
            return Optional.empty();
        }
        if (opt.isEmbedded()) {
            logger.warn("Embedded LUTs not yet supported");
            return Optional.empty();
        }
        if (opt.isMetadata()) {
            String name = null;
            try {
                // mediaItem must be a ContentItem here, since the cast is unguarded. Only
                // IOException from the metadata reader is caught.
                DescriptiveMetaData md = metadataReader.getMetadata((ContentItem) mediaItem);
                if (md != null) {
                    if (category == LutCategory.CAMERA_LUTS) {
                        // Only CAMERA_LUTS reads the camera LUT name. Both CREATIVE_LUTS and
                        // MONITOR_LUTS read the creative LUT name.
                        name = md.getCameraLut();
                    } else {
                        name = md.getCreativeLut();
                    }
                }
            } catch (IOException e) {
                logger.debug("Error obtaining descriptive metadata to derive lut source for item {}", ObjectLabels.label((Object) mediaItem));
            }
            if (Strings.isNullOrEmpty(name)) {
                // without metadata, camera LUTs default to automatic, others to none
                if (category == LutCategory.CAMERA_LUTS) {
                    opt = LutOption.automatic();
                } else {
                    opt = LutOption.none();
                }
            } else {
                opt = LutOption.of(name);
            }
        }
        if (opt.isAutomatic()) {
            return this.findLut(category, mediaItem);
        } else if (opt.isSidecar()) {
            return this.findSidecarLut(category, mediaItem);
        } else {
            return findLutByPath(category, opt.getId());
        }
    }

    /**
     * Null arguments match anything. The first match in depth-first order wins, with a folder's
     * own LUTs before its subfolders.
     */
    public Optional<Lut> findLutByMetadata(@Nullable ColorGamut gamut,
                                           @Nullable TransferCurve curve,
                                           @Nullable ColorGamut targetGamut,
                                           @Nullable TransferCurve targetCurve) {
        // only camera LUTs are searched
        return findLutInTreeByMetadata(lutTrees.get(LutCategory.CAMERA_LUTS), gamut, curve, targetGamut, targetCurve);
    }

    public void addListener(final LutCategory category, final ChangeListener<LutFolder> listener) {
        categoryListeners.get(category).addListener(listener);
    }

    /**
     * Removes the listener from every category, since listeners are registered per category.
     */
    public void removeListener(final ChangeListener<LutFolder> listener) {
        categoryListeners.values().forEach((n) -> n.removeListener(listener));
    }

    /**
     * Depth-first search that checks a folder's own LUTs before descending. If two LUTs share an
     * id, the one found first is returned.
     */
    private Optional<Lut> findLutInTree(LutFolder folder, String path) {
        for (var lut : folder.getLuts()) {
            if (path.equals(lut.getId())) {
                return Optional.of(lut);
            }
        }
        for (var f : folder.getSubfolders()) {
            var r = findLutInTree(f, path);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    private Optional<Lut> findLutInTreeByMetadata(LutFolder folder,
                                                  @Nullable ColorGamut gamut,
                                                  @Nullable TransferCurve curve,
                                                  @Nullable ColorGamut targetGamut,
                                                  @Nullable TransferCurve targetCurve) {
        for (var lut : folder.getLuts()) {
            if (matchesMetadata(lut, gamut, curve, targetGamut, targetCurve)) {
                return Optional.of(lut);
            }
        }
        for (var f : folder.getSubfolders()) {
            var r = findLutInTreeByMetadata(f, gamut, curve, targetGamut, targetCurve);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    /**
     * Each non-null criterion must equal the LUT's value, and a LUT that lacks the value fails it.
     * Example: curve LOG_C and targetCurve BT_709 with null gamuts match a LUT with those two
     * curves and any gamuts, but not one without a target curve.
     */
    private boolean matchesMetadata(Lut lut,
                                    @Nullable ColorGamut gamut,
                                    @Nullable TransferCurve curve,
                                    @Nullable ColorGamut targetGamut,
                                    @Nullable TransferCurve targetCurve) {
        if (gamut != null && lut.getGamut().orElse(null) != gamut) {
            return false;
        }
        if (curve != null && lut.getCurve().orElse(null) != curve) {
            return false;
        }
        if (targetGamut != null && lut.getTargetGamut().orElse(null) != targetGamut) {
            return false;
        }
        if (targetCurve != null && lut.getTargetCurve().orElse(null) != targetCurve) {
            return false;
        }
        return true;
    }

    /**
     * Runs on the event bus thread. It schedules an update only when the change touches a category
     * folder or an external source.
     */
    private void onChangeEvent(MountChangeEvent event) {

        // flag as scheduled for change
        boolean changedFile = this.markChangedFiles(event);

        // schedule update
        if (changedFile) {
            logger.debug("Received {}, scheduling LUT update", event);
            this.scheduleUpdate();
        }
    }

    /**
     * Resolves the event path from the mount's root. A category is marked when the changed item is
     * its folder or lies below it, and this is only checked for items inside the LUT root. A write
     * to the copy log sits in the root but outside every category, so it marks nothing. External
     * sources are matched against their source folder, not their copy target.
     */
    private boolean markChangedFiles(MountChangeEvent event) {
        MountPoint mount = event.getMountPoint();
        boolean selectedChanges = false;
        try {
            FileObject changedItem = mount.getRoot().getRoot().resolveTo(event.getPath());
            if (changedItem != null) {
                File f = FileHelper.resourceToFile(changedItem);

                // changes in our folder
                Set<LutCategory> catset = new HashSet<>();
                if (FileHelper.isAncestor(lutFolder, f)) {
                    for (var e : categoryFolders.entrySet()) {
                        File catFile = FileHelper.resourceToFile(e.getValue());
                        if (catFile.equals(f) || FileHelper.isAncestor(catFile, f)) {
                            catset.add(e.getKey());
                        }
                    }
                }

                if (catset.size() > 0) {
                    synchronized (changedCategories) {
                        changedCategories.addAll(catset);
                        selectedChanges = true;
                    }
                }

                // changes in custom folders
                Set<ExternalLutFolder> actset = new HashSet<>();
                for (var cust : externalSources) {
                    File catFile = FileHelper.resourceToFile(cust.getFolder());
                    if (catFile.equals(f) || FileHelper.isAncestor(catFile, f)) {
                        actset.add(cust);
                    }
                }

                if (actset.size() > 0) {
                    synchronized (changedExternalSources) {
                        changedExternalSources.addAll(actset);
                        selectedChanges = true;
                    }
                }
            }
        } catch (IOException e) {
            logger.error("Error checking for change in LUT folder", e);
        }
        return selectedChanges;
    }

    /**
     * Because the changed sets accumulate independently, cancelling a waiting task loses no work:
     * the replacing task picks up every mark. Cancelling with false lets a run that has already
     * started finish, and the new task follows it on the same thread.
     */
    private void scheduleUpdate() {
        // lets do the update on another thread
        updatePending.set(true);
        var task = executor.schedule(() -> {

            if (!copyLogLoaded) {
                try {
                    copyLogLoaded = true;
                    copyLog.reload();
                } catch (IOException e) {
                    logger.debug("LUT copy log couldn't be loaded because it probably doesn't exist yet", e);
                }
            }

            // Copies run before the rescan, so files copied in this run appear in the rescanned
            // trees.
            Set<LutCategory> changeSet = new HashSet<>();

            // shipped LUTs
            changeSet.addAll(copyShippedLuts());

            // external folders
            changeSet.addAll(updateExternalFolders());

            // rescan categories that received copies
            synchronized (changedCategories) {
                changedCategories.addAll(changeSet);
            }

            // update
            changeSet.addAll(updateCategories());

            // update pending flag
            ScheduledFuture<?> future = pendingUpdate.get();
            updatePending.set(!future.isCancelled() && future.isDone());

            // notify listeners (order of categories unspecified)
            for (LutCategory category : changeSet) {
                logger.debug("Reporting change to category {}", category);
                // Listeners get a null old value and the live tree, on the executor thread. Every
                // rescanned category is reported, even if its content did not change.
                categoryListeners.get(category).fire(null, getTree(category));
            }
        }, delayMs, TimeUnit.MILLISECONDS);

        // cancel pending task (if any)
        var pending = pendingUpdate.getAndSet(task);
        // Only the newest task stays scheduled. If the old task has already finished, cancel has
        // no effect.
        if (pending != null) {
            pending.cancel(false);
        }
    }

    /**
     * Takes a snapshot of the changed categories and clears them under the lock, so marks that
     * arrive during the scan go to the next run. Each tree is cleared before its walk, so a failed
     * walk leaves that tree empty. The snapshot is returned even for categories whose walk failed.
     */
    private Set<LutCategory> updateCategories() {

        Stopwatch sw = Stopwatch.createStarted();
        Set<LutCategory> pending;
        synchronized (changedCategories) {
            pending = ImmutableSet.copyOf(changedCategories);
            changedCategories.clear();
        }

        for (LutCategory category : pending) {
            lutTrees.get(category).clear();
            try {
                Folder lutFolder = categoryFolders.get(category);
                lutFolder.walk(categoryScanners.get(category));
            } catch (IOException e) {
                logger.warn("Couldn't read LUT folder {}, no LUTs will be available!", category);
            }
        }
        logger.debug("LUTs updated in {}", sw.stop());
        return pending;
    }

    /**
     * Walks every shipped category on every run, not only changed ones. The copy log makes
     * unchanged files skip. No stale deletion happens here, and the copier's filters were cleared
     * by reset, so no include or exclude paths apply.
     */
    private Set<LutCategory> copyShippedLuts() {
        Stopwatch sw = Stopwatch.createStarted();
        Set<LutCategory> updatedCategories = new HashSet<>();
        for (var e : shippedFolders.entrySet()) {
            try {
                Folder source = e.getValue();
                Folder target = categoryFolders.get(e.getKey());

                copier.reset();
                copier.loadPendingNames();
                source.walk(TreeOperations.copyTreeWithVisitor(target, copier));
                if (!copier.getCopiedNames().isEmpty()) {
                    updatedCategories.add(e.getKey());
                }
            } catch (IOException ex) {
                logger.warn("Couldn't read shipped LUT folder {}, no LUTs will be copied", e.getValue());
            }
        }
        logger.debug("Shipped LUTs updated in {}", sw.stop());
        return updatedCategories;
    }

    /**
     * Handles only the sources marked as changed. Each pass sets that source's filters, copies,
     * then deletes targets that were logged before but not visited in this pass. A category is
     * reported when anything was copied or deleted.
     */
    private Set<LutCategory> updateExternalFolders() {
        Stopwatch sw = Stopwatch.createStarted();
        Set<LutCategory> updatedCategories = new HashSet<>();
        Set<ExternalLutFolder> pending;
        synchronized (changedExternalSources) {
            pending = ImmutableSet.copyOf(changedExternalSources);
            changedExternalSources.clear();
        }
        for (ExternalLutFolder cust : pending) {
            try {
                copier.reset();
                copier.loadPendingNames();
                copier.setExcludes(cust.getExcludes());
                copier.setIncludes(cust.getIncludes());
                // Files left out by the source's include or exclude paths are never visited, so
                // any earlier copies of them stay pending and are deleted by deleteStale below.
                cust.getFolder().walk(TreeOperations.copyTreeWithVisitor(cust.getCategoryFolder(), copier));
                Set<String> deleted = copier.deleteStale(cust.getCategoryFolder());
                if (!deleted.isEmpty() || !copier.getCopiedNames().isEmpty()) {
                    updatedCategories.add(cust.getCategory());
                }
            } catch (IOException e) {
                logger.warn("Couldn't copy from external LUT folder {}", cust.getFolder(), e);
            }
        }
        logger.debug("Externals updated in {}", sw.stop());
        return updatedCategories;
    }

    /**
     * The category of LUT. Each category has its own folder in the LUT storage.
     */
    public enum LutCategory {
        CAMERA_LUTS("Camera LUTs", "camera-luts"),
        CREATIVE_LUTS("Creative LUTs", "creative-luts"),
        MONITOR_LUTS("Monitor LUTs", "monitor-luts");

        /**
         * Used for the category's storage folder name under the LUT root.
         */
        private final String displayName;
        /**
         * Used for the category's source folder name inside the shipped directory.
         */
        private final String folderName;

        LutCategory(String displayName, String folderName) {
            this.displayName = displayName;
            this.folderName = folderName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getFolderName() {
            return folderName;
        }
    }

    /**
     * Pair visitor that filters each source and target pair and hands it to a copy visitor with
     * atomic transfer, replace-existing and mkdirs options. The required call order is reset,
     * loadPendingNames, any setIncludes or setExcludes, the walk, then getCopiedNames or
     * deleteStale. pendingNames starts as every log key and shrinks as targets are visited.
     * copiedNames collects the keys copied in the pass.
     */
    private static class LutCopier extends TreeOperations.AbstractPairVisitor implements TreeOperations.PairVisitor {
        private final PersistentStore copyLog;
        private final Predicate<Entry> itemFilter;
        private final Predicate<Folder> folderFilter;
        private final TreeOperations.PairVisitor delegate;
        private final Set<String> pendingNames = new HashSet<>();
        private final Set<String> copiedNames = new HashSet<>();
        private final List<Path2> excludes = new ArrayList<>();
        private final List<Path2> includes = new ArrayList<>();

        private LutCopier(final PersistentStore copyLog,
                          final Predicate<Entry> itemFilter,
                          final Predicate<Folder> folderFilter) {
            this.copyLog = copyLog;
            this.itemFilter = itemFilter;
            this.folderFilter = folderFilter;
            this.delegate = TreeOperations.copier(CopyOperation.create().withOptions(
                    CopyOperation.Option.ATOMIC_TRANSFER,
                    CopyOperation.Option.REPLACE_EXISTING,
                    CopyOperation.Option.MKDIRS));
        }

        /**
         * Also clears the include and exclude lists, so a pass run without setIncludes or
         * setExcludes has no path filters.
         */
        void reset() {
            copiedNames.clear();
            pendingNames.clear();
            excludes.clear();
            includes.clear();
        }

        void setExcludes(final Path2... paths) {
            excludes.clear();
            excludes.addAll(Arrays.asList(paths));
        }

        void setIncludes(final Path2... paths) {
            includes.clear();
            includes.addAll(Arrays.asList(paths));
        }

        /**
         * Copies the log keys, so entries removed from the log during the pass don't change this
         * set.
         */
        void loadPendingNames() {
            copiedNames.clear();
            pendingNames.clear();
            pendingNames.addAll(copyLog.readAll().keySet());
        }

        /**
         * Only names that parse to a path under targetFolder are considered, since the log also
         * holds entries for other categories and sources. Each one is resolved from the provider's
         * root.
         */
        Set<String> deleteStale(Folder targetFolder) {
            Set<String> deleted = new HashSet<>();
            // delete anything what was copied and then deleted in the source folder
            // anything in pendingNames was not copied for the current iteration
            // but was around last time
            for (String name : pendingNames) {
                try {
                    // we may have items that are from different categories,
                    // so we skip those
                    Path2 path = Path2.of(name);
                    if (targetFolder.getPath().isAncestorOf(path)) {
                        FileObject prev = targetFolder.getProvider().getRoot().resolveTo(path);
                        // An item that is missing or not a file is not deleted, and its log entry
                        // stays. A failure on one name is logged and the loop goes on to the next.
                        if (prev != null && prev.exists() && prev.isFile()) {
                            prev.delete();
                            deleted.add(name);
                            logger.debug("Deleted item {}", prev);
                            // remove the log entry so we don't accumulate a lot of paths
                            copyLog.remove(name);
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Deleting folder {} failed", name, e);
                }
            }
            return deleted;
        }

        public Set<String> getCopiedNames() {
            return copiedNames;
        }

        @Override
        protected void visitFilePair(Entry sourceItem, Entry targetItem) {
            if (!itemFilter.test(sourceItem) || !isIncluded(sourceItem)) {
                logger.debug("Filtering out item {}", sourceItem);
                return;
            }
            this.copyIfChanged(sourceItem, targetItem);
        }

        @Override
        protected void visitFolderPair(Folder sourceFolder, Folder targetFolder) {
            if (!folderFilter.test(sourceFolder) || !isIncluded(sourceFolder)) {
                logger.debug("Filtering out folder {}", sourceFolder);
                return;
            }
            this.copyIfChanged(sourceFolder, targetFolder);
        }

        /**
         * An empty include list lets everything through, and an exclude match overrides an include
         * match. Example: include "A" and exclude "A/old": "A/x.cube" passes, "A/old/y.cube"
         * fails, and "B/z.cube" fails. Paths are compared against the source item's path.
         */
        private boolean isIncluded(FileObject fob) {
            var fobPath = fob.getPath();
            boolean included = true;
            boolean excluded = false;

            // ignore symlinks and hidden files
            if (fob.isSymbolicLink() || fob.getName().startsWith(".")) {
                return false;
            }

            // An entry passes when an include path equals its path or is an ancestor of it, so
            // everything below an included folder passes. The exclude list uses the same test.
            if (!includes.isEmpty()) {
                included = includes.stream().anyMatch((s) -> s.equals(fobPath) || s.isAncestorOf(fobPath));
                logger.debug("isIncluded {}", included);
            }

            if (!excludes.isEmpty()) {
                excluded = excludes.stream().anyMatch((s) -> s.equals(fobPath) || s.isAncestorOf(fobPath));
                logger.debug("isExcluded {}", excluded);
            }

            return included && !excluded;
        }

        /**
         * The key is the target path, removed from pendingNames before any skip, so a skipped
         * target is not deleted as stale. A stored 0 means never copied. Examples with lastCopied
         * 1000: a missing target is skipped; a source modified at 900 is skipped; a source
         * modified at 1200 is copied if the target's time is 1000 and skipped if it is 1100. With
         * lastCopied 0, the copy happens unless an existing target is newer than 0.
         */
        private void copyIfChanged(FileObject sourceItem, FileObject targetItem) {
            long lastModified = sourceItem.getLastModified().getTime();
            String key = targetItem.getPath().toString();

            // seen in this pass, so it is not stale
            pendingNames.remove(key);

            long lastCopied = copyLog.getLong(key);
            boolean hasCopiedBefore = lastCopied != 0;
            boolean lastCopyOutdated = lastCopied < lastModified;
            boolean targetIsFile = targetItem.exists();

            // user had this file but later deleted it. we must not overwrite their change
            boolean deletedByUser = hasCopiedBefore && !targetIsFile;
            if (deletedByUser) {
                logger.debug("Skipping LUT file. Previously copied and removed by user: {} (last copied: {})", sourceItem, lastCopied);
                return;
            }

            // we have a previous copy with a more recent date time,
            // so no reason to copy again
            boolean hasCopiedSame = hasCopiedBefore && !lastCopyOutdated;
            if (hasCopiedSame) {
                logger.debug("Skipping LUT file. Previously copied and unchanged: {} (last copied: {})", sourceItem, lastCopied);
                return;
            }

            // user copied or changed this lut at a later point
            boolean lastModifiedByUser = targetItem.exists()
                    && targetItem.getLastModified().getTime() > lastCopied;
            if (lastModifiedByUser) {
                logger.debug("Skipping LUT file. Previously copied and modified by user: {} (last copied: {}; last modified: {})",
                        sourceItem, lastCopied, targetItem.getLastModified().getTime());
                return;
            }

            // copy if we didn't skip
            delegate.visit(sourceItem, targetItem);

            // The target's time after the copy is logged rather than the source's, so later checks
            // against the target's time treat this copy as unmodified.
            long actualLastModified = targetItem.getLastModified().getTime();

            logger.debug("Copied LUT to {}. Last copy date was {}, new modified date is {}",
                    targetItem, lastCopied, actualLastModified);

            copyLog.putLong(key, actualLastModified);

            copiedNames.add(key);
        }
    }

    /**
     * Configuration for one external source: its folder, the target folder under its category and
     * its include and exclude paths.
     */
    private static class ExternalLutFolder {
        @Nonnull
        private final String name;
        @Nonnull
        private final LutCategory category;
        @Nonnull
        private final Folder folder;
        @Nonnull
        private final Folder categoryFolder;
        @Nonnull
        private final Path2[] includes;
        @Nonnull
        private final Path2[] excludes;

        private ExternalLutFolder(@Nonnull String name,
                                  @Nonnull LutCategory category,
                                  @Nonnull Folder folder,
                                  @Nonnull Folder categoryFolder,
                                  @Nonnull String[] includes,
                                  @Nonnull String[] excludes) {
            this.name = name;
            this.category = category;
            this.folder = folder;
            this.categoryFolder = categoryFolder;
            // Filter strings are parsed into Path2 values once, at registration.
            this.includes = Arrays.stream(includes).map((s) -> Path2.of(s)).toArray(Path2[]::new);
            this.excludes = Arrays.stream(excludes).map((s) -> Path2.of(s)).toArray(Path2[]::new);
        }

        public @Nonnull String getName() {
            return name;
        }

        public @Nonnull LutCategory getCategory() {
            return category;
        }

        @Nonnull Folder getFolder() {
            return folder;
        }

        @Nonnull Folder getCategoryFolder() {
            return categoryFolder;
        }

        @Nonnull Path2[] getIncludes() {
            return includes;
        }

        @Nonnull Path2[] getExcludes() {
            return excludes;
        }

        /**
         * Compares only name and category, in line with hashCode. Folders and filters are ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ExternalLutFolder that = (ExternalLutFolder) o;

            if (!getName().equals(
                    that.getName())) {
                return false;
            }

            return getCategory() == that.getCategory();
        }

        @Override
        public int hashCode() {
            int result = getName().hashCode();
            result = 31 * result + getCategory().hashCode();
            return result;
        }
    }
}
