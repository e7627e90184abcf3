/*
 * Keeps the LUT library under app storage. It copies shipped LUTs and registered external folders
 * into one folder per category, builds an in-memory tree for each category from those folders, and
 * notifies that category's listeners after each rebuild. All work runs on a single-thread
 * scheduler, and scheduleUpdate debounces requests by cancelling the previously scheduled run.
 * Change events and registrations only mark categories or external folders as pending; the next
 * run drains those sets. start() subscribes to change events and triggers the first run.
 */
package de.lanteno.media.components.lut;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.ListenerList;
import de.lanteno.base.Pair;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Visitors;
import de.lanteno.file.FileUtils;
import de.lanteno.file.FileVolume;
import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.FileDataStore;
import de.lanteno.support.events.EventBus;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.PathChangedEvent;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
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
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LutManager {

	static final Logger LOG = LoggerFactory.getLogger(LutManager.class);
	private static final int DEFAULT_DELAY_MS = 1000;

	private final EventBus eventBus;
	private final Map<LutCategory, LutFolder> categoryTrees;
	private final Map<LutCategory, FolderTreeBuilder< LutFolder, LutItem>> categoryLoaders;
	private final File lutDir;
	private final Folder baseFolder;
	private final ImmutableMap<LutCategory, Folder> categoryFolders;
	private final ImmutableMap<LutCategory, Folder> shippedFolders;
	private final ImmutableMap<LutCategory, ListenerList<LutFolder>> categoryListeners;
	/**
	 * Compared by name and category, so re-adding the same pair keeps the first instance in this
	 * set.
	 */
	private final Set<ExternalLutFolder> externalFolders = new HashSet<>();
	/**
	 * External folders to copy on the next run. Both pending sets are guarded by synchronizing on
	 * the set itself.
	 */
	private final Set<ExternalLutFolder> pendingExternalFolders = new HashSet<>();
	/**
	 * Categories whose tree must be rebuilt. It starts with every category so the first run builds
	 * all trees.
	 */
	private final Set<LutCategory> pendingCategories = new HashSet<>();
	private final FileDataStore copyLog;

	private final LutFileCopier fileCopier;
	private final int updateDelayMs;
	/**
	 * Set before loading, so the log is loaded once on the update thread and a failed load is not
	 * retried.
	 */
	private boolean copyLogLoaded = false;
	/**
	 * Holds the most recently scheduled run so that a newer request can cancel it.
	 */
	private AtomicReference<ScheduledFuture<?>> scheduledUpdate = new AtomicReference<>(null);
	private AtomicBoolean updating = new AtomicBoolean(false);
	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	@Inject
	public LutManager(final AppStorage appStorage, final EventBus eventBus) {
		this(appStorage, eventBus, DEFAULT_DELAY_MS);
	}

	/**
	 * delayMs is the debounce delay before a scheduled run starts; the public constructor passes
	 * 1000.
	 */
	protected LutManager(final AppStorage appStorage, final EventBus eventBus, final int delayMs) {
		this.eventBus = eventBus;
		this.updateDelayMs = delayMs;

		this.baseFolder = appStorage.getSystemAppStorage().getRoot().resolveFolder("LUTs");
		if (!baseFolder.exists()) {
			try {
				baseFolder.create();
			} catch (Exception e) {
				LOG.warn("Couldn't create LUT base folder", e);
			}
		}
		this.lutDir = FileUtils.fromResource(baseFolder);

		Folder shippedDir = null;
		// Shipped LUTs come only from the directory named by this property. An unset, empty,
		// missing or unopenable directory leaves shippedFolders empty.
		String sysLutDir = System.getProperty("lanteno.lut.dir");
		if (!Strings.isNullOrEmpty(sysLutDir)) {
			try {
				shippedDir = FileVolume.open(new File(sysLutDir)).getRoot();
				if (!shippedDir.exists()) {
					shippedDir = null;
				}
			} catch (Exception e) {
				LOG.warn("Couldn't find shipped LUT directory, no shipped LUTs will be copied", e);
			}
		}

		// The log is bound to its file here but is loaded only on the first scheduled run.
		this.copyLog = new FileDataStore(baseFolder.resolveFile(".lp-luts.json"));
		// Only files with a .cube extension, in any letter case, are copied; a name without an
		// extension yields false. Every folder passes.
		this.fileCopier = new LutFileCopier(
			this.copyLog,
			item -> Optional.ofNullable(FileUtils.getExtension(item.getName()))
				.map(ext -> ext.toLowerCase(Locale.ENGLISH).equals("cube"))
				.orElse(false),
			folder -> true);

		// Category folders use the display name, for example LUTs/Camera LUTs, while shipped
		// subfolders use the folder name, for example camera-luts.
		this.categoryFolders = ImmutableMap.copyOf(Arrays.stream(LutCategory.values())
			.collect(Collectors.toMap(
				category -> category,
				category -> baseFolder.resolveFolder(category.getDisplayName()))));

		for(Map.Entry<LutCategory, Folder> entry : this.categoryFolders.entrySet()) {
			// Do not check monitor LUTS
			if (entry.getKey() == LutCategory.MONITOR_LUTS) {
				continue;
			}
			if (!entry.getValue().exists()) {
				try {
					entry.getValue().create();
				} catch (Exception e) {
					LOG.warn("Couldn't create LUT folder {} for category {}", entry.getValue(), entry.getKey(), e);
				}
			}
		}

		if (shippedDir != null) {
			final Folder sharedDirFinal = shippedDir;
			// Only categories whose shipped subfolder exists get an entry, so updateShippedLuts
			// visits just those.
			this.shippedFolders = ImmutableMap.copyOf(Arrays.stream(LutCategory.values())
				.map(category -> Pair.of(category, sharedDirFinal.resolveFolder(category.getFolderName())))
				.filter(pair -> pair.second.exists())
				.collect(Collectors.toMap(pair -> pair.first, pair -> pair.second)));
		}
		else {
			this.shippedFolders = ImmutableMap.of();
		}

		this.pendingCategories.addAll(Arrays.asList(LutCategory.values()));
		// One tree object per category lasts for the manager's lifetime. Updates clear and refill
		// it, and listeners always receive this same instance.
		this.categoryTrees = ImmutableMap.copyOf(Arrays.stream(LutCategory.values())
			.collect(Collectors.toMap(category -> category, category -> new LutFolder())));
		this.categoryListeners = ImmutableMap.copyOf(Arrays.stream(LutCategory.values())
			.collect(Collectors.toMap(category -> category, category -> new ListenerList<>())));
		// Each loader fills its own category tree. The predicates reject hidden and non-.cube
		// items, flag symlinks, and test whether a folder has any subfolders or items.
		this.categoryLoaders = ImmutableMap.copyOf(Arrays.stream(LutCategory.values())
			.collect(Collectors.toMap(category -> category, category -> new FolderTreeBuilder<>(
				() -> categoryTrees.get(category),
				LutFolder::create,
				LutSource::create,
				LutFolder::addItem,
				LutFolder::addSubfolder,
				item -> item.isSymlink(),
				item -> !item.isHidden() &&
					Optional.ofNullable(FileUtils.getExtension(item.getName()))
						.map(ext -> ext.toLowerCase(Locale.ENGLISH).equals("cube"))
						.orElse(false),
				folder -> folder.getSubfolders().size() > 0 || folder.getItems().size() > 0
			))));

	}

	/**
	 * Change events are handled only after this call; it also schedules the initial copy and
	 * build.
	 */
	public void start() {
		this.eventBus.subscribe(this::onFileChanged, PathChangedEvent.class);
		scheduleUpdate();
	}

	public void addExternalFolder(@Nonnull String name, @Nonnull LutCategory category, @Nonnull Folder sourceFolder) {
		addExternalFolder(name, category, sourceFolder, new String[]{}, new String[]{});
	}

	public void addExternalFolder(@Nonnull String name, @Nonnull LutCategory category, @Nonnull Folder sourceFolder, @Nonnull String[] includes, @Nonnull String[] excludes) {
		// The target is a subfolder named after the external folder inside the category folder, so
		// the name alone decides where LUTs land.
		ExternalLutFolder externalFolder = new ExternalLutFolder(name, category, sourceFolder, categoryFolders.get(category).resolveFolder(name), includes, excludes);
		this.externalFolders.add(externalFolder);
		synchronized (pendingExternalFolders) {
			this.pendingExternalFolders.add(externalFolder);
		}
		scheduleUpdate();
	}

	/**
	 * Drops the log entries under the target folder, so later deletion passes ignore those copies.
	 * Copied files stay on disk, and no rebuild is scheduled here.
	 */
	public void removeExternalFolder(String name) {
		Iterator<ExternalLutFolder> iterator = this.externalFolders.iterator();
		while (iterator.hasNext()) {
			ExternalLutFolder folder = iterator.next();
			if (folder.getName().equals(name)) {
				for (String item : this.copyLog.getAll().keySet()) {
					FsPath path = FsPath.of(item);
					if (folder.getTargetFolder().getPath().isAncestorOf(path)) {
						this.copyLog.remove(item);
					}
				}
				iterator.remove();
			}
		}
	}

	@Nonnull
	public LutFolder getCategoryTree(LutCategory category) {
		return categoryTrees.get(category);
	}

	@Nonnull
	public Folder getCategoryFolder(final LutCategory category) { return categoryFolders.get(category); }

	@Nonnull
	public Folder getBaseFolder() {
		return baseFolder;
	}

	@Nonnull
	public Optional<LutItem> getLutForItem(LutCategory category, RegularFile item) {
		// Media is matched only against camera LUTs, and only for video files.
		if (category != LutCategory.CAMERA_LUTS) {
			return Optional.empty();
		}
		try {
			if (item.getContentType().getMediaType() != MediaType.VIDEO) {
				return Optional.empty();
			}
			Optional<LutItem> lut = findLutFromItem(category, item);
			if (lut.isPresent()) {
				return lut;
			}
			// As a fallback, a stream description containing log-c or logc, in any case, selects
			// the first camera LUT with a LOG_C curve and BT_709 color space, with any gamut.
			String gamma = item.adaptTo(MediaContainer.class).getMainVideoStream().getDescription();
			if (!Strings.isNullOrEmpty(gamma)) {
				LOG.debug("Found color gamma extra info {}", gamma);
				if (gamma.toLowerCase(Locale.ENGLISH).contains("log-c") ||
					gamma.toLowerCase(Locale.ENGLISH).contains("logc")) {
					return findCameraLut(null, TransferCurve.LOG_C, null, TransferCurve.BT_709);
				}
			}
		} catch (Exception e) {
			// Any failure while reading metadata gives an empty result instead of an exception.
			LOG.warn("Could not extract video metadata", e);
		}
		return Optional.empty();
	}

	public Optional<LutItem> findLutFromItem(LutCategory category, RegularFile item) {
		return Optional.empty();
	}

	public boolean isUpdating() {
		return this.updating.get();
	}

	public void awaitUpdates(final long time, final TimeUnit timeUnit) {
		try {
			executor.awaitTermination(time, timeUnit);
		} catch (InterruptedException e) {
			LOG.warn("Wait for LUT update interrupted", e);
		}
	}

	public Optional<LutItem> findLutByName(LutCategory category, String name) {
		// A name starting with file: is parsed as a URI and loaded straight from disk, bypassing
		// the tree; any failure gives an empty result. Other names are matched against item ids in
		// the category tree.
		if (name.startsWith("file:")) {
			try {
				return Optional.of(LutSource.create(FileUtils.toItem(new File(URI.create(name)))));
			} catch (Exception e) {
				LOG.warn("LUT file not found: {}", name);
				return Optional.empty();
			}
		}
		else {
			return findLutByName(categoryTrees.get(category), name);
		}
	}

	public Optional<LutItem> findCameraLut(@Nullable ColorGamut gamut,
										   @Nullable TransferCurve curve,
										   @Nullable ColorGamut outputGamut,
										   @Nullable TransferCurve colorSpace) {
		return findCameraLut(categoryTrees.get(LutCategory.CAMERA_LUTS), gamut, curve, outputGamut, colorSpace);
	}

	public void addListener(LutCategory category, ChangeListener2<LutFolder> listener) {
		categoryListeners.get(category).add(listener);
	}

	public void removeListener(ChangeListener2<LutFolder> listener) {
		categoryListeners.values().forEach(l -> l.remove(listener));
	}

	/**
	 * Depth-first: a folder's own items are checked before its subfolders, and the first match in
	 * that order wins.
	 */
	private Optional<LutItem> findLutByName(LutFolder folder, String name) {
		for(LutItem item : folder.getItems()) {
			if (name.equals(item.getId())) {
				return Optional.of(item);
			}
		}
		for(LutFolder sub : folder.getSubfolders()) {
			Optional<LutItem> result = findLutByName(sub, name);
			if (result.isPresent()) {
				return result;
			}
		}
		return Optional.empty();
	}

	private Optional<LutItem> findCameraLut(LutFolder folder,
											@Nullable ColorGamut gamut,
											@Nullable TransferCurve curve,
											@Nullable ColorGamut outputGamut,
											@Nullable TransferCurve colorSpace) {
		for(LutItem item : folder.getItems()) {
			if (matchesColorInfo(item, gamut, curve, outputGamut, colorSpace)) {
				return Optional.of(item);
			}
		}
		for(LutFolder sub : folder.getSubfolders()) {
			Optional<LutItem> result = findCameraLut(sub, gamut, curve, outputGamut, colorSpace);
			if (result.isPresent()) {
				return result;
			}
		}
		return Optional.empty();
	}

	/**
	 * A null criterion matches anything. A non-null criterion fails when the LUT lacks that value.
	 * Example: curve LOG_C with color space BT_709 matches a LUT with those two values whatever
	 * its gamuts, but not a LUT with no curve.
	 */
	private boolean matchesColorInfo(LutItem lut,
									 @Nullable ColorGamut gamut,
									 @Nullable TransferCurve curve,
									 @Nullable ColorGamut outputGamut,
									 @Nullable TransferCurve colorSpace) {
		if (gamut != null && lut.getGamut().orElse(null) != gamut) {
			return false;
		}
		if (curve != null && lut.getCurve().orElse(null) != curve) {
			return false;
		}
		if (outputGamut != null && lut.getOutputGamut().orElse(null) != outputGamut) {
			return false;
		}
		if (colorSpace != null && lut.getColorSpace().orElse(null) != colorSpace) {
			return false;
		}
		return true;
	}

	private void onFileChanged(PathChangedEvent event) {
		if (handleFileChange(event)) {
			LOG.debug("Received {}, scheduling LUT update", event);
			scheduleUpdate();
		}
	}

	private boolean handleFileChange(PathChangedEvent event) {
		MountPoint mountPoint = event.getMountPoint();
		boolean hasChanges = false;
		try {
			// The event path is resolved against its mount point's root; an unresolved node marks
			// nothing.
			FsNode node = mountPoint.getLocation().getRoot().resolveEntry(event.getRelativePath());
			if (node != null) {
				File changed = FileUtils.fromResource(node);
				Set<LutCategory> changedCategories = new HashSet<>();
				// A change to a category folder, or to anything below it, marks that category for
				// a rebuild. Other changes in the LUT base folder mark nothing.
				if (FileUtils.isAncestor(this.lutDir, changed)) {
					for(Map.Entry<LutCategory, Folder> cat : categoryFolders.entrySet()) {
						File catDir = FileUtils.fromResource(cat.getValue());
						if (catDir.equals(changed) || FileUtils.isAncestor(catDir, changed)) {
							changedCategories.add(cat.getKey());
						}
					}
				}
				if (changedCategories.size() > 0) {
					synchronized (pendingCategories) {
						this.pendingCategories.addAll(changedCategories);
						hasChanges = true;
					}
				}
				Set<ExternalLutFolder> changedExternals = new HashSet<>();
				// A change at or below an external source folder queues that folder for copying on
				// the next run.
				for(ExternalLutFolder folder : this.externalFolders) {
					File dir = FileUtils.fromResource(folder.getSourceFolder());
					if (dir.equals(changed) || FileUtils.isAncestor(dir, changed)) {
						changedExternals.add(folder);
					}
				}
				if (changedExternals.size() > 0) {
					synchronized (pendingExternalFolders) {
						this.pendingExternalFolders.addAll(changedExternals);
						hasChanges = true;
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and count as no change, so no update is scheduled.
			LOG.error("Error checking for change in LUT folder", e);
		}
		return hasChanges;
	}

	/**
	 * Each call schedules a run after updateDelayMs and cancels the one scheduled before, without
	 * interrupting a run that has started. The single-thread executor keeps runs from overlapping.
	 * Example: three calls within one second lead to a single run one delay after the last call.
	 */
	private void scheduleUpdate() {
		updating.set(true);
		ScheduledFuture<?> currently = this.scheduledUpdate.getAndSet(executor.schedule(() -> {

			if (!copyLogLoaded) {
				try {
					copyLogLoaded = true;
					copyLog.load();
				} catch (IOException e) {
					LOG.debug("LUT copy log couldn't be loaded because it probably doesn't exist yet", e);
				}
			}

			// Copying comes before rebuilding. Categories changed by copying join the pending set,
			// so applyPendingCategories rebuilds them together with categories marked by events.
			Set<LutCategory> affected = new HashSet<>();
			affected.addAll(updateShippedLuts());
			affected.addAll(updateExternalLuts());
			synchronized (this.pendingCategories) {
				this.pendingCategories.addAll(affected);
			}
			affected.addAll(applyPendingCategories());

			ScheduledFuture<?> update = scheduledUpdate.get();
			updating.set(!update.isCancelled() && update.isDone());

			// Listeners fire only after the rebuild, once per affected category, with null as the
			// first argument and the refreshed tree as the second.
			for (LutCategory category : affected) {
				LOG.debug("Reporting change to category {}", category);
				categoryListeners.get(category).fire(null, getCategoryTree(category));
			}
		}, updateDelayMs, TimeUnit.MILLISECONDS));
		if (null != currently) {
			currently.cancel(false);
		}
	}

	private Set<LutCategory> applyPendingCategories() {
		Stopwatch timer = Stopwatch.createStarted();
		Set<LutCategory> categories;
		// Taking the snapshot and clearing under the lock keeps any category marked during the
		// rebuild for the next run.
		synchronized (this.pendingCategories) {
			categories = ImmutableSet.copyOf(this.pendingCategories);
			this.pendingCategories.clear();
		}
		for(LutCategory category : categories) {
			// The tree is cleared before reading, so a category whose folder cannot be read ends
			// up empty.
			categoryTrees.get(category).clear();
			try {
				categoryFolders.get(category).accept(categoryLoaders.get(category));
			} catch (Exception e) {
				LOG.warn("Couldn't read LUT folder {}, no LUTs will be available!", category);
			}
		}
		LOG.debug("LUTs updated in {}", timer.stop());
		return categories;

	}

	private Set<LutCategory> updateShippedLuts() {
		Stopwatch timer = Stopwatch.createStarted();
		Set<LutCategory> changed = new HashSet<>();

		for(Map.Entry<LutCategory, Folder> catEntry : this.shippedFolders.entrySet()) {
			try {
				Folder source = catEntry.getValue();
				Folder target = this.categoryFolders.get(catEntry.getKey());
				// No deletion pass follows for shipped LUTs, so a LUT removed from the shipped
				// folder keeps its copy and its log entry. A category counts as changed only when
				// something was copied.
				fileCopier.reset();
				fileCopier.loadExistingNames();
				source.accept(Visitors.copyTree(target, fileCopier));
				if (!fileCopier.getCopiedNames().isEmpty()) {
					changed.add(catEntry.getKey());
				}
			} catch (Exception e) {
				LOG.warn("Couldn't read shipped LUT folder {}, no LUTs will be copied", catEntry.getValue());
			}
		}

		LOG.debug("Shipped LUTs updated in {}", timer.stop());
		return changed;
	}

	private Set<LutCategory> updateExternalLuts() {
		Stopwatch timer = Stopwatch.createStarted();
		Set<LutCategory> changed = new HashSet<>();

		Set<ExternalLutFolder> externals;
		// Snapshot and clear, so folders queued during the copy are handled by the next run.
		synchronized(this.pendingExternalFolders) {
			externals = ImmutableSet.copyOf(this.pendingExternalFolders);
			this.pendingExternalFolders.clear();
		}

		for(ExternalLutFolder externalFolder : externals) {
			try {
				fileCopier.reset();
				// The order matters: reset and load, then set patterns, then traverse, then
				// delete. deleteRemovedNames relies on the traversal having struck off every key
				// it visited.
				fileCopier.loadExistingNames();
				fileCopier.setExcludePatterns(externalFolder.getExcludes());
				fileCopier.setIncludePatterns(externalFolder.getIncludes());
				externalFolder.getSourceFolder().accept(
					Visitors.copyTree(
						externalFolder.getTargetFolder(),
						fileCopier));
				Set<String> removed = fileCopier.deleteRemovedNames(externalFolder.getTargetFolder());
				// A deletion alone also counts as a change, so the tree is rebuilt without the
				// removed LUT.
				if (!removed.isEmpty() || !fileCopier.getCopiedNames().isEmpty()) {
					changed.add(externalFolder.getCategory());
				}
			} catch (Exception e) {
				LOG.warn("Couldn't copy from external LUT folder {}", externalFolder.getSourceFolder(), e);
			}
		}

		LOG.debug("Externals updated in {}", timer.stop());
		return changed;
	}

}
