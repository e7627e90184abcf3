/*
 * Finds the LUT folders of the three NleApp targets and registers them with a StartupLauncher.
 * scheduleScan runs scanAll once on a background thread after 500 ms. Each finder resolves
 * candidate install paths under a root. registerLuts stores non-empty results in lutsByTarget and
 * registers them if that app's setting is on. syncTarget later re-reads the setting to register or
 * unregister one app, and hasLuts reports whether the scan found anything for it.
 */
package de.lanteno.mediatool.lutmenu;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.StartupLauncher;
import de.lanteno.platform.AppDirectories;
import de.lanteno.process.Platform;
import de.lanteno.content.FsNode;

import de.lanteno.content.Folder;
import de.lanteno.resource.volume.IndexStore;
import de.lanteno.resource.volume.Volume;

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
 * Locates the LUT folders of Final Cut Pro X, DaVinci Resolve and Premiere Pro and registers them
 * for syncing.
 *
 */
public class LutSyncService {

	private final static String SYNC_FCPX_KEY = "luts.syncFCPX";
	private final static String SYNC_RESOLVE_KEY = "luts.syncResolve";
	private final static String SYNC_PREMIERE_KEY = "luts.syncPremierePro";

	private static final Logger log = LoggerFactory.getLogger(LutSyncService.class);

	private static final int SCAN_DELAY_MS = 500;

	private final StartupLauncher lutApplier;

	private final DataStore settings;

	/**
	 * Tried in array order by findFirstExisting, each version replacing {versionString} in the
	 * Premiere paths.
	 */
	private final String[] premiereVersions;
	/**
	 * Each list holds segment arrays that are resolved against a search root; the first one that
	 * exists is used.
	 */
	private final List<String[]> windowsPremierePaths = new ArrayList<>();
	private final List<String[]> macPremierePaths = new ArrayList<>();

	private final List<String[]> windowsResolvePaths = new ArrayList<>();
	private final List<String[]> macResolvePaths = new ArrayList<>();

	private final List<String[]> fcpxPaths = new ArrayList<>();

	/**
	 * Only non-empty scan results are stored here, keyed by app; the scan thread writes the map
	 * and syncTarget reads it, both inside synchronized blocks.
	 */
	private final Map<NleApp, Map<LutCategory, LutLocation>> lutsByTarget = new HashMap<>();

	private ScheduledExecutorService scheduler;

	@Inject
	public LutSyncService(StartupLauncher lutApplier,
			CustomConfigLoader componentBuilder) {
		this.lutApplier = lutApplier;
		this.settings = componentBuilder.getSettings();

		premiereVersions = new String[] { "Adobe Premiere Pro CC 2018", "Adobe Premiere Pro CC 2017",
				"Adobe Premiere Pro CC 2016", "Adobe Premiere Pro CC 2015" };

		windowsPremierePaths.add(
				new String[] { "Program Files", "Adobe", "{versionString}", "Lumetri", "LUTs" });

		macPremierePaths.add(new String[] { "Applications", "{versionString}",
				"{versionString}" + ".app", "Contents", "Lumetri", "LUTs" });

		windowsResolvePaths.add(new String[] { "ProgramData", "Blackmagic Design", "DaVinci Resolve",
				"Support", "LUT" });
		macResolvePaths.add(new String[] { "Library", "Application Support", "Blackmagic Design",
				"DaVinci Resolve", "LUT" });

		fcpxPaths.add(new String[] { "Library", "Application Support", "ProApps" });

		// Gives each app's sync setting a default of true, which registerLuts and syncTarget read
		// through getBoolean.
		for (NleApp app : NleApp.values()) {
			settings.setDefault(app.getSettingKey(), true);
		}
		scheduler = Executors.newSingleThreadScheduledExecutor();
	}

	public void scheduleScan() {
		scheduler.schedule(this::scanAll, SCAN_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	public void syncTarget(NleApp target) {
		Map<LutCategory, LutLocation> map;
		synchronized (lutsByTarget) {
			map = lutsByTarget.get(target);
		}
		// The map comes from the last scan; an empty map means there is nothing to register or
		// unregister.
		if (map.isEmpty()) {
			return;
		}
		if (settings.getBoolean(target.getSettingKey())) {
			log.debug("Syncing LUTs for {}", target);
			map.forEach((c, l) -> lutApplier.register(target.getId(), c, l.resource,
					l.creativePaths, l.cameraPaths));
		} else {
			log.debug("Stopping to sync LUTs for {}", target);
			// unregister takes only the app ID, so it is called once per stored category with the
			// same argument.
			map.forEach((c, l) -> lutApplier.unregister(target.getId()));
		}
	}

	public Map<NleApp, Map<LutCategory, LutLocation>> getLutsByTarget() {
		return lutsByTarget;
	}

	public boolean hasLuts(NleApp target) {
		// Returns false both before the scan stores anything for the target and when none of its
		// folders exist, since empty maps are never stored.
		return lutsByTarget.containsKey(target) && !lutsByTarget.get(target).isEmpty();
	}

	private void scanAll() {
		// Shuts the executor down as the scan starts; this running task still completes and the
		// thread then ends.
		if (scheduler != null) {
			scheduler.shutdown();
			scheduler = null;
		}

		registerLuts(NleApp.FCPX, findFcpxLuts());
		registerLuts(NleApp.DAVINCI_RESOLVE, findResolveLuts());
		registerLuts(NleApp.PREMIERE_PRO, findPremiereLuts());
	}

	private void registerLuts(NleApp target, Map<LutCategory, LutLocation> lutMap) {
		// An empty result leaves any earlier entry for the target in lutsByTarget unchanged.
		if (!lutMap.isEmpty()) {
			lutMap.forEach((c, l) -> log.debug("Found {} LUTs for category {} at {}", target.name(), c, l));
			if (settings.getBoolean(target.getSettingKey())) {
				lutMap.forEach(
						(c, l) -> lutApplier.register(target.getId(), c, l.resource, l.creativePaths,
								l.cameraPaths));
			}
			synchronized (lutsByTarget) {
				lutsByTarget.put(target, lutMap);
			}
		}
	}

	private Map<LutCategory, LutLocation> findPremiereLuts() {
		try {
			// Searched under the file-system root, trying every version name in each platform
			// path.
			return findFirstExisting(Volume.create(getSearchRoot()).getLocation(),
					Platform.isMac() ? macPremierePaths : windowsPremierePaths, premiereVersions)
							.map((root) -> {
								try {
									// If IndexStore.resolve or creating the volume fails with
									// IOException, the folder that was found is used as it is.
									return Volume.create(IndexStore.resolve(root))
											.getLocation();
								} catch (IOException e) {
									return root;
								}
							})
							.map((base) -> {
								Map<LutCategory, LutLocation> map = new HashMap<>();
								Folder technicalPath = base.resolve("Technical");
								// Each category is added only if its subfolder exists, and both
								// are built through forCamera, so neither carries sub-paths.
								if (technicalPath.exists()) {
									map.put(LutCategory.CAMERA_LUTS, LutLocation.forCamera(technicalPath));
								}
								Folder creativePath = base.resolve("Creative");
								if (creativePath.exists()) {
									map.put(LutCategory.CREATIVE_LUTS,
											LutLocation.forCamera(creativePath));
								}
								return ImmutableMap.copyOf(map);
							})
							.orElseGet(ImmutableMap::of);
		} catch (IOException e1) {
			log.warn("Could not create volume to look for Premiere Pro install location", e1);
			return ImmutableMap.of();
		}
	}

	private Map<LutCategory, LutLocation> findFcpxLuts() {
		// Searched only on macOS, and under the user's home folder rather than the file-system
		// root.
		if (!Platform.isMac()) {
			return ImmutableMap.of();
		}
		try {
			return findFirstExisting(Volume.create(getUserHome()).getLocation(), fcpxPaths, null)
					.map((root) -> {
						try {
							return Volume.create(IndexStore.resolve(root)).getLocation();
						} catch (IOException e) {
							return root;
						}
					})
					.map((base) -> {
						Map<LutCategory, LutLocation> map = new HashMap<>();
						Folder cameraLutPath = base.resolve("Camera LUTs");
						if (cameraLutPath.exists()) {
							map.put(LutCategory.CAMERA_LUTS, LutLocation.forCamera(cameraLutPath));
						}
						Folder userLutPath = base.resolve("Custom LUTs");
						if (userLutPath.exists()) {
							map.put(LutCategory.CREATIVE_LUTS, LutLocation.forCamera(userLutPath));
						}
						return ImmutableMap.copyOf(map);
					})
					.orElseGet(ImmutableMap::of);
		} catch (IOException e1) {
			log.warn("Could not create volume to look for FCPX install location", e1);
			return ImmutableMap.of();
		}
	}

	private Map<LutCategory, LutLocation> findResolveLuts() {
		try {
			return findFirstExisting(Volume.create(getSearchRoot()).getLocation(),
					Platform.isMac() ? macResolvePaths : windowsResolvePaths, null)
							.map((root) -> {
								try {
									return Volume.create(IndexStore.resolve(root))
											.getLocation();
								} catch (IOException e) {
									return root;
								}
							})
							.map((base) -> ImmutableMap.of(
									LutCategory.CAMERA_LUTS,
									LutLocation.forCameraWithPaths(base, "/Film Looks"),
									LutCategory.CREATIVE_LUTS,
									LutLocation.forCreative(base, "/Film Looks")))
							.orElseGet(ImmutableMap::of);
		} catch (IOException e1) {
			log.warn("Could not create volume to look for Resolve install location", e1);
			return ImmutableMap.of();
		}
	}

	// "{versionString}" in a path is replaced by each of the given versions
	private Optional<Folder> findFirstExisting(@Nonnull Folder base,
			@Nonnull List<String[]> paths,
			@Nullable String[] versions) {
		// Each path yields one candidate per version, or only itself when there are no versions.
		// E.g. one Premiere path with four versions gives four arrays, such as Program
		// Files/Adobe/<version>/Lumetri/LUTs. These are resolved against base in order, and the
		// first one that exists wins.
		return paths.stream().flatMap((p) -> {
			if (versions != null && versions.length != 0) {
				return Arrays.stream(versions).map((v) -> {
					return Arrays.stream(p).map((s) -> {
						// replaceAll treats $ and backslash in a version string as special
						// replacement characters.
						return s.replaceAll("\\{versionString}", v);
					}).toArray((size) -> {
						return new String[size];
					});
				});
			} else {
				return Stream.of(new String[][] { p });
			}
		}).map(base::resolve)
				.filter(FsNode::exists).findFirst();
	}

	@Nonnull
	private File getSearchRoot() {
		File[] roots = FileSystemView.getFileSystemView().getRoots();
		File root;
		// Starts from the first FileSystemView root, or from the app data folder if there are
		// none, then climbs the parents to the top; e.g. C:\Users\me\Desktop ends as C:\.
		if (roots.length > 0) {
			root = new File(roots[0].getPath());
		} else {
			root = getFallbackRoot();
		}
		File next = root.getParentFile();
		while (next != null) {
			root = next;
			next = root.getParentFile();
		}
		log.debug("Found root {}", root);
		return root;
	}

	private File getFallbackRoot() {
		return AppDirectories.getAppDataDirectory(getAppName());
	}

	private File getUserHome() {
		return new File(System.getProperty("user.home"));
	}

	private String getAppName() {
		String appName = System.getProperty("de.lanteno.app.storage.appName");
		// Throws IllegalStateException when the property is missing; this is reached only through
		// the fallback branch of getSearchRoot.
		Preconditions.checkState(appName != null,
				"No app name set, use system property de.lanteno.app.storage.appName");
		return appName;
	}

}
