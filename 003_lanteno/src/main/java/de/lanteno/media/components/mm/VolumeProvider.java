/*
 * Serves one volume as a media provider. It answers index queries limited to that volume, keeps
 * per-volume settings in an XML file under the volume root, and feeds a priority queue of index
 * requests that a single background worker drains. Folder and item requests first queue any
 * missing ancestor folders at one priority level higher, then enter the queue ordered by priority
 * and submission sequence. The worker started by execute() hands each request to the
 * VolumeProviderService, buffers item results per original request, and commits and publishes them
 * in batches along with STARTED and FINISHED run events. A separate single-thread executor runs
 * asynchronous update checks keyed by path. Event-bus subscriptions made in the constructor
 * republish state on mount changes and shut everything down when a ProviderView event names this
 * provider; with noIndex set, no worker or executor exists and every submission is dropped.
 */
package de.lanteno.media.components.mm;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.base.DebugDumps;
import de.lanteno.base.Pair;
import de.lanteno.content.Entry;
import de.lanteno.content.FileObject;
import de.lanteno.content.Folder;
import de.lanteno.content.MimeType;
import de.lanteno.content.OutputSink;
import de.lanteno.content.Path;
import de.lanteno.content.Volume;
import de.lanteno.content.ResourceException;
import de.lanteno.file.FileHelper;
import de.lanteno.file.FileVolume;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.inject.event.EventSubscriber;
import de.lanteno.inject.permission.PermissionChecker;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.components.index.IndexRequest.RequestKind;
import de.lanteno.media.components.index.VolumeIndexRunEvent.RunEventType;
import de.lanteno.media.components.index.VolumeResourceEvent.ResourceEventType;
import de.lanteno.media.components.index.VolumeService.MetadataKind;
import de.lanteno.media.components.index.VolumeService.VolumeLocation;
import de.lanteno.media.components.index.QueryBuilder;
import de.lanteno.media.components.index.SearchResults;
import de.lanteno.xml.XmlDocuments;

/**
 * Media provider backed by a volume. Index requests are queued and worked off
 * by a background thread.
 */
class VolumeProvider implements MediaProvider {

	/**
	 * Shared by all instances and created under the MediaProvider interface's name, so logging
	 * configured for MediaProvider also covers this class.
	 */
	protected static Logger logger = LoggerFactory.getLogger(MediaProvider.class);

	/**
	 * Backing index service. Every query, delete, commit and per-request indexing step is
	 * delegated to it, and it also supplies policy overrides and the item and folder limits the
	 * worker checks.
	 */
	private final VolumeProviderService indexer;

	private final EventBroker eventBus;

	/**
	 * Scanned by isAvailable() for a mount point whose UUID equals mountPointPath.
	 */
	private final AbstractVolumeRegistry mountPoints;

	/**
	 * Gates every use of the settings file: configure() and reset() do nothing without
	 * Feature.VOLUME_SETTINGS, while readSettings() and writeSettings() throw
	 * IllegalStateException.
	 */
	private final PermissionChecker features;

	/**
	 * Returned as the display name and used as the folder-id criterion when querying or clearing
	 * this volume's index entries.
	 */
	private final String volumeId;

	/**
	 * Compared with MountPoint.getUuid() in isAvailable(), so it must hold the mount point UUID in
	 * the form the registry reports.
	 */
	private final String mountPointPath;

	private final Volume volume;

	/**
	 * May be null; createDefaultSettings() then falls back to the provider type reported by the
	 * volume's mount point.
	 */
	@Nullable
	private final ProviderType provider;

	/**
	 * Layered settings (explicit, pending from an ancestor folder's file, default) built once in
	 * the constructor and then changed in place by configure(), reset() and readSettings().
	 */
	private final VolumeSettings settings;

	private final VolumeLocation group;

	/**
	 * Counted down once by the worker after its loop ends; terminate() blocks on it.
	 */
	private final CountDownLatch shutdownLatch = new CountDownLatch(1);

	/**
	 * Source of increasing sequence numbers for folder requests, used to keep submission order
	 * among requests of equal priority.
	 */
	private final AtomicLong requestSequence = new AtomicLong();

	/**
	 * When true there is no worker or executor and all queue submissions are ignored; the event
	 * subscriptions and the settings still work.
	 */
	private final boolean noIndex;

	/**
	 * Runtime override set by setReindexMode(); null lets getReindexMode() fall through to the
	 * service and then to the settings.
	 */
	private ReindexMode indexPolicy = null;

	/**
	 * Runtime override set by setStoreType(); null lets getStoreType() fall through to the service
	 * and then to the settings.
	 */
	private StoreType storagePolicy = null;

	/**
	 * Set by the ProviderView handler before shutdown; refresh() and setCurrentPath() check it and
	 * stop publishing cleared-index events once it is set.
	 */
	private boolean terminated;

	/**
	 * Determine whether a path in the file system should be indexed.
	 */
	private Predicate<FileObject> filter;

	/**
	 * Only the starting size: PriorityBlockingQueue grows without bound, so offer() never blocks
	 * or rejects. The queue puts higher priority first and then lower sequence first, so priority
	 * 5 runs before priority 3, and of two priority 5 requests the one with sequence 7 runs before
	 * the one with sequence 9.
	 */
	private static final int QUEUE_INITIAL_CAPACITY = 200;

	/**
	 * The worker commits and publishes buffered item events once more than this many item results
	 * (added, modified and removed together) are waiting, for example at the 51st.
	 */
	private static final int BATCH_SIZE = 50;

	// @formatter:off
	private static final Comparator<IndexRequest> REQUEST_ORDER =
	Ordering.compound(
		Lists.<Comparator<IndexRequest>>newArrayList(
			(p1, p2) -> Integer.compare(p2.getPriority(), p1.getPriority()),
			Comparator.comparingLong(IndexRequest::getSequence)));
	// @formatter:on

	private PriorityBlockingQueue<IndexRequest> queue = new PriorityBlockingQueue<>(QUEUE_INITIAL_CAPACITY,
			REQUEST_ORDER);

	/**
	 * Null until execute() runs, and stays null when noIndex is set; finalize() checks it for a
	 * live worker.
	 */
	private Thread workerThread;

	/**
	 * True if thread is working off the queue.
	 */
	private volatile boolean indexing = false;

	/**
	 * Set when the STARTED run event is published; the worker's 200 ms flush window counts from
	 * the later of this time and its last flush.
	 */
	private long indexingStartTime = 0;

	/**
	 * Tracks whether a STARTED event is outstanding, so publishIndexState() emits one STARTED and
	 * then one FINISHED for each busy period.
	 */
	private boolean startedReported = false;

	/**
	 * Single-thread executor for asynchronous update checks, null when noIndex is set. Its monitor
	 * also guards pendingChecks.
	 */
	private final ExecutorService updateExecutor;

	/**
	 * Latest check future per path. It is written only while the updateExecutor monitor is held,
	 * in enqueueAsync() and flush().
	 */
	private Map<Path, Future<Void>> pendingChecks = new HashMap<>();

	/**
	 * Constructor for a volume provider.
	 */
	VolumeProvider(String id, String mountPointPath, Volume volume, @Nullable ProviderType provider,
			VolumeLocation group, boolean noIndex, VolumeService service,
			EventBroker eventBus, AbstractVolumeRegistry mountPoints, PermissionChecker features) {

		// All null checks run before any field is set or any subscription is made, so a null
		// argument fails with NullPointerException and leaves nothing registered.
		Preconditions.checkNotNull(id, "id is null");
		Preconditions.checkNotNull(volume, "volume is null");
		Preconditions.checkNotNull(group, "group is null");
		Preconditions.checkNotNull(mountPointPath, "mountpoint is null");

		this.volumeId = id;
		this.mountPointPath = mountPointPath;
		this.volume = volume;
		this.provider = provider;
		this.group = group;
		this.noIndex = noIndex;
		// The cast requires the passed service to be a VolumeProviderService; any other
		// implementation fails here with ClassCastException.
		this.indexer = (VolumeProviderService) service;
		this.eventBus = eventBus;
		this.mountPoints = mountPoints;
		this.features = features;
		// Must stay after volume, provider and features are assigned, because
		// createDefaultSettings() reads all three.
		this.settings = createDefaultSettings();

		// Decides whether a file object may be indexed. enqueue() and indexAncestors() apply it to
		// each folder on a path, and getFilter() hands it to callers.
		this.filter = f -> {

			try {
				// && binds tighter than ||, so this is true for a regular file that is also a
				// symbolic link, or for any name starting with a dot, such as .DS_Store or a
				// .cache folder.
				boolean isHiddenFile = f.isRegularFile() && f.isSymbolicLink()
						|| f.getName().startsWith(".");

				if (isHiddenFile)
					return false;

				// A name matching any of the service's supported file type wildcards is rejected.
				// Folders are included, because this check runs before the folder check.
				for (String filePattern : service.getSupportedFileTypes())
					if (FileHelper.matchesWildcard(f.getName(), filePattern, true))
						return false;

				// Folders that passed the name checks are accepted whatever their content.
				if (f.isFolder())
					return true;

				// While the service reports that it is indexing, every remaining file is accepted
				// without a MIME type lookup.
				if (service.isIndexing())
					return true;

				// Otherwise the MIME type decides. Only the video, audio and image categories
				// pass, and MimeType.arriraw is excluded even when its category is one of these.
				Entry file = FileObject.toEntry(f);

				MimeType mt = file.getMimeType();

				MimeType.Category category = mt.getCategory();

				boolean isMediaFile = MimeType.Category.VIDEO == category
						|| MimeType.Category.AUDIO == category || MimeType.Category.IMAGE == category;

				isMediaFile &= !isHiddenFile;
				isMediaFile &= MimeType.arriraw != mt;

				return isMediaFile;

			} catch (IOException e) {
				// An I/O failure while inspecting the file rejects it instead of letting the
				// exception escape the predicate.
				logger.warn("Failed filtering {}", ObjectLabels.label(f), e);
				return false;
			}
		};

		// Every subscription handle is collected here so the ProviderView handler below can
		// unsubscribe all of them, itself included, since its handle is added once subscribe()
		// returns.
		List<EventSubscriber> subscriptions = new ArrayList<>();

		/*
		 * Update provider state on mount point events regarding our volume.
		 */
		subscriptions.add(eventBus.subscribe(e -> {
			VolumeProvider self = this;

			// Mount point additions or removals for the same volume republish this provider's
			// state as an indexer view event.
			if ((e instanceof MountPointAddedEvent
					|| e instanceof MountPointRemovedEvent)
					&& e.getMountPoint().isSameVolume(volume)) {
				logger.debug(VolumeService.INDEX_CONTROL_FLOW_MARKER,
						"Publishing state event for {} due to event {}",
						self.getName(), e);
				eventBus.publish(ResourceViewFactory.newIndexer(self));
			}
		}, MountPointEvent.class));

		subscriptions.add(eventBus.subscribe(e -> {
			VolumeProvider self = this;

			// Resource events for other providers are ignored. For this provider, only root
			// folders being added or removed republish its state.
			if (!e.getProvider().equals(self))
				return;

			if ((e.getType() == ResourceEventType.FOLDERS_ADDED
					&& e.getPaths().stream().anyMatch(p -> p.equals(Path.ROOT)))
					|| (e.getType() == ResourceEventType.FOLDERS_REMOVED
							&& e.getPaths().stream().anyMatch(p -> p.equals(Path.ROOT))))
			{
				logger.debug(VolumeService.INDEX_CONTROL_FLOW_MARKER,
						"Publishing state event for {} due to event {}",
						self.getName(), e);
				eventBus.publish(ResourceViewFactory.newIndexer(self));
			}
		}, VolumeResourceEvent.class));

		// Tracking ancestor changes needs java.io.File paths, so the subscription is registered
		// only for file-backed volumes.
		if (this.getFileSystem() instanceof FileVolume) {

			/*
			 * Respond if a parent folder of our volume changes
			 */
			subscriptions.add(eventBus.subscribe(e -> {
				MountPoint m = e.getMountPoint();

				try {
					// Resolves the changed path against the other mount point's root as a File,
					// then republishes state if that file is an ancestor of this volume's root.
					// For example, a change to /Volumes/Data affects a volume rooted at
					// /Volumes/Data/Media.
					File otherRoot = FileHelper.resourceToFile(
							m.getRoot().getRoot().copyTo(e.getPath()));

					if (FileHelper.isAncestor(otherRoot,
							FileHelper.resourceToFile(volume.getRoot())))
					{
						logger.debug(
								"Ancestor {} of {} changed, publishing state event, change event was {}",
								otherRoot, this.getName(), e);

						eventBus.publish(ResourceViewFactory.newIndexer(this));
					}

				} catch (IOException e1) {
					// A path that cannot be resolved to a File is only logged, and the event is
					// otherwise ignored.
					logger.debug("Error checking for parent folder change. Event: {}, mountpoint: {}", e, m, e1);
				}
			}, SourceFactory.class));
		}

		else {
			logger.debug("PathChangedEvent not supported for volume type {}", getFileSystem().getClass().getName());
		}

		subscriptions.add(eventBus.subscribe(e -> {

			if (!e.getProvider().equals(this))
				return;

			// Unsubscribing first stops further events from reaching this provider. terminate()
			// then blocks the delivering thread until the worker counts down shutdownLatch.
			subscriptions.forEach(eventBus::unsubscribe);

			// Set before terminate(), so refresh() and setCurrentPath() publish no cleared-index
			// events from here on.
			this.terminated = true;
			this.terminate();

		}, ProviderView.class));

		/*
		 * If the index is not created we are done at this point.
		 */
		if (noIndex) {
			// The field is final, so it must be assigned on this early-return path too; it stays
			// null.
			updateExecutor = null;
			return;
		}

		/*
		 * Executor that runs index update checks for regions of a file
		 * system.
		 */
		updateExecutor = Executors
				.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat(
						"Index Update Executor " + this.getName() + " (" + this.getDisplayName() + ")").build());
	}

	@Override
	public String getDisplayName() {
		// The volume id, which differs from getName(), the volume's own name.
		return volumeId;
	}

	String getMountPoint() {
		return mountPointPath;
	}

	@Override
	public String getName() {
		return volume.getName();
	}

	@Override
	public Volume getFileSystem() {
		return volume;
	}

	@Override
	public VolumeLocation getGroup() {
		return group;
	}

	@Override
	@Nullable
	public ProviderType getProviderType() {
		return provider;
	}

	@Override
	public boolean isAvailable() {

		// Available only while the registry lists a mount point whose UUID equals mountPointPath;
		// an empty registry gives false.
		for (MountPoint mp : mountPoints.getMountPoints())
			if (mp.getUuid().equals(mountPointPath))
				return true;

		return false;
	}

	@Override
	public boolean isWritable() {

		// For file volumes the root directory must exist on disk, while other volume types skip
		// that check. Both cases also require isAvailable().
		return (!(this.volume instanceof FileVolume) || FileHelper.resourceToFile(volume.getRoot()).exists())
				&& this.isAvailable();
	}

	@Override
	@Nonnull
	public StoreType getStoreType() {

		/*
		 * An explicitly set store type wins.
		 */
		if (this.storagePolicy != null)
			return this.storagePolicy;

		/*
		 * Then the policy of the service, then the volume settings.
		 */
		StoreType sourcePolicy = this.indexer.getTechnicalMetadataStoragePolicy(this);
		// A null from the service means it sets no policy for this provider, so the settings
		// decide.
		if (sourcePolicy != null)
			return sourcePolicy;

		return settings.getTechnicalPolicySetting().getEffectiveValue();
	}

	@Override
	@Nullable
	public StoreType getFallbackStoreType() {
		// Only the value explicitly held in the settings, or null. Unlike getStoreType(), this
		// ignores setStoreType() and the service.
		return settings.getTechnicalPolicySetting().getExplicitValue();
	}

	@Override
	@Nullable
	public Folder getCurrentFolder() {
		// The folder whose settings file supplied the pending technical policy, as recorded
		// through setPendingTechnicalPolicy() in readSettings().
		return settings.getTechnicalPolicySetting().getSourceFolder();
	}

	@Override
	@Nonnull
	public StoreType getDefaultStoreType() {
		return settings.getTechnicalPolicySetting().getDefaultValue();
	}

	@Override
	public void setStoreType(StoreType type) {
		this.storagePolicy = type;
	}

	@Override
	@Nonnull
	public ReindexMode getReindexMode() {

		// Same order as getStoreType(): first the runtime override, then the service's policy,
		// then the settings' effective value.
		if (this.indexPolicy != null)
			return this.indexPolicy;

		ReindexMode sourcePolicy = indexer.getIndexPolicy(this);

		if (sourcePolicy != null)
			return sourcePolicy;

		return settings.getIndexPolicySetting().getEffectiveValue();
	}

	@Override
	@Nullable
	public ReindexMode getReindexModeOverride() {
		return settings.getIndexPolicySetting().getExplicitValue();
	}

	@Override
	@Nullable
	public Folder getParentFolder() {
		return settings.getIndexPolicySetting().getSourceFolder();
	}

	@Override
	@Nonnull
	public ReindexMode getDefaultReindexMode() {
		return settings.getIndexPolicySetting().getDefaultValue();
	}

	@Override
	public void setReindexMode(ReindexMode mode) {
		this.indexPolicy = mode;
	}

	@Override
	public boolean isBusy() {
		// Reports the effective has-filesystem-events setting; writeSettings() stores this same
		// value under has-filesystem-events.
		return settings.getHasFileSystemEventsSetting().getEffectiveValue();
	}

	@Override
	@Nullable
	public Boolean getAutoReindex() {
		return settings.getHasFileSystemEventsSetting().getExplicitValue();
	}

	@Override
	@Nullable
	public Folder getSelectedFolder() {
		return settings.getHasFileSystemEventsSetting().getSourceFolder();
	}

	@Override
	public boolean isSyncing() {
		// The default has-filesystem-events value, which both branches of createDefaultSettings()
		// set to true.
		return settings.getHasFileSystemEventsSetting().getDefaultValue();
	}

	@Override
	public boolean isPaused() {
		// True when the settings location under the volume root is a directory rather than a file.
		return this.getLocation().isDirectory();
	}

	@Override
	@Nonnull
	public Entry getLocation() {
		// The volume's own settings file, <root>/.LP_Store/volume-settings.xml.
		return resolveSettingsFile(this.volume.getRoot());
	}

	@Nonnull
	public Entry resolveSettingsFile(@Nonnull Folder folder) {
		// reset() also uses this to find the same file name in each ancestor folder.
		return folder.resolveFile(".LP_Store", "volume-settings.xml");
	}

	@Override
	public void configure(@Nullable StoreType meta, @Nullable ReindexMode automatic, @Nullable Boolean sync) {

		// Without the feature the call does nothing, so no value is changed or persisted.
		if (!this.features.hasPermission(Feature.VOLUME_SETTINGS))
			return;

		// Each argument replaces the explicit value. writeSettings() then persists the result, or
		// deletes the file when hasPendingChanges() is false.
		this.settings.setTechnicalPolicy(meta);
		this.settings.setIndexPolicy(automatic);
		this.settings.setHasFileSystemEvents(sync);

		this.writeSettings();
	}

	@Override
	public void reset() {

		if (!this.features.hasPermission(Feature.VOLUME_SETTINGS))
			return;

		// Pending values from an earlier reset are dropped first, because readSettings() returns
		// at once while any pending source is present.
		this.settings.clearPending();

		// With a null source, values from the volume's own file become explicit settings.
		readSettings(getLocation(), null);

		// The ancestor scan starts at the parent of the folder the service returns for the volume
		// root. A null result skips both the scan and the write below.
		Folder f = indexer.getParentFolder(this.volume.getRoot());

		if (f == null)
			return;

		Folder folder = f.getParent();

		// Climbs one folder at a time until an ancestor's file has produced a pending value or no
		// parent is left. For folders F1 (no file) then F2 (with a file), F1 is read without
		// effect, F2 sets pending values, and F2's parent is never read.
		while (!this.settings.hasPendingSources() && folder != null) {
			readSettings(resolveSettingsFile(folder), folder);
			folder = folder.getParent();
		}

		// Rewrites the volume's own file from the merged state, or deletes it when
		// hasPendingChanges() is false.
		this.writeSettings();
	}

	@Nonnull
	private VolumeSettings createDefaultSettings() {

		Preconditions.checkNotNull(

				volume,
				"Volume not set. Make sure #getDefaultVolumeSettings is called after setting the volume to obtain the root mount point");

		// Provider-specific defaults apply only with the settings feature. Without it, or for any
		// other provider type, the defaults are local cache storage, manual reindexing and
		// filesystem events on.
		if (this.features.hasPermission(Feature.VOLUME_SETTINGS)) {

			// The provider passed to the constructor wins; otherwise the type reported by the
			// volume's mount point is used.
			ProviderType settings = this.provider != null
					? this.provider
					: this.getSettings().getSettings();

			if (settings != null)
				switch (settings) {
				// These provider types default to LP_STORE storage with reindexing on resource
				// events.
				case DROPBOX:
				case GOOGLE_DRIVE:
				case LUCIDLINK:
				case POSTLAB_DRIVE:
				case JELLYFISH:
					return new VolumeSettings(StoreType.LP_STORE, ReindexMode.REINDEX_ON_RESOURCE_EVENTS, true);
				default:
					break;
				}
		}

		return new VolumeSettings(StoreType.LOCAL_CACHE, ReindexMode.MANUAL, true);
	}

	@SneakyThrows
	void readSettings(@Nonnull Entry location, @Nullable Folder source) {

		// Unlike configure() and reset(), a missing feature is an error here and throws
		// IllegalStateException.
		Preconditions.checkState(this.features.hasPermission(Feature.VOLUME_SETTINGS),
				"Cannot read volume settings, feature not supported");

		// stop once a pending source has been found
		if (this.settings.hasPendingSources())
			return;

		// Anything that is not a regular file is skipped without error.
		if (!location.isRegularFile())
			return;

		// @SneakyThrows lets this checked IOException escape although the method declares none.
		if (!location.exists())
			throw new IOException(ObjectLabels.label((Object) location)
					+ " not readable, cannot read volume settings.");

		Element volumeSettingsRoot;
		try {
			// Parse errors surface as an IOException wrapping the JDOMException.
			volumeSettingsRoot = XmlDocuments.readDocumentFrom(location, "UTF-8", false)
					.getRootElement();
		} catch (JDOMException e) {
			throw new IOException("Error parsing settings file", e);
		}

		// read technical metadata storage policy
		if (this.settings.getTechnicalPolicySetting().isLoadable()) {

			// A blank or missing element leaves the setting unchanged, while an unknown name makes
			// StoreType.valueOf throw IllegalArgumentException.
			String mss = volumeSettingsRoot.getChildTextTrim(
					"technical-metadata-storage-policy");

			if (!Strings.isNullOrEmpty(mss)) {

				StoreType ms = StoreType.valueOf(mss);

				// A null source means the volume's own file, so the value becomes explicit. A
				// value from an ancestor's file is stored as pending together with that folder.
				if (source == null)
					this.settings.setTechnicalPolicy(ms);
				else
					this.settings.setPendingTechnicalPolicy(ms, source);
			}
		}

		// read index policy
		if (this.settings.getIndexPolicySetting().isLoadable()) {

			String policy = volumeSettingsRoot.getChildTextTrim("index-policy");

			if (!Strings.isNullOrEmpty(policy)) {
				// As with the storage policy, a name that matches no ReindexMode constant throws
				// IllegalArgumentException.
				ReindexMode automatic = ReindexMode.valueOf(policy);

				if (source == null)
					this.settings.setIndexPolicy(automatic);
				else
					this.settings.setPendingIndexPolicy(automatic, source);
			}
		}

		// read has filesystem events setting
		if (this.settings.getHasFileSystemEventsSetting().isLoadable()) {

			// Here only a missing element is ignored. Empty text counts as true, and anything else
			// goes through Boolean.parseBoolean, so "TRUE" gives true and "yes" gives false.
			String eventHandling = volumeSettingsRoot.getChildTextTrim("has-filesystem-events");

			if (eventHandling != null) {

				Boolean eve = eventHandling.equals("") ? true : Boolean.parseBoolean(eventHandling);

				if (source == null)
					this.settings.setHasFileSystemEvents(eve);
				else
					this.settings.setPendingHasFileSystemEvents(eve, source);
			}
		}
	}

	@SneakyThrows
	private void writeSettings() {

		Preconditions.checkNotNull(this.settings, "Volume settings cannot be null");

		Preconditions.checkState(this.features.hasPermission(Feature.VOLUME_SETTINGS),
				"Cannot write volume settings, feature not supported");

		// The target is always the volume's own file, never an ancestor's.
		Entry file = this.getLocation();
		Folder folder = file.getParent();

		// remove settings file if neither policy has a meaningful setting
		if (!this.settings.hasPendingChanges()) {

			// Deletion happens only when folder.isFile() and file.isRegularFile() both hold. A
			// failed delete is rethrown as IOException, and in every case the method returns
			// without writing.
			if (folder.isFile())
				if (file.isRegularFile())
					try {
						file.delete();

					} catch (IOException e) {
						throw new IOException("Cannot delete existing volume settings "
								+ ObjectLabels.label((Object) file));
					}

			return;
		}

		// ensure a folder for setting is present
		if (!folder.isFile())
			folder.mkdirs();

		// Writing goes ahead only if file.isDirectory() is true; otherwise an IOException names
		// the parent folder.
		if (!file.isDirectory())
			throw new IOException("Cannot write settings to " + ObjectLabels.label((Object) file.getParent()));

		/*
		 * Create content for volume settings
		 */
		Element root = new Element("volume-settings");

		// technical metadata storage policy
		if (this.settings.getTechnicalPolicySetting().isStorable()) {
			// Each element is written only when its setting is storable. It holds the value from
			// the getter, so runtime overrides from setStoreType() or a service policy are
			// persisted too.
			Element node = new Element("technical-metadata-storage-policy");
			node.setText(this.getStoreType().name());
			root.addContent(node);
		}

		// index policy
		if (this.settings.getIndexPolicySetting().isStorable()) {
			Element node = new Element("index-policy");
			node.setText(this.getReindexMode().name());
			root.addContent(node);
		}

		// has filesystem events setting
		if (this.settings.getHasFileSystemEventsSetting().isStorable()) {
			Element node = new Element("has-filesystem-events");
			node.setText(String.valueOf(this.isBusy()));
			root.addContent(node);
		}

		// write document
		Document settingsDocument = new Document(root);

		// OVERWRITE replaces an existing file, and ATOMIC asks the sink to write it in one step.
		OutputSink.OpenOption[] options = { OutputSink.OpenOption.OVERWRITE, OutputSink.OpenOption.ATOMIC };

		XmlDocuments.writeDocument(settingsDocument, file, "UTF-8", Format.getPrettyFormat(),
				options);
	}

	@Override
	public void refresh() {

		logger.debug("Clearing index for {}", this.getName());

		// Removes every entry whose folder id is this volume's id, then commits so that queries
		// stop returning those entries.
		indexer.deleteByQuery(QueryBuilder.create(QueryCriteria.byFolderId(getDisplayName())));

		indexer.commitIndex();

		/*
		 * Propagate as special resource event since we cleared the entire
		 * index.
		 */
		if (!this.terminated)
			eventBus.publish(VolumeIndexEvent.createFoldersIndexCleared(this, null, Set.of(Path.ROOT)));
	}

	@Override
	public void setCurrentPath(Path path) {

		logger.debug("Clearing index for {}:{}", this.getName(), path);

		// delete recursively this path, records of this path and all paths
		// derived from it will be removed from index
		Folder folder = volume.getRoot().copyTo(path);

		// Selects the folder and everything below it. After the commit, the folder entry's indexed
		// and modified date fields are removed; these are the fields tryRemove() checks.
		indexer.deleteByQuery(QueryBuilder.create(QueryCriteria.byFolderTree(folder, true)));

		indexer.commitIndex();

		// clear the indexing fields of the folder entry
		FolderIndexingInfo info = getFolder(path);
		indexer.removeFields(info,
				IndexField.AV_FOUNDATION_METADATA_FOLDER_INDEXED,
				IndexField.AV_FOUNDATION_METADATA_FOLDER_MODIFIED,
				IndexField.AV_FOUNDATION_METADATA_ITEMS_INDEXED,
				IndexField.AV_FOUNDATION_METADATA_TREE_MODIFIED,
				IndexField.AV_FOUNDATION_METADATA_TREE_INDEXED,
				IndexField.DESCRIPTIVE_METADATA_FOLDER_INDEXED,
				IndexField.DESCRIPTIVE_METADATA_FOLDER_MODIFIED,
				IndexField.DESCRIPTIVE_METADATA_ITEMS_INDEXED,
				IndexField.DESCRIPTIVE_METADATA_TREE_MODIFIED,
				IndexField.DESCRIPTIVE_METADATA_TREE_INDEXED,
				IndexField.FILE_DATA_FOLDER_INDEXED,
				IndexField.FILE_DATA_FOLDER_MODIFIED,
				IndexField.FILE_DATA_ITEMS_INDEXED,
				IndexField.FILE_DATA_ITEMS_MODIFIED,
				IndexField.FILE_DATA_TREE_INDEXED,
				IndexField.FILE_DATA_TREE_MODIFIED,
				IndexField.FILE_DATA_TREE_CHECKED,
				IndexField.FILE_DATA_TREE_CHANGED,
				IndexField.FILE_DATA_TREE_ITEMS_INDEXED,
				IndexField.FILE_DATA_TREE_ITEMS_CHECKED,
				IndexField.TECHNICAL_METADATA_FOLDER_INDEXED,
				IndexField.TECHNICAL_METADATA_ITEMS_INDEXED,
				IndexField.TECHNICAL_METADATA_TREE_MODIFIED,
				IndexField.TECHNICAL_METADATA_TREE_INDEXED);

		/*
		 * Propagate as special resource event since we cleared the index for a
		 * folder.
		 */
		if (!this.terminated)
			eventBus.publish(VolumeIndexEvent.createFoldersIndexCleared(this, null, Set.of(path)));
	}

	@Override
	public SearchResults query(QueryBuilder source) {

		// The caller's builder is changed in place, so its results are limited to items of this
		// volume.
		source.add(QueryCriteria.byFolderId(volumeId));
		source.add(QueryCriteria.byItemKind(ItemType.ITEM));

		return indexer.createGroup(source);
	}

	@Override
	public Predicate<FileObject> getFilter() {
		return filter;
	}

	/**
	 * List all index entries below the path specified.
	 */
	@Override
	public List<FolderIndexingInfo> listChildren(Path path) {

		// Delegates to the service, keyed by this volume's id.
		return indexer.getChildEntries(this.getDisplayName(), path);
	}

	@Override
	public boolean hasChildren(Path path) {
		// An unavailable volume reports no children without querying the index.
		return isAvailable() && listChildren(path).size() > 0;
	}

	@Override
	public FolderIndexingInfo getRootFolder() {

		SearchResults found =
				indexer.createGroup(
						QueryBuilder.create(QueryCriteria.byVolumeLocation(this, Path.ROOT)));

		// More than one entry for the root breaks an invariant and throws IllegalStateException;
		// no entry returns null.
		Preconditions.checkState(found.getNumHits() <= 1, "more than one index entry found for root");

		return (FolderIndexingInfo) (found.getNumHits() > 0 ? found.iterator().next() : null);
	}

	@Override
	public FolderIndexingInfo getFolder(Path path) {
		SearchResults found =
				indexer.createGroup(
						QueryBuilder.create(QueryCriteria.byVolumeLocation(this, path)));

		// Same rule for any path: at most one entry is expected, and no entry gives null.
		Preconditions.checkState(found.getNumHits() <= 1, "more than one index entry found for path '%s'",
				ObjectLabels.label((Object) path));

		return (FolderIndexingInfo) (found.getNumHits() > 0 ? found.iterator().next() : null);
	}

	@Override
	public String toString() {
		return String.format("[VolumeProvider<%s> name: %s, group: %s]", getDisplayName(), getName(),
				getGroup());
	}

	@Override
	public List<IndexRequest> getTasks() {
		// A snapshot copy. PriorityBlockingQueue iteration is not in priority order, so the list
		// is unsorted.
		return List.copyOf(queue);
	}

	@Override
	public int getTaskCount() {
		return queue.size();
	}

	@Override
	public IndexRequest getCurrentTask() {
		// Head of the queue, the next request to run. The request the worker is processing was
		// already removed by take().
		return queue.peek();
	}

	@Override
	public boolean isIndexing() {
		// True from when the worker takes a request until it finds the queue empty after handling
		// one.
		return indexing;
	}

	@Override
	public boolean isIdle() {
		// True while any tracked update check future has not completed.
		return pendingChecks.entrySet().stream().anyMatch(e -> !e.getValue().isDone());
	}

	@Override
	public IndexRequest enqueue(Path path, IndexingMode aggressiveness,
			boolean recursive, boolean includeItems, int priority, Object context, MetadataKind... fieldSets)
	{
		logger.debug(VolumeService.INDEX_CONTROL_FLOW_MARKER,
				"Ensure folder indexed {}:{}, {}, recursive:{}, includeItems:{}, prio:{}, fieldSets:{}, path:{}, src:{}",

				this.getName(),

				describePath(path),

				aggressiveness,

				recursive,

				includeItems,

				priority,

				Arrays.asList(fieldSets),

				path,

				context);

		if (logger.isTraceEnabled())
			logger.trace("Called from {}", DebugDumps.describeCallers(2, 10));

		// Each folder from the path up to, but not including, the root must pass the filter. For
		// example, /Media/.cache/Day1 is rejected at .cache, and null is returned with nothing
		// queued.
		boolean indexedRoad = true;

		Path folder = path;

		while (!Path.ROOT.equals(folder)) {

			if (!filter.apply(this.volume.getRoot().copyTo(folder))) {
				indexedRoad = false;
				break;
			}

			folder = folder.getParent();
		}

		if (!indexedRoad) {
			logger.debug("ignoring index update request for folder {}", path);
			return null;
		}

		/*
		 * Ensure the ancestors are indexed first.
		 */
		this.indexAncestors(path, priority + 1, context);

		// Missing ancestors were just queued at priority + 1, for example 11 for a request at 10,
		// so they run before this folder. The request time taken here is what CANCEL requests
		// compare against.
		return this.queueFolderIndex(path, aggressiveness, recursive, includeItems, priority, context,
				System.currentTimeMillis(), fieldSets);
	}

	private static String describePath(Path path) {
		// The root is printed as Path.ROOT's string, other paths only by their last name segment.
		return Path.ROOT.equals(path)
				? Path.ROOT.toString()
				: path.getFileName();
	}

	@Override
	public boolean isCaseSensitive() {

		File rootFolder = FileHelper.resourceToFile(volume.getRoot());

		// True only when the volume root is the user's home directory, compared as java.io.File
		// against the user.home system property.
		boolean isHomeFolder = rootFolder.equals(new File(System.getProperty("user.home")));

		return isHomeFolder;
	}

	@Override
	public boolean isReadOnly() {

		MountPoint m = this.getSettings();

		// Each of the next four checks requires the mount point's nested root to equal this
		// volume's root's root. This one also needs an internal mount point that is not ejectable.
		return m != null
				&& m.isInternal()
				&& !m.isEjectable()
				&& m.getRoot().getRoot().getRoot().equals(this.volume.getRoot().getRoot());
	}

	@Override
	public boolean isIndexed() {

		MountPoint m = this.getSettings();

		// Root match plus an ejectable mount point.
		return m != null
				&& m.isEjectable()
				&& m.getRoot().getRoot().getRoot().equals(this.volume.getRoot().getRoot());
	}

	@Override
	public boolean isRemovable() {

		MountPoint m = this.getSettings();

		// Root match plus a network mount point.
		return m != null
				&& m.isNetwork()
				&& m.getRoot().getRoot().getRoot().equals(this.volume.getRoot().getRoot());
	}

	@Override
	public boolean isConnected() {

		MountPoint m = this.getSettings();

		// Only the root match is required.
		return m != null
				&& m.getRoot().getRoot().getRoot().equals(this.volume.getRoot().getRoot());
	}

	@Override
	public MountPoint getSettings() {

		MountPointProvider sfs = null;

		try {
			// The mount point comes from a MountPointProvider service on the volume root. A
			// missing service gives null with a warning, and any exception is wrapped in
			// IllegalStateException.
			sfs = this.volume.getRoot().getService(MountPointProvider.class);

			if (sfs == null) {
				logger.warn("Could not determine system id for root of {}", this);
				return null;
			}

			return sfs.getMountPoint();

		} catch (Exception e) {
			throw new IllegalStateException("Error retrieving mount point for volume " + this, e);
		}
	}

	private void indexAncestors(Path path, int priority, Object context) {

		logger.debug(VolumeService.INDEX_CONTROL_FLOW_MARKER,
				"Ensure ancestors indexed {}:{}, path:{}, prio:{}, src:{}",

				this.getName(),

				describePath(path),

				path,

				priority,

				context);

		// Starts at the parent, because the caller queues the path itself.
		Path ancestor = path.getParent();

		try {
			List<Path> ancestors = Lists.newArrayList();

			// Walks upward, collecting unindexed ancestors. For /a/b/c with /a already indexed,
			// /a/b is collected and /a ends the walk.
			while (ancestor != null) {

				SearchResults result = indexer.createGroup(
						QueryBuilder.create(QueryCriteria.byFolder(this.volume.getRoot().copyTo(ancestor))));

				// An indexed ancestor ends the walk, and nothing above it is checked.
				if (result.getNumHits() > 0)
					break;

				/*
				 * Skip indexing of the folder, if the filter denies it.
				 */
				if (!filter.apply(this.volume.getRoot().copyTo(ancestor))) {
					// A single filtered-out ancestor abandons the whole chain, so none of the
					// collected ancestors are queued.
					logger.debug("ignoring index update request for ancestor {}", ancestor);
					return;
				}

				// Inserting at index 0 keeps the list ordered from the topmost ancestor downward.
				ancestors.add(0, ancestor);

				ancestor = ancestor.getParent();
			}

			/*
			 * Queue the unindexed ancestors, topmost first.
			 */
			for (Path a : ancestors) {
				logger.debug("Autoindexing ancestor {}", a);

				// Queued without recursion or items and with the default field sets. All share one
				// priority, so the rising sequence numbers make the topmost ancestor run first.
				this.queueFolderIndex(a, IndexingMode.NORMAL, false, false,

						priority, context, System.currentTimeMillis());
			}

		} catch (Exception e) {
			// Any failure, including one from the filter or the index query, reaches the enqueue
			// caller as an unchecked RuntimeException.
			throw new RuntimeException("Error checking ancestor index state", e);
		}
	}

	/**
	 * Retargets an existing request to another folder. The path is recorded in the request's group
	 * first, so it counts toward the max-folders limit the worker checks.
	 */
	void reindexFolder(IndexRequest request, Path path) {

		request.getGroup().addFolder(path);

		IndexRequest retarget = IndexRequest.retargetFolder(request, path);

		this.submitFolderRequest(retarget);
	}

	/**
	 * Builds a folder request, adds its path to the request's group, and submits it. The requested
	 * folder is returned even if noIndex makes submission a no-op.
	 */
	IndexRequest queueFolderIndex(Path path, IndexingMode aggressiveness,
			boolean recursive, boolean includeItems, int priority, Object context, long requestTime, MetadataKind... fieldSets)
	{
		// An empty field set list defaults to file data plus descriptive metadata.
		if (fieldSets.length == 0)
			fieldSets = new MetadataKind[] { MetadataKind.FILE_DATA, MetadataKind.DESCRIPTIVE_METADATA };

		IndexRequest request = IndexRequest.folder(path,
				aggressiveness,
				recursive,
				includeItems,
				priority,
				context,
				requestTime,
				fieldSets);

		request.getGroup().addFolder(path);

		this.submitFolderRequest(request);

		return request;
	}

	/**
	 * Central entry for folder requests: drops them under noIndex, otherwise stamps a sequence
	 * number and queues them.
	 */
	private void submitFolderRequest(IndexRequest request) {

		if (noIndex) {
			logger.warn("Ignoring doSubmitFolderIndexRequest call because of noIndex option");
			return;
		}

		if (logger.isTraceEnabled())
			logger.trace("Submitting folder index request {}:{}, request: {}, caller: {}",

					this.getName(),

					request.getPath(),

					request,

					DebugDumps.describeCallers(3, 5));

		else
			logger.debug("Submitting folder index request {}:{}, request: {}",

					this.getName(),

					request.getPath(),

					request);

		// The sequence is assigned at submission, so requests with equal priority run in
		// submission order.
		request.setSequence(this.requestSequence.incrementAndGet());

		queue.offer(request);
	}

	@Override
	public IndexRequest enqueueWithPriority(Path path, IndexingMode aggressiveness, int priority, Object context, MetadataKind... fieldSets) {

		if (logger.isTraceEnabled())
			logger.trace(VolumeService.INDEX_CONTROL_FLOW_MARKER,
					"Ensure item indexed {}:{}, {}, prio={}, fieldsets:{}, path:{}, source:{}",

					this.getName(),

					describePath(path),

					aggressiveness,

					priority,

					Arrays.asList(fieldSets),

					path,

					context);

		MimeType mimeType;

		try {
			// The MIME type is looked up before anything is queued, and an I/O error becomes a
			// ResourceException.
			mimeType = this.getFileSystem().getRoot().copyFileTo(path).getMimeType();

		} catch (IOException e) {
			throw new ResourceException("Error extracting content type", e);
		}

		if (mimeType == null) {
			logger.debug("ignoring indexing request for item of unknown content type {}", path);
			return null;
		}

		// Items whose category the service does not offer as a feature are dropped with a null
		// result.
		if (!indexer.getAvailableFeatures().contains(mimeType.getCategory())) {
			logger.debug("ignoring indexing request for item of unsupported content type {}", path);
			return null;
		}

		long requestTime = System.currentTimeMillis();

		// schedule indexing of the parent folders if we miss them
		this.indexAncestors(path, priority + 1, context);

		return queueItemIndex(path, aggressiveness, priority, context, requestTime, fieldSets);
	}

	/**
	 * Retargets an existing request to another item, recording the item in the request's group
	 * before submitting.
	 */
	void reindexItem(IndexRequest request, Path path) {

		request.getGroup().addItem(path);

		IndexRequest newRequest = IndexRequest.retargetItem(request, path);

		this.submitItemRequest(newRequest);
	}

	IndexRequest queueItemIndex(Path path, IndexingMode aggressiveness, int priority, Object context, long requestTime, MetadataKind... fieldSets) {

		// The same default as for folders: file data plus descriptive metadata.
		if (fieldSets.length == 0)
			fieldSets = new MetadataKind[] { MetadataKind.FILE_DATA, MetadataKind.DESCRIPTIVE_METADATA };

		IndexRequest request = IndexRequest.item(path, aggressiveness,
				priority,

				context,

				fieldSets);

		this.submitItemRequest(request);

		return request;
	}

	private void submitItemRequest(IndexRequest request) {

		// Items are dropped under noIndex just like folder requests.
		if (this.noIndex) {
			logger.warn("Ignoring doSubmitItemIndexRequest call because of noIndex option");
			return;
		}

		if (logger.isTraceEnabled())
			logger.trace("Submitting index request {}. Caller: {}", request, DebugDumps.describeCallers(2, 5));

		queue.offer(request);
	}

	@Override
	public void execute() {
		logger.debug("initializing {}", this);

		if (!noIndex) {
			// The anonymous worker owns the buffered item results and lastFlushTime; only its
			// run() and publishPendingEvents() touch them.
			workerThread = new Thread() {

				private boolean finished = false;

				// Item results are buffered per original request until the next flush, so one
				// event per request and kind carries many items.
				Multimap<IndexRequest, MediaItem> addedItems = ArrayListMultimap.create();
				Multimap<IndexRequest, Pair<MediaItem, MediaItem>> modifiedItems = ArrayListMultimap.create();
				Multimap<IndexRequest, MediaItem> removedItems = ArrayListMultimap.create();

				// -1 before the first flush, so the 200 ms window at first counts from
				// indexingStartTime.
				long lastFlushTime = -1;

				@Override
				public void run() {

					// Folders touched since markIndexed last ran; filled by each request and
					// cleared once they are marked.
					List<Path> touchedFolders = new ArrayList<>();

					while (!finished)
						try {
							// take() blocks while the queue is empty.
							IndexRequest request = queue.take();

							/*
							 * Set indexing flag for the duration of this
							 * request.
							 */
							indexing = true;

							logger.debug("Processing indexing request {}:{}", VolumeProvider.this.getName(), request);

							/*
							 * Publish indexing state.
							 */
							publishIndexState();

							/*
							 * Do item updates
							 */
							if (request.getKind() == RequestKind.UPDATE_ITEM) {

								Stopwatch sw = Stopwatch.createStarted();

								try {
									// index item
									Pair<MediaItem, MediaItem> result = indexer.indexItem((MediaProvider) VolumeProvider.this, request);

									logger.trace("Item indexing result for {} was {}", request, result);

									IndexRequest parent = request.getOriginal();

									/*
									 * Update the grouped indexing events.
									 */
									if (result == null)
										logger.trace("item {} up to date", request.getPath());

									else if (result.first == null && result.second != null)
										this.addedItems.put(parent, result.second);

									else if (result.first != null && result.second != null)
										this.modifiedItems.put(parent, result);

									else if (result.first != null && result.second == null)
										this.removedItems.put(parent, result.first);

									else
										logger.debug("item {} neither added, deleted nor modified, result was {}",
												request.getPath(),
												result);

									/*
									 * Push item update event.
									 */
									eventBus.publish(VolumeIndexEvent.createItemUpdateProcessed(VolumeProvider.this, request));

									/*
									 * Collect the touched folders.
									 */
									RequestGroup group = request.getGroup();

									if (group != null) {
										touchedFolders.addAll(group.itemsFor(request.getPath()));

										// Once the group reaches the service's item limit, for
										// example the 500th item with a limit of 500,
										// MAX_ITEMS_EXCEEDED is published and every queued request
										// of the same group is dropped.
										if (group.itemCount() >= indexer.getMaxItems(VolumeProvider.this)) {

											logger.warn("Canceling indexing run on {} because max items was exceeded",

													VolumeProvider.this.getName());

											eventBus.publish(ResourceViewFactory.newTransaction(VolumeProvider.this, request.getSource(),
													RunEventType.MAX_ITEMS_EXCEEDED));

											queue.removeAll(
													Sets.newHashSet(

															Iterables.filter(queue,

																	e -> group.equals(e.getGroup()))));
										}
									}

									logger.debug("indexed item {} in {}", request.getPath(), sw);

								} catch (Exception e) {
									// Failures are logged per request; the flush and state steps
									// below still run.
									logger.warn("Error indexing item", e);
								}
							}

							// update folder
							else if (request.getKind() == RequestKind.UPDATE_FOLDER) {

								try {
									// Folder results are committed and published right away, not
									// batched like item results.
									UpdateResult result = indexer.updateIndexForFolder(VolumeProvider.this, request);

									if (!result.isEmpty()) {

										logger.trace("result: {}", result);

										indexer.commitIndex();

										if (result.hasAddedFolders())
											eventBus.publish(VolumeIndexEvent
													.createFoldersAdded(VolumeProvider.this, request, result.getAddedFolders()));

										if (result.hasModifiedFolders())
											eventBus.publish(VolumeIndexEvent
													.createFoldersModified(VolumeProvider.this, request, result.getModifiedFolders()));

										if (result.hasRemovedFolders())
											eventBus.publish(VolumeIndexEvent
													.createFoldersRemoved(VolumeProvider.this, request, result.getRemovedFolders()));

										if (result.hasRemovedItems())
											eventBus
													.publish(VolumeIndexEvent.createItemsRemoved(VolumeProvider.this, request, result.getRemovedItems()));
									}

									/*
									 * Collect the touched folders without the
									 * removed ones.
									 */
									RequestGroup group = request.getGroup();

									touchedFolders.addAll(group.foldersFor(request.getPath()));

									// Removed folders are taken back out, so markIndexed is not
									// called for them.
									if (result.hasRemovedFolders())
										touchedFolders.removeAll(result.getRemovedFolders());

									// The same group cancellation as for items, triggered by the
									// service's folder limit.
									if (group.folderCount() >= indexer.getMaxFolders(VolumeProvider.this)) {

										logger.warn("Canceling indexing run on {} because max folders was exceeded",

												VolumeProvider.this.getName());

										eventBus.publish(ResourceViewFactory.newTransaction(VolumeProvider.this, request.getSource(),
												RunEventType.MAX_FOLDERS_EXCEEDED));

										queue.removeAll(
												Sets.newHashSet(

														Iterables.filter(queue,

																e -> group.equals(e.getGroup()))));
									}

								} catch (Exception e) {
									logger.warn("Error processing indexing request {}", request, e);
								}
							}

							// flush queue
							else if (request.getKind() == RequestKind.FLUSH) {
								logger.debug("clearing remaining item queue items for {}", VolumeProvider.this);
								// Drops every waiting request regardless of group or source; the
								// flush step below then runs as usual.
								queue.clear();
							}

							// terminate the task
							else if (request.getKind() == RequestKind.TERMINATE) {
								logger.debug("Received terminate request for {}", VolumeProvider.this);
								logger.debug("Queue now {}", queue);
								// continue skips the flush and state steps below, and the loop
								// then exits. The code after the loop publishes the final state
								// and counts down shutdownLatch.
								finished = true;
								indexing = false;
								continue;
							}

							// cancel all queued items with a lesser time stamp
							// from the same source
							else if (request.getKind() == RequestKind.CANCEL) {

								// Removes queued requests whose source is equal (Objects.equal
								// treats two nulls as equal) and whose request time is earlier. A
								// cancel issued at 1000 removes same-source requests from 900 but
								// keeps one from 1100.
								if (!queue.isEmpty()) {

									if (logger.isDebugEnabled())
										logger.debug("removing item queue items from " + request.getSource()
												+ " for " + VolumeProvider.this
												+ ", request issued " + request.getRequestTime());

									queue.removeAll(
											Sets.newHashSet(
													Iterables.filter(queue,

															e -> Objects.equal(e.getSource(),
																	request.getSource())

																	&& e.getRequestTime() < request.getRequestTime())));
								}
							}

							// update the index dates of the folder
							else if (request.getKind() == RequestKind.INCR_INDEX_UPDATE_FINISHED) {
								logger.debug("Incremental index update finished. {}", request);

								// Stamps the folder entry with the request's time in the date
								// fields that match its field sets and flags.
								FolderIndexingInfo folder = getFolder(request.getPath());

								if (folder == null) {
									logger.warn("Incremental index update finished but folder index entry '{}' does not exist",
											ObjectLabels.label((Object) request.getPath()));
								} else {

									final boolean hasItems = request.isIncludeItems();
									final boolean isRecursive = request.isRecursive();

									List<IndexField> dates = Lists.newArrayList();

									// FILE_DATA with items and recursion adds
									// FILE_DATA_ITEMS_INDEXED, FILE_DATA_TREE_ITEMS_INDEXED and
									// FILE_DATA_TREE_INDEXED. The metadata kinds add dates only
									// with items, and their tree date only with recursion too. An
									// unsupported kind throws, which the outer catch logs.
									request.getFieldSets().forEach(t -> {

										switch (t) {

										case FILE_DATA:
											if (hasItems)
												dates.add(IndexField.FILE_DATA_ITEMS_INDEXED);

											if (isRecursive) {
												dates.add(IndexField.FILE_DATA_TREE_ITEMS_INDEXED);
												dates.add(IndexField.FILE_DATA_TREE_INDEXED);
											}

											break;

										case DESCRIPTIVE_METADATA:
											if (hasItems) {
												dates.add(IndexField.DESCRIPTIVE_METADATA_ITEMS_INDEXED);

												if (isRecursive)
													dates.add(IndexField.DESCRIPTIVE_METADATA_TREE_INDEXED);
											}

											break;

										case TECHNICAL_METADATA:
											if (hasItems) {
												dates.add(IndexField.TECHNICAL_METADATA_ITEMS_INDEXED);

												if (isRecursive)
													dates.add(IndexField.TECHNICAL_METADATA_TREE_INDEXED);
											}

											break;

										case AV_FOUNDATION_METADATA:
											if (hasItems) {
												dates.add(IndexField.AV_FOUNDATION_METADATA_ITEMS_INDEXED);

												if (isRecursive)
													dates.add(IndexField.AV_FOUNDATION_METADATA_TREE_INDEXED);
											}

											break;

										default:
											throw new UnsupportedOperationException(
													"FieldSet " + t.name()
															+ " not supported.");
										}

									});

									// commit update of dates for the folder

									FolderIndexingInfo modified = indexer.updateDateFields(folder,
											new Date(request.getRequestTime()),
											dates.toArray(new IndexField[0]));

									// The event carries the entry before and after the update as a
									// pair.
									List<Pair<FolderIndexingInfo, FolderIndexingInfo>>
									updates = List.of(Pair.of(folder, modified));

									eventBus.publish(VolumeIndexEvent.createFoldersModified(VolumeProvider.this, request, updates));
								}
							}

							// Commits and publishes when the queue is empty, for requests at
							// priority 1000 or more, 200 ms after the later of the last flush and
							// the run start, or with more than BATCH_SIZE buffered item results.
							// For example, 30 added plus 21 modified items makes 51 and triggers a
							// flush.
							if (queue.peek() == null
									|| request.getPriority() >= 1000

									|| System.currentTimeMillis() - Math.max(lastFlushTime, indexingStartTime) > 200L

									|| this.addedItems.size() + this.modifiedItems.size() + this.removedItems
											.size() > BATCH_SIZE) {
								indexer.commitIndex();
								publishPendingEvents();

								lastFlushTime = System.currentTimeMillis();
							}

							/*
							 * Mark all touched folders as indexed and report
							 * the finished update of the original request.
							 */
							if (!touchedFolders.isEmpty()) {

								logger.debug(VolumeService.INDEX_CONTROL_FLOW_MARKER,
										"Indexing {}:{} finished, request {}",
										VolumeProvider.this.getName(),
										touchedFolders,
										request);

								// Item requests always count as including items when folders are
								// marked.
								boolean includeItems = request.getKind() == RequestKind.UPDATE_ITEM || request.isIncludeItems();

								// Folders are marked on behalf of the original request, using this
								// request's recursion and field sets.
								indexer.markIndexed(VolumeProvider.this, request.getOriginal(),
										touchedFolders,
										request.isRecursive(),
										includeItems,
										request.getFieldSets());

								IndexRequest original = request.getOriginal();

								// A folder update event is published only when the original
								// request's own path is among the touched folders.
								touchedFolders.stream().filter(p -> p.equals(original.getPath()))

										.forEach(p -> {
											logger.debug(VolumeService.INDEX_CONTROL_FLOW_MARKER,
													"Processing update request for {}:{} finished, request {}",

													getName(),

													describePath(p),

													original);

											/*
											 * Push folder update event.
											 */
											eventBus.publish(

													VolumeIndexEvent.createFolderUpdateProcessed(VolumeProvider.this, original));
										});

								// Cleared so these folders are not marked again for the next
								// request.
								touchedFolders.clear();
							}

							/*
							 * Clear indexing flag once the queue is empty.
							 */
							if (queue.peek() == null)
								indexing = false;

							/*
							 * Trigger lifecycle listeners again.
							 */
							publishIndexState();

						} catch (InterruptedException e) {

							// This IllegalStateException is not handled by the sibling catch
							// below, so it leaves run().
							throw new IllegalStateException("This thread should never be interrupted");

						} catch (Exception e) {

							// Any other failure is logged, and the loop takes the next request.
							logger.warn("Error in item indexing thread", e);
						}

					// send final state on termination.
					publishIndexState();

					// notify termination caller that we're finished
					shutdownLatch.countDown();

					logger.debug("Index queue worker ended for {}", VolumeProvider.this);
				}

				// Commits before publishing so listeners querying the index find the items. Events
				// go out per original request in the order added, removed, modified, and each
				// buffer is cleared after its events are sent.
				private void publishPendingEvents() {
					logger.debug("publishing index events");

					/*
					 * Make sure the index is committed before publishing.
					 */
					indexer.commitIndex();

					if (!this.addedItems.isEmpty()) {

						for (IndexRequest r : this.addedItems.keySet()) {

							Collection<MediaItem> items = this.addedItems.get(r);

							VolumeIndexEvent event =

									VolumeIndexEvent.createItemsAdded(VolumeProvider.this, r, Lists.newArrayList(items));

							eventBus.publish(event);

							logger.debug("publishing {}", event);
						}

						this.addedItems.clear();
					}

					if (!removedItems.isEmpty()) {

						for (IndexRequest r : this.removedItems.keySet()) {

							Collection<MediaItem> items = this.removedItems.get(r);

							VolumeIndexEvent event =

									VolumeIndexEvent.createItemsRemoved(VolumeProvider.this, r, Lists.newArrayList(items));

							eventBus.publish(event);

							logger.debug("publishing {}", event);
						}

						this.removedItems.clear();
					}

					if (!modifiedItems.isEmpty()) {

						for (IndexRequest r : this.modifiedItems.keySet()) {

							Collection<Pair<MediaItem, MediaItem>> items = this.modifiedItems.get(r);

							VolumeIndexEvent event =

									VolumeIndexEvent.createItemsModified(VolumeProvider.this, r, Lists.newArrayList(items));

							eventBus.publish(event);

							logger.debug("publishing {}", event);
						}

						this.modifiedItems.clear();
					}
				}
			};

			// A daemon worker does not keep the JVM alive; the name carries the volume name for
			// thread dumps.
			workerThread.setDaemon(true);
			workerThread.setName("Index Queue Worker for " + getName());
			workerThread.start();
		}
	}

	/**
	 * Publishes a started event when indexing begins and a finished event
	 * when it ends.
	 */
	private void publishIndexState() {

		VolumeIndexRunEvent event = null;

		// Called only by the worker, before and after each request. The first call with indexing
		// set records the start time and publishes STARTED; the first call after indexing is
		// cleared publishes FINISHED. Other calls publish nothing.
		if (!this.startedReported && this.indexing) {

			this.indexingStartTime = System.currentTimeMillis();
			event = ResourceViewFactory.newTransaction(this, null, RunEventType.STARTED);
			this.startedReported = true;
		}

		else if (this.startedReported && !this.indexing) {

			event = ResourceViewFactory.newTransaction(this, null, RunEventType.FINISHED);
			this.startedReported = false;
		}

		if (event != null) {

			logger.debug("Indexing {} for {}", event.getType().name(), getName());

			eventBus.publish(event);
		}
	}

	@Override
	public void notifyChange(Object source) {

		if (noIndex) {
			logger.warn("Ignoring cancelIndexRequestsFrom call because of noIndex option");
			return;
		}

		// The CANCEL request goes through the queue, so it takes effect only when the worker
		// reaches it in priority order.
		IndexRequest request = IndexRequest.cancel(source);

		logger.debug("Issued cancel request for {}: {}", this, request);

		queue.offer(request);
	}

	@Override
	public void flush() {

		// Cancels every pending update check, interrupting a running one, under the monitor
		// enqueueAsync() also uses. Queued index requests are left alone.
		if (this.updateExecutor != null) {
			logger.debug("Canceling index update checks for {}", this);

			synchronized (this.updateExecutor) {
				this.pendingChecks.entrySet().stream().forEach(e -> e.getValue().cancel(true));
				this.pendingChecks.clear();
			}
		}
	}

	private void terminate() {

		if (noIndex) {
			logger.debug("Ignoring terminateIndexing call because of noIndex option");
			return;
		}

		// shutdown() refuses new checks but lets a running one finish. The TERMINATE request is
		// queued next, and this call blocks until the worker counts down shutdownLatch, restoring
		// the interrupt flag if interrupted while waiting.
		this.updateExecutor.shutdown();
		// submit terminate request
		queue.offer(IndexRequest.terminate());

		try {
			// wait for the worker to end.
			shutdownLatch.await();

		} catch (InterruptedException e) {
			logger.warn("Interrupted while waiting for indexing termination to finish");
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void dispose() {
		this.terminate();
	}

	@Override
	@SneakyThrows
	protected void finalize() {

		// Only logs a warning; it does not stop the worker.
		if (this.workerThread != null && this.workerThread.isAlive())
			logger.warn("Undisposed volume provider is finalized {}, potential resource leak!!!", this);

		super.finalize();
	}

	@Override
	public String getStatus() {

		StringBuilder status = new StringBuilder();

		// Lists the root mount point followed by a snapshot of the queue in iteration order, which
		// is not priority order.
		status.append("Root mount point: " + getSettings() + System.lineSeparator());

		List<IndexRequest> requests = new ArrayList<>(queue);

		if (requests.isEmpty())
			status.append("Index queue empty");

		else {
			status.append("Index queue:\n");

			requests.forEach((r -> {
				status.append(r.getPath() + ", f=" + r.getFieldSets() + ", " + r.getContext() + " (" + r.getSource() + ")\n");
			}));
		}

		return String.format(
				"Debug info for %s (%s):\n%s",
				getName(),
				getDisplayName(),
				status);
	}

	@Override
	public void enqueueAsync(Path path, IndexingMode aggressiveness,
			boolean recursive, boolean includeItems, Object context, MetadataKind... fieldSets)
	{
		if (noIndex) {
			logger.warn("Ignoring runIndexUpdateCheck call because of noIndex option");
			return;
		}

		// A LinkedHashSet keeps the given field set order and drops duplicates.
		IndexingParameters params = IndexingParameters.builder().volumeProvider(this)
				.path(path)
				.aggressiveness(aggressiveness)
				.recursive(recursive)
				.includeItems(includeItems)
				.context(context)
				.fieldSets(Sets.newLinkedHashSet(Arrays.asList(fieldSets)))
				.build();

		/*
		 * Cancel any previous check for this folder, then submit the new task.
		 */
		synchronized (this.updateExecutor) {
			// Only the latest check per path is kept. An earlier future for the same path is
			// cancelled, and interrupted if running, before the new task goes to the single-thread
			// executor; finished entries are pruned afterwards.
			Future<Void> f = this.pendingChecks.get(path);

			if (f != null) {
				logger.debug("Canceling conflicting check on {}", ObjectLabels.label((Object) path));
				f.cancel(true);
			}

			this.pendingChecks.put(path, this.updateExecutor.submit(indexer.createIndexTask(params)));

			/*
			 * Remove any pending check which already finished.
			 */
			this.pendingChecks.entrySet().removeIf(e -> e.getValue().isDone());
		}
	}

	@Override
	public boolean tryRemove(Path path,
			boolean isRecursive, boolean includeItems, MetadataKind... fieldSets)
	{
		// Without a mount point there is no creation date to compare against, so the result is
		// false.
		MountPoint mp = this.getSettings();

		if (mp == null)
			return false;

		List<Criterion> folders = Lists.newArrayList();
		List<Criterion> specificDates = Lists.newArrayList();

		// Each date criterion ranges from the mount point's creation date upward, with no upper
		// bound.
		Date min = mp.getCreationDate();

		Path pCurrent = path;
		// Collects criteria for the path and each ancestor; /a/b yields /a/b, then /a, and so on
		// until getParent() returns null.
		while (pCurrent != null) {

			folders.add(QueryCriteria.byVolumeLocation(this, pCurrent));

			pCurrent = pCurrent.getParent();
		}

		Criterion foldersCriterion = QueryCriteria.any(folders.toArray(new Criterion[0]));

		// FILE_DATA adds ITEMS_INDEXED when recursive, and TREE_INDEXED plus TREE_ITEMS_INDEXED
		// when items are included. The metadata kinds add nothing unless recursive, then
		// ITEMS_INDEXED and, with items, TREE_INDEXED.
		for (MetadataKind m : fieldSets) {

			switch (m) {

			case FILE_DATA:
				if (isRecursive)
					specificDates.add(QueryCriteria.dateRange(IndexField.FILE_DATA_ITEMS_INDEXED, min, null));

				if (includeItems) {

					specificDates.add(QueryCriteria.dateRange(IndexField.FILE_DATA_TREE_INDEXED, min, null));

					specificDates.add(QueryCriteria.dateRange(IndexField.FILE_DATA_TREE_ITEMS_INDEXED, min, null));
				}
				break;

			case DESCRIPTIVE_METADATA:
				if (!isRecursive)
					break;

				specificDates.add(QueryCriteria.dateRange(IndexField.DESCRIPTIVE_METADATA_ITEMS_INDEXED, min, null));

				if (includeItems)
					specificDates.add(QueryCriteria.dateRange(IndexField.DESCRIPTIVE_METADATA_TREE_INDEXED, min, null));

				break;

			case TECHNICAL_METADATA:
				if (!isRecursive)
					break;

				specificDates.add(QueryCriteria.dateRange(IndexField.TECHNICAL_METADATA_ITEMS_INDEXED, min, null));

				if (includeItems)
					specificDates.add(QueryCriteria.dateRange(IndexField.TECHNICAL_METADATA_TREE_INDEXED, min, null));

				break;

			case AV_FOUNDATION_METADATA:
				if (!isRecursive)
					break;

				specificDates.add(QueryCriteria.dateRange(IndexField.AV_FOUNDATION_METADATA_ITEMS_INDEXED, min, null));

				if (includeItems)
					specificDates.add(QueryCriteria.dateRange(IndexField.AV_FOUNDATION_METADATA_TREE_INDEXED, min, null));

				break;

			default:
				throw new UnsupportedOperationException(
						"Field set " + m + " not supported");
			}
		}

		Criterion datesCriterion = QueryCriteria.any(specificDates.toArray(new Criterion[0]));

		// True when any of these locations has any selected date in the range from the mount
		// point's creation upward.
		QueryBuilder query = QueryBuilder.create(QueryCriteria.all(foldersCriterion, datesCriterion));

		SearchResults results = indexer.createGroup(query);

		return results.getNumHits() > 0;
	}

	/**
	 * Queues a folder request built from an event's parameters, with the event's creation time as
	 * request time for CANCEL comparisons. It goes through submitFolderRequest(), so it gets a
	 * sequence number and is dropped under noIndex.
	 */
	@Override
	public void recordEvent(@Nonnull Path path, @Nonnull IndexingParameters parameters, @Nonnull Date creationDate,
			int priority) {

		// @formatter:off
		this.submitFolderRequest(
		IndexRequest.forEvent(
			path,
			parameters.getAggressiveness(),
			parameters.isRecursive(),
			parameters.isIncludeItems(),
			priority,
			parameters.getContext(),
			creationDate.getTime(),
			parameters.getFieldSets().toArray(new MetadataKind[0])));
		// @formatter:on
	}
}
