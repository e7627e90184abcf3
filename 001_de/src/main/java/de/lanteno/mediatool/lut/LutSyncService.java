/*
 * Looks for the LUT folders of Final Cut Pro, DaVinci Resolve and Premiere Pro on the local disk
 * and registers them with the LUT manager as external folders. scheduleSync runs one scan on a
 * background thread after half a second. Each finder tries fixed path templates and maps the
 * subfolders it finds to LUT categories. publishLuts records what was found for each app under a
 * lock on lutsByApp. applyLuts later adds or removes an app's folders according to its sync flag,
 * and every flag is set to true when the service is created.
 */
package de.lanteno.mediatool.lut;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import de.lanteno.datastore.DataStore;
import de.lanteno.content.FsNode;
import de.lanteno.content.Folder;
import de.lanteno.file.FileUtils;
import de.lanteno.file.FileVolume;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.process.AppDirectories;
import de.lanteno.process.Platform;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.swing.filechooser.FileSystemView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the LUT folders of external editing apps and syncs them into the LUT manager.
 */
public class LutSyncService {

    private static final String SYNC_FCPX_KEY = "luts.syncFCPX";
    private static final String SYNC_RESOLVE_KEY = "luts.syncResolve";
    private static final String SYNC_PREMIERE_KEY = "luts.syncPremierePro";
    private static final Logger LOG = LoggerFactory.getLogger(LutSyncService.class);
    private static final int SYNC_DELAY_MS = 500;

    private final LutManager lutApplier;
    private final DataStore lutSettings;
    private final String[] premiereProductNames;
    /**
     * Path templates, each a list of path segments below a root; {versionString} is replaced by
     * each Premiere product name in turn.
     */
    private final List<String[]> windowsPremierePaths = new ArrayList<>();
    private final List<String[]> macPremierePaths = new ArrayList<>();
    private final List<String[]> windowsResolvePaths = new ArrayList<>();
    private final List<String[]> macResolvePaths = new ArrayList<>();
    private final List<String[]> macFcpxPaths = new ArrayList<>();
    /**
     * Found locations per app, written by the scan thread and read by applyLuts, both under a lock
     * on this map. An app with nothing found has no entry.
     */
    private final Map<EditorApp, Map<LutCategory, LutLocation>> lutsByApp = new HashMap<>();
    private ScheduledExecutorService scheduler;

    @Inject
    public LutSyncService(LutManager lutApplier, CustomConfigLoader configLoader) {
        this.lutApplier = lutApplier;
        this.lutSettings = configLoader.getSettings();
        // Tried in this order, so the first listed product whose folder exists wins.
        premiereProductNames = new String[] { "Adobe Premiere Pro CC 2018", "Adobe Premiere Pro CC 2017", "Adobe Premiere Pro CC 2016", "Adobe Premiere Pro CC 2015" };
        windowsPremierePaths.add(new String[] { "Program Files", "Adobe", "{versionString}", "Lumetri", "LUTs" });
        macPremierePaths.add(new String[] { "Applications", "{versionString}", "{versionString}.app", "Contents", "Lumetri", "LUTs" });
        windowsResolvePaths.add(new String[] { "ProgramData", "Blackmagic Design", "DaVinci Resolve", "Support", "LUT" });
        macResolvePaths.add(new String[] { "Library", "Application Support", "Blackmagic Design", "DaVinci Resolve", "LUT" });
        macFcpxPaths.add(new String[] { "Library", "Application Support", "ProApps" });

        // Every app starts with syncing on, stored as a transient setting.
        for (EditorApp app : EditorApp.values()) {
            lutSettings.putTransientBoolean(app.getSyncKey(), true);
        }

        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Runs scanAll once on the scheduler thread after SYNC_DELAY_MS.
     */
    public void scheduleSync() {
        scheduler.schedule(this::scanAll, SYNC_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Applies the app's current sync flag to its stored locations. When the flag is on, each
     * category folder is added again. When it is off, the app's external folders are removed by
     * display name, once per stored category. An app that was never found does nothing.
     */
    public void applyLuts(EditorApp app) {
        Map<LutCategory, LutLocation> luts;
        synchronized (lutsByApp) {
            luts = lutsByApp.get(app);
        }

        if (luts != null && !luts.isEmpty()) {
            if (lutSettings.getBoolean(app.getSyncKey())) {
                LOG.debug("Syncing LUTs for {}", app);
                luts.forEach((cat, lutLocation) -> lutApplier.addExternalFolder(app.getDisplayName(), cat, lutLocation.node, lutLocation.creativeFolders, lutLocation.cameraFolders));
            } else {
                LOG.debug("Stopping to sync LUTs for {}", app);
                luts.forEach((cat, lutLocation) -> lutApplier.removeExternalFolder(app.getDisplayName()));
            }
        }
    }

    public Map<EditorApp, Map<LutCategory, LutLocation>> getLutsByApp() {
        return lutsByApp;
    }
    
    public boolean hasLuts( EditorApp app ) {
    	return lutsByApp.containsKey( app ) && !lutsByApp.get( app ).isEmpty();
    }

    private void scanAll() {
        // Shuts down and drops the scheduler on the first scan, so its worker thread ends once
        // this scan finishes.
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }

        // Scans in this order; each app's result is published before the next scan starts.
        publishLuts(EditorApp.FCPX, findFcpxLuts());
        publishLuts(EditorApp.DAVINCI_RESOLVE, findResolveLuts());
        publishLuts(EditorApp.PREMIERE_PRO, findPremiereLuts());
    }

    private void publishLuts(EditorApp app, Map<LutCategory, LutLocation> locations) {
        // Empty results are not stored, so hasLuts stays false and applyLuts does nothing for that
        // app.
        if (!locations.isEmpty()) {
            locations.forEach((cat, lutLocation) -> LOG.debug("Found {} LUTs for category {} at {}", app.name(), cat, lutLocation));

            if (lutSettings.getBoolean(app.getSyncKey())) {
                locations.forEach((cat, lutLocation) -> lutApplier.addExternalFolder(app.getDisplayName(), cat, lutLocation.node, lutLocation.creativeFolders, lutLocation.cameraFolders));
            }

            synchronized (lutsByApp) {
                lutsByApp.put(app, locations);
            }
        }
    }

    /**
     * Searches below the filesystem root, for example "Program Files/Adobe/Adobe Premiere Pro CC
     * 2018/Lumetri/LUTs" on Windows, then maps Technical to camera LUTs and Creative to creative
     * LUTs. Any failure to open the volume is logged and yields an empty map.
     */
    private Map<LutCategory, LutLocation> findPremiereLuts() {
        try {
            return findFirstExisting(FileVolume.open(findRootDirectory()).getRoot(),
                Platform.isMac() ? macPremierePaths : windowsPremierePaths, premiereProductNames)
                .map(lutRoot -> {
                    // Reopens the found folder as its own volume; if that fails, the folder from
                    // the root volume is kept.
                    try {
                        return FileVolume.open(FileUtils.fromResource(lutRoot)).getRoot();
                    } catch (Exception e) {
                        return lutRoot;
                    }
                })
                .map(lutRoot -> {
                    Map<LutCategory, LutLocation> luts = new HashMap<>();
                    Folder lutLocation = lutRoot.resolveFolder("Technical");
                    if (lutLocation.exists()) {
                        luts.put(LutCategory.CAMERA_LUTS, LutLocation.of(lutLocation));
                    }
                    lutLocation = lutRoot.resolveFolder("Creative");
                    if (lutLocation.exists()) {
                        luts.put(LutCategory.CREATIVE_LUTS, LutLocation.of(lutLocation));
                    }
                    return ImmutableMap.copyOf(luts);
                })
                .orElseGet(ImmutableMap::of);
        } catch (Exception e) {
            LOG.warn("Could not create volume to look for Premiere Pro install location", e);
            return ImmutableMap.of();
        }
    }

    /**
     * Mac only: looks in Library/Application Support/ProApps under the user's home, mapping Camera
     * LUTs to camera and Custom LUTs to creative.
     */
    private Map<LutCategory, LutLocation> findFcpxLuts() {
        if (!Platform.isMac()) {
            return ImmutableMap.of();
        }

        try {
            return findFirstExisting(FileVolume.open(getUserHome()).getRoot(), macFcpxPaths, null)
                .map(lutRoot -> {
                    try {
                        return FileVolume.open(FileUtils.fromResource(lutRoot)).getRoot();
                    } catch (Exception e) {
                        return lutRoot;
                    }
                })
                .map(lutRoot -> {
                    Map<LutCategory, LutLocation> luts = new HashMap<>();
                    Folder lutLocation = lutRoot.resolveFolder("Camera LUTs");
                    if (lutLocation.exists()) {
                        luts.put(LutCategory.CAMERA_LUTS, LutLocation.of(lutLocation));
                    }
                    lutLocation = lutRoot.resolveFolder("Custom LUTs");
                    if (lutLocation.exists()) {
                        luts.put(LutCategory.CREATIVE_LUTS, LutLocation.of(lutLocation));
                    }
                    return ImmutableMap.copyOf(luts);
                })
                .orElseGet(ImmutableMap::of);

        } catch (Exception e) {
            LOG.warn("Could not create volume to look for FCPX install location", e);
            return ImmutableMap.of();
        }
    }

    private Map<LutCategory, LutLocation> findResolveLuts() {
        try {
            return findFirstExisting(FileVolume.open(findRootDirectory()).getRoot(),
                Platform.isMac() ? macResolvePaths : windowsResolvePaths,
                null)
                .map(lutRoot -> {
                    try {
                        return FileVolume.open(FileUtils.fromResource(lutRoot)).getRoot();
                    } catch (Exception e) {
                        return lutRoot;
                    }
                })
                .map(lutRoot -> ImmutableMap.of(LutCategory.CAMERA_LUTS, LutLocation.withCameraFolders(lutRoot, "/Film Looks"),
                        LutCategory.CREATIVE_LUTS, LutLocation.withCreativeFolders(lutRoot, "/Film Looks")))
                .orElseGet(ImmutableMap::of);
        } catch (Exception e) {
            LOG.warn("Could not create volume to look for Resolve install location", e);
            return ImmutableMap.of();
        }
    }

    // expands {versionString} with each replacement and returns the first folder that exists
    private Optional<Folder> findFirstExisting(@Nonnull Folder root, @Nonnull List<String[]> checkPaths,
        @Nullable String[] replaceStrings) {
        // Paths form the outer loop and replacements the inner one, so every product name is tried
        // for the first template before the next template. Without replacements, each template is
        // used as it stands.
        return checkPaths.stream()
            .flatMap(checkPath -> replaceStrings != null && replaceStrings.length != 0 ? Arrays
                .stream(replaceStrings).map(replaceString -> Arrays.stream(checkPath)
                    .map(seg -> seg.replaceAll("\\{versionString}", replaceString))
                    .toArray(String[]::new))
                : Stream.of(new String[][] { checkPath }))
            .map(path -> root.resolveFolder(path)).filter(FsNode::exists).findFirst();
    }

    /**
     * Starts from the first root reported by FileSystemView, or from the app storage directory if
     * there is none, and walks up parents until none is left, so the result is a filesystem root.
     */
    @Nonnull
    private File findRootDirectory() {
        File[] roots = FileSystemView.getFileSystemView().getRoots();
        File rootNode;
        if (roots.length > 0) {
            rootNode = new File(roots[0].getPath());
        } else {
            rootNode = getStorageDirectory();
        }

        // walk up to the topmost parent
        File parent = rootNode.getParentFile();
        while (parent != null) {
            rootNode = parent;
            parent = rootNode.getParentFile();
        }

        LOG.debug("Found root {}", rootNode);
        return rootNode;
    }

    private File getStorageDirectory() {
        return AppDirectories.forAppName(getAppName());
    }

    private File getUserHome() {
        return new File(System.getProperty("user.home"));
    }

    /**
     * Throws IllegalStateException when the property is unset; this is reached only when
     * FileSystemView reports no roots.
     */
    private String getAppName() {
        String res = System.getProperty("de.lanteno.app.storage.appName");
        Preconditions.checkState(res != null,
            "No app name set, use system property de.lanteno.app.storage.appName");
        return res;
    }
}
