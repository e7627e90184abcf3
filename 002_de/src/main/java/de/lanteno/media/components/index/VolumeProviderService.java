/*
 * Keeps the list of registered volume providers, saves the workspace ones to volume-service.xml,
 * turns file system and mount changes into bus events, and maintains an embedded Solr index of
 * folders and media items. run builds a temporary Solr home from classpath config, opens the main
 * core, wipes the index when the recorded schema version differs, restores saved volumes,
 * subscribes to bus events and registers the current mount points. Resource events from a provider
 * are turned into indexing requests back on that provider, with this service passed along. Index
 * writes go through a synchronized queue that is flushed when it reaches batchSize or when
 * commitIndex runs.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Resources;

import de.lanteno.app.bus.Bus;
import de.lanteno.app.bus.Subscription;
import de.lanteno.storage.DataStore;
import de.lanteno.app.platform.Platform;
import de.lanteno.base.Checks;
import de.lanteno.base.Closable;
import de.lanteno.base.Disposable;
import de.lanteno.base.FunctionUtils;
import de.lanteno.base.HexUtil;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.Version;
import de.lanteno.base.Pair;
import de.lanteno.collect.CollectionUtils;
import de.lanteno.fs.ByteSizeFormat;
import de.lanteno.content.CopyBuilder;
import de.lanteno.content.CopyOption;
import de.lanteno.content.IoSource;
import de.lanteno.fs.FileHandles;
import de.lanteno.content.Folder;
import de.lanteno.fs.FolderListing;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FsPath;
import de.lanteno.fs.ResourcePredicates;
import de.lanteno.content.StreamCopier;
import de.lanteno.fs.TransferOption;
import de.lanteno.content.Volume;
import de.lanteno.content.WriteOption;
import de.lanteno.files.FileVolume;
import de.lanteno.fs.local.LocalFiles;
import de.lanteno.fs.provider.ResourceProvider;
import de.lanteno.locks.LockFactory;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.ImageInfo;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.components.metadata.FieldKind;
import de.lanteno.media.components.metadata.FieldType;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.metadata.TagValue;
import de.lanteno.media.components.mm.osx.OSXMetadataProvider;
import de.lanteno.media.components.mm.osx.OSXMountPoint;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.solr.SolrCoreContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import lombok.SneakyThrows;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Main media manager, responsible for maintaining the {@link FileSystemProvider}s, providing access to media items and managing the index.
 */
public class VolumeProviderService implements Disposable, Closable, MediaManager {

	/**
	 * Upper bound on recentlyUnregistered: once it holds 8 entries, removeVolume drops the oldest
	 * entry before adding a new one, so the ninth unregistration evicts the first.
	 */
	public static final int MAX_RECENT_VOLUMES = 8;
	
	/**
	 * Marks log lines about Solr queries, commits and deletions so they can be filtered apart from
	 * other output.
	 */
	private static final Marker solrMarker = MarkerFactory.getMarker("solr");
	/**
	 * Marks timing log lines that report Stopwatch durations for indexing, flushing, committing
	 * and deleting.
	 */
	private static final Marker performanceMarker = MarkerFactory.getMarker("performance");
	/**
	 * Unmodifiable, insertion-ordered set (video, audio, image) that getSupportedTypes returns as
	 * is.
	 */
	private static final Set<de.lanteno.content.MediaType> mediaTypes = Collections.unmodifiableSet(new LinkedHashSet<>(
		Lists.newArrayList(de.lanteno.content.MediaType.VIDEO, de.lanteno.content.MediaType.AUDIO, de.lanteno.content.MediaType.IMAGE)));

	/**
	 * The logger is named after the MediaManager interface, not this class, so its log
	 * configuration lives under that name.
	 */
	Logger log = LoggerFactory.getLogger(MediaManager.class);
	/**
	 * Copy-on-write list: event handlers and lookups iterate over a snapshot while registration
	 * and removal change the list on other threads. Registration order matters, because
	 * getPathFor, getVolumeById and getVolumeForVolume return the first match.
	 */
	private List<FileSystemProvider> volumeProviders = new CopyOnWriteArrayList<>();
	/**
	 * Newest-first pairs of provider name and directory URI string for workspace volumes that were
	 * unregistered. These are saved and restored with the volumes, and createVolume removes a pair
	 * when the same name and URI register again.
	 */
	private Deque<Pair<String, String>> recentlyUnregistered = new ArrayDeque<>();

	@Inject private Bus eventBus;
	@Inject DeviceManager mountPoints;
	@Inject private SchedulerService scheduler;
	@Inject private Platform platform;
	@Inject MediaCache metadataService;
	@Inject private MetadataStore fieldRegistry;
	@Inject private LockFactory lockFactory;
	
	/**
	 * Filled once in run; initVolume attaches these to every volume in list order, and toSystemId
	 * uses them in reverse order for files outside any registered volume.
	 */
	private List<ResourceProvider> extraProviders = new ArrayList<>();
	private Date startTime;
	/**
	 * When true, isItemOutOfDate passes no mount point and isModifiedSince skips the mount-time
	 * comparison.
	 */
	private boolean skipModifiedCheck = false;
	/**
	 * Chooses which rule isModifiedSince applies: a timestamp comparison with tolerance, or the
	 * mount-time check.
	 */
	private boolean compareTimestamps = true;
	/**
	 * Milliseconds an index timestamp must lead the file's modification time to count as current.
	 * With 2000, a file modified at 10:00:00.000 and indexed at 10:00:01.500 is still treated as
	 * not indexed since its change.
	 */
	private long timestampTolerance = 2000;
	/**
	 * Read only by the VolumeProviderResourceEvent handler; while false, resource events are
	 * dropped instead of being turned into indexing requests.
	 */
	private boolean indexingEnabled = true;

	/**
	 * Every bus subscription made in run is kept here so dispose can unsubscribe each one.
	 */
	private Set<Subscription<?>> subscriptions = new HashSet<>();
	/**
	 * Compared at startup with the version stored under LAST_USED_SCHEMA_VERSION_KEY; a mismatch
	 * with a non-empty index clears the whole index.
	 */
	private static final Version SCHEMA_VERSION = new Version(0, 12, 0);
	public static final String MAIN_CORE = "main";
	private static final String LAST_USED_SCHEMA_VERSION_KEY = "lastUsedIndexSchemaVersion";

	@Inject private SolrCoreContainer coreContainer;
	/**
	 * Assigned in run; every search, queue flush, commit and deletion uses it, so none of them
	 * work before run has completed.
	 */
	private SolrServer solrServer;
	/**
	 * Number of queued documents that makes queueDocument send the whole batch to Solr.
	 */
	private int batchSize = 100;
	/**
	 * Holds documents added by queueDocument until a flush. The list is only touched inside
	 * synchronized methods, so this instance's monitor guards it.
	 */
	private List<SolrInputDocument> pendingDocuments = new ArrayList<>(batchSize);

	/**
	 * Startup order matters: the Solr core must be open before the schema check can search it,
	 * saved volumes are restored before the bus handlers are subscribed, and mount points already
	 * present are registered last through the same path as MountPointAddedEvent.
	 */
	@Override
	@PostConstruct
	public void run() throws Exception {
		// Records when this service started.
		startTime = new Date();
		
		// The order here is the order in which initVolume adds these providers to each volume: the
		// OS metadata provider, the media cache provider, then the file resolver.
		extraProviders.addAll(Arrays.asList(
			new OSXMetadataProvider(),
			metadataService.getProvider(),
			new FileResolver(mountPoints)
		));
		
		final DataStore dataStore = platform.getDataStore();
		// Seeds the per-run limits that countFolders and countItems later read from the data
		// store.
		dataStore.putDefaultInt("maxFoldersPerIndexingRun", 10000);
		dataStore.putDefaultInt("maxItemsPerIndexingRun", 100000);
		
		log.debug("initializing index");
		// The persistent index folder is named after the Solr major and minor version, so Solr
		// 4.10, for example, uses "solr-4.10" and another Solr version gets a separate folder.
		Folder solrHome = platform.getAppStorage().getCacheStorage().getFolder("solr-" + SolrCoreContainer.VERSION.getMajor() + "." + SolrCoreContainer.VERSION.getMinor());
		if (!solrHome.exists()) {
			solrHome.create();
		}
		// The config files are copied fresh from the classpath to a temporary directory on every
		// start; only the index data lives in the persistent solrHome passed to createCore.
		File tmpSolrHome = createTempSolrHome();
		coreContainer.load(new File(tmpSolrHome, "solr.xml"));
		coreContainer.createCore(MAIN_CORE, new File(tmpSolrHome, MAIN_CORE), LocalFiles.toFile(solrHome));
		solrServer = coreContainer.getServer(MAIN_CORE);
		// A commit right after opening the core comes before the first search below.
		solrServer.commit();
		String solrLastUsedSchemaVersion = dataStore.getString(LAST_USED_SCHEMA_VERSION_KEY);
		// A query limited to one row is enough to tell whether the index holds any record at all.
		boolean emptyIndex = search(SolrQueryBuilder.of().limit(1)).getNumHits() == 0;
		// A non-empty index whose recorded schema version is missing or differs is wiped and
		// committed. The current version is recorded either way.
		if (!emptyIndex && (solrLastUsedSchemaVersion == null ||
				!Version.parse(solrLastUsedSchemaVersion).equals(SCHEMA_VERSION))) {
			log.warn("last used schema version ({}) does not match current {}, clearing index", solrLastUsedSchemaVersion != null ? solrLastUsedSchemaVersion : "unknown", SCHEMA_VERSION);
			deleteByQuery(SolrQueryBuilder.of(QueryFactory.matchAll()));
			commitIndex();
		}
		// Written after any wipe, so the next start finds a matching version and keeps the index.
		dataStore.putString(LAST_USED_SCHEMA_VERSION_KEY, SCHEMA_VERSION.toString());

		// Saved workspace providers are created here without events; a later createVolume for the
		// same location and group finds them through isSameLocation and returns them instead of
		// creating another.
		loadPersistedVolumes();
		
		// On a new mount point, registers its volume as a removable device, using the mount point
		// ID as provider ID, and possibly the home folder. createVolumeProvider throws IOException
		// undeclared, so the handler catches Exception, logs IOExceptions and rethrows anything
		// else.
		subscriptions.add(eventBus.subscribe(event0 -> {
			MountPoint mountPoint = event0.getMountPoint();
			try {
				createVolume(mountPoint.getVolume(), getMountPointName(mountPoint), VolumeKind.REMOVABLE_DEVICES);
				registerHomeFolder(mountPoint);
			} catch (Exception e) {
				// IOExceptions are thrown undeclared while registering a volume
				if (!(e instanceof IOException)) {
					throw e;
				}
				log.error("failed registering volume", e);
			}
		}, MountPointAddedEvent.class));

		subscriptions.add(eventBus.subscribe(event0 -> {
			MountPoint mountPoint = event0.getMountPoint();
			// Only REMOVABLE_DEVICES providers whose volume equals the removed mount point's
			// volume are removed; workspace providers on that device stay registered.
			findVolumes(volumeProvider -> volumeProvider.getGroup() == VolumeKind.REMOVABLE_DEVICES
				&& mountPoint.getVolume().equals(volumeProvider.getVolume())).forEach(this::removeVolume);
		}, MountPointRemovedEvent.class));

		subscriptions.add(eventBus.subscribe(event0 -> {
			// The changed path is mapped onto resources of the registered volumes, and only the
			// first match is published. A folder is published as a folder change, anything else as
			// an item modification, and both publish methods expand the resource to its clones
			// themselves.
			File file = new File(event0.getPath().toString());
			try {
				List<? extends RegularFile> resourcesForPath = getPathsIn(file);
				if(!resourcesForPath.isEmpty()) {
					RegularFile resource = resourcesForPath.get(0);
					log.debug(RESOURCE_CHANGES, "Resource change detected under {}", file);
					if(resource instanceof Folder) {
						publishFolderChanges(Collections.singleton((Folder) resource));
					} else {
						publishItemModified(Collections.singleton((RegularFile) resource));
					}
				}
			} catch (Exception e) {
				if (!(e instanceof IOException)) {
					throw e;
				}
				log.error("Error determining affected resources for path change at {}", file);
			}
		}, PathChangedEvent.class));

		// Turns provider resource events into indexing requests on the provider that sent them.
		// While indexing is paused, the whole event is ignored. Any failure is logged and not
		// rethrown.
		subscriptions.add(eventBus.subscribe(event0 -> {
			if(!indexingEnabled) return;

			log.trace("handling {}", event0);
			try {
				FileSystemProvider volumeProvider = event0.getProvider();
				switch (event0.getType()) {
					case ITEMS_MODIFIED:
						logResourceChanges("Index update triggered by modified item(s): {}", event0.getPaths());
						// A modified item is requested with 20 here and then, by falling into the
						// next case, again with 10, so each modified path produces two requests.
						event0.getPaths().forEach(resourcePath0 -> volumeProvider.requestItemIndexing(resourcePath0, IndexingMode.NORMAL, 20, VolumeProviderService.this));
						// falls through to the handling of added items
					case ITEMS_ADDED:
						logResourceChanges("Index update triggered by added item(s): {}", event0.getPaths());
						event0.getPaths().forEach(resourcePath0 -> volumeProvider.requestItemIndexing(resourcePath0, IndexingMode.NORMAL, 10, VolumeProviderService.this));
						return;
					case ITEMS_REMOVED:
						logResourceChanges("Index update triggered by removed item(s): {}", event0.getPaths());
						event0.getPaths().forEach(resourcePath0 -> volumeProvider.requestItemIndexing(resourcePath0, IndexingMode.NORMAL, 10, VolumeProviderService.this));
						return;
					case FOLDERS_REMOVED:
						logResourceChanges("Index update triggered by removed folder(s): {}", event0.getPaths());
						// The two boolean arguments differ per case: removed folders pass true,
						// true; added folders pass false, false; changed folders pass the event's
						// recursive flag, then false.
						event0.getPaths().forEach(resourcePath0 -> volumeProvider.requestFolderIndexing(resourcePath0, IndexingMode.NORMAL, true, true, 10, VolumeProviderService.this));
						return;
					case FOLDERS_ADDED:
						logResourceChanges("Index update triggered by added folder(s): {}", event0.getPaths());
						event0.getPaths().forEach(resourcePath0 -> volumeProvider.requestFolderIndexing(resourcePath0, IndexingMode.NORMAL, false, false, 10, VolumeProviderService.this));
						return;
					case FOLDERS_CHANGED:
						logResourceChanges("Index update triggered by changed folder(s): {}", event0.getPaths());
						event0.getPaths().forEach(resourcePath0 -> volumeProvider.requestFolderIndexing(resourcePath0, IndexingMode.NORMAL, event0.isRecursive(), false, 10, VolumeProviderService.this));
						return;
					default:
						return;
				}
			} catch (Exception e) {
				log.error("Error updating index after event " + event0, e);
			}
		}, VolumeProviderResourceEvent.class));

		// Registers the mount points that already exist at startup in the same way as the
		// MountPointAddedEvent handler; a failing mount point is logged and the loop continues.
		for (MountPoint mountPoint : mountPoints.getMountPoints()) {
			try {
				createVolume(mountPoint.getVolume(), getMountPointName(mountPoint), VolumeKind.REMOVABLE_DEVICES);
				registerHomeFolder(mountPoint);
			} catch (Exception e) {
				if (!(e instanceof IOException)) {
					throw e;
				}
				log.error("failed registering volume of mount point " + mountPoint, e);
			}
		}
	}

	/**
	 * Returns at once unless RESOURCE_CHANGES debug logging is on, so the name list is only built
	 * when it will be logged. The argument combines the names and the full paths, for example
	 * "a.mov, b.mov paths:/x/a.mov, /x/b.mov".
	 */
	private void logResourceChanges(String message, Iterable<FsPath> paths) {
		if (!log.isDebugEnabled(RESOURCE_CHANGES)) {
			return;
		}
		List<String> names = StreamSupport.stream(paths.spliterator(), false).map(FsPath::getName).collect(Collectors.toList());
		String objects = join(names) + " paths:" + join(paths);
		log.debug(RESOURCE_CHANGES, message, objects);
	}

	/**
	 * Joins the string forms of the values with a comma and a space.
	 */
	private static String join(Iterable<?> values) {
		return Joiner.on(", ").join(values);
	}

	@Override
	@PreDestroy
	public void dispose() {
		log.debug("Disposing {}", this);
		persistVolumes();
		subscriptions.forEach(eventBus::unsubscribe);
		volumeProviders.forEach(Disposable::dispose);

		try {
			log.debug("Issuing hard commit before shutdown");
			solrServer.commit();
		} catch (Exception e) {
			log.error("Error committing before shutdown", e);
		}
	}

	/**
	 * Restores providers and recents from volume-service.xml in cache storage. Parsing is
	 * non-validating with external entities turned off. If the file cannot be read or parsed, it
	 * is deleted and nothing is restored. An error while restoring ends the loop, but providers
	 * already created stay registered.
	 */
	private void loadPersistedVolumes() {
		RegularFile file = null;
		Document doc = null;
		try {
			file = platform.getAppStorage().getCacheStorage().getItem("volume-service.xml");
			if (!file.exists()) return;
			SAXBuilder parser = new SAXBuilder(XMLReaders.NONVALIDATING);
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = parser.build(LocalFiles.toFile((IoSource) file));
		} catch (Exception e) {
			log.error("failed loading persisted registered volume providers", e);

			try {
				if (file != null) {
					file.delete();
				}
			} catch (Exception e1) {
				log.error("failed deleting corrupted config file " + file.getName(), e1);
			}
			return;
		}

		try {
			Element rootElement = doc.getRootElement();
			@SuppressWarnings("unchecked")
			List<Element> volumeElements = rootElement.getChildren("volume-provider");

			for (Element volumeElement : volumeElements) {
				Element fileVolumeElement = volumeElement.getChild("file-volume");
				String name = fileVolumeElement.getAttributeValue("name");
				String uri = fileVolumeElement.getAttributeValue("uri");
				// Rebuilds the volume from the saved directory URI and display name.
				Volume rootFolder = OSXMountPoint.createVolume(new File(new URI(uri)), name);

				String mountPointID = volumeElement.getChild("mount-point").getAttributeValue("id");

				String volumeProviderId = volumeElement.getAttributeValue("id");

				String group = volumeElement.getAttributeValue("group");
				// Entries without a group attribute are restored as WORKSPACE.
				VolumeKind pos = VolumeKind.WORKSPACE;
				if (group != null) {
					pos = VolumeKind.valueOf(group);
				}

				// Uses createVolumeProvider directly, so a restored provider triggers no
				// ProviderAdded event and no save.
				createVolumeProvider(rootFolder, volumeProviderId, mountPointID, pos);

			}

			// Pairs are appended in file order; persistVolumes writes them newest first, so the
			// deque order survives a restart.
			Element recentlyUnregisteredElement = doc.getRootElement().getChild("recently-unregistered");
			if (recentlyUnregisteredElement != null) {
				@SuppressWarnings("unchecked")
				List<Element> volumeElements2 = (List<Element>) recentlyUnregisteredElement.getChildren("file-volume");
				for (Element volumeElement : volumeElements2) {
					String name = volumeElement.getAttributeValue("name");
					String uri = volumeElement.getAttributeValue("uri");
					recentlyUnregistered.add(Pair.of(name, uri));
				}
			}
		} catch (Exception e) {
			log.error("failed restoring volumeservice state", e);
		}
	}

	/**
	 * Writes every non-removable provider and the recents to volume-service.xml. A provider whose
	 * volume is not a FileVolume throws, which abandons the whole save with only a log entry.
	 * Output goes to a .tmp file that is moved over the real file only after the XML and trailing
	 * newline are written, so a failing write leaves the previous file in place.
	 */
	void persistVolumes() {
		try {
			Element rootElement = new Element("volume-provider-service");

			for (FileSystemProvider volumeProvider : volumeProviders) {
				// Removable-device providers are skipped, because the mount events recreate them
				// each time.
				if(volumeProvider.getGroup() == VolumeKind.REMOVABLE_DEVICES) continue;
				Volume volume = volumeProvider.getVolume();
				if (!(volume instanceof FileVolume)) {
					throw new IllegalArgumentException("cannot serialize " + volume.getClass().getName());
				}

				String id = volumeProvider.getId();

				Element volumeProviderElement = new Element("volume-provider");
				volumeProviderElement.setAttribute("id", id);
				volumeProviderElement.setAttribute("group", volumeProvider.getGroup().toString());

				FileVolume fileVolume = (FileVolume) volume;
				Element mountPointElement = new Element("mount-point");
				// The cast relies on createVolumeProvider, which is the only place shown that
				// creates providers and always creates a VolumeIndexer.
				mountPointElement.setAttribute("id", ((VolumeIndexer) volumeProvider).getMountPointId());
				volumeProviderElement.addContent(mountPointElement);

				Element fileVolumeElement = new Element("file-volume");

				fileVolumeElement.setAttribute("name", fileVolume.getName());
				fileVolumeElement.setAttribute("uri", fileVolume.getDirectory().toURI().toString());

				volumeProviderElement.addContent(fileVolumeElement);

				rootElement.addContent(volumeProviderElement);
			}

			if (!recentlyUnregistered.isEmpty()) {
				Element recentlyUnregisteredElement = new Element("recently-unregistered");
				for (Pair<String, String> recentUnreg : recentlyUnregistered) {
					Element file = new Element("file-volume");
					file.setAttribute("name", recentUnreg.first);
					file.setAttribute("uri", recentUnreg.second);
					recentlyUnregisteredElement.addContent(file);
				}

				rootElement.addContent(recentlyUnregisteredElement);
			}

			RegularFile out = platform.getAppStorage().getCacheStorage().getItem("volume-service.xml.tmp");
			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

			OutputStream outStream = out.openOutputStream(WriteOption.OVERWRITE);
			try {
				outputter.output(rootElement, outStream);
				outStream.write(LineSeparators.newline().getBytes("utf-8"));
				out.moveTo(out.getParent().getItem("volume-service.xml"), CopyOption.REPLACE_EXISTING);
			} finally {
				StreamCopier.closeQuietly(outStream);
			}
		} catch (Exception e) {
			log.error("failed saving volumeservice state", e);
		}
	}

	/**
	 * Return the read/write lock protecting the specified resource.
	 */
	@Override
	public ReadWriteLock getLock(RegularFile resource) {
		return lockFactory.forType(File.class).getLock(LocalFiles.toFile((RegularFile) resource));
	}

	@Override
	public Set<de.lanteno.content.MediaType> getSupportedTypes() {
		return mediaTypes;
	}

	@Override
	public int countItems(FileSystemProvider volumeProvider) {
		return platform.getDataStore().getInt("maxItemsPerIndexingRun");
	}

	@Override
	public int countFolders(FileSystemProvider volumeProvider) {
		return platform.getDataStore().getInt("maxFoldersPerIndexingRun");
	}
	
	@Override
	public void setPaused(boolean paused) {
		indexingEnabled = !paused;
	}

	@Override
	public void setRunInterval(long millis) {
		timestampTolerance = millis;
	}

	@Override
	public FileSystemProvider getOrCreateVolume(Volume volume, VolumeKind position) {
		return createVolume(volume, UUID.randomUUID().toString(), position);
	}

	/**
	 * Register a new {@link FileSystemProvider} for the specified volume, unless one is already registered for it in the same group.
	 */
	@Override
	public FileSystemProvider createVolume(Volume volume, String volumeID, VolumeKind position) {
		// A provider found through isSameLocation is reused only when its group equals the
		// requested one; in a different group, a second provider for the same location is created.
		// The volume must map to a mount point, otherwise getMountPointForVolume(...).getId()
		// fails. A matching recents entry is removed with a RECENT_REMOVED event, then
		// ProviderAdded is published, and only WORKSPACE registrations are saved.
		log.trace("Request to register volume {}, with ID {}, in {}, currently registered {}", volume, volumeID, position, volumeProviders);

		FileSystemProvider existing = Iterables.find(volumeProviders, input -> isSameLocation(volume, input), null);
		if (existing != null && existing.getGroup().equals(position)) {
			log.debug("Ignoring already registered volume: " + volume);
			return existing;
		}

		String mountPointID = mountPoints.getMountPointForVolume(volume).getId();
		FileSystemProvider newVolume = createVolumeProvider(volume, volumeID, mountPointID, position);

		if(volume instanceof FileVolume) {
			FileVolume fileVolume = (FileVolume) volume;
			for (Iterator<Pair<String, String>> iterator = recentlyUnregistered.iterator(); iterator.hasNext(); ) {
				Pair<String, String> recent = iterator.next();
				if (recent.first.equals(newVolume.getName()) && recent.second.equals(fileVolume.getDirectory().toURI().toString())) {
					iterator.remove();
					eventBus.publish(ProviderFactory.newRecentsEvent(RecentsEventType.RECENT_REMOVED));
					break;
				}
			}
		}

		eventBus.publish(ProviderFactory.newProviderAdded(newVolume));

		if(position == VolumeKind.WORKSPACE) {
			persistVolumes();
		}
		return newVolume;
	}

	/**
	 * Creates, registers and initializes a volume provider without firing any events.
	 */
	@SneakyThrows
	private FileSystemProvider createVolumeProvider(Volume volume, String volumeID, String mountPointID, VolumeKind position) {
		Preconditions.checkNotNull(volume, "volume is null");
		log.debug(String.format("Registering volume %s with id %s in group %s", volume, volumeID, position));
		initVolume(volume);

		FileSystemProvider provider = new VolumeIndexer(volumeID, mountPointID, volume, position, this, eventBus, mountPoints);
		volumeProviders.add(provider);

		try {
			provider.run();
		} catch (Exception e) {
			throw new IOException("Error initializing volume provider", e);
		}
		return provider;
	}

	/**
	 * Remove the volume provider from registered providers and announce the removal.
	 */
	@Override
	public boolean removeVolume(FileSystemProvider provider) {
		Preconditions.checkNotNull(provider, "volume provider is null");
		Preconditions.checkArgument(volumeProviders.contains(provider),
			"Attempting to unregister volume provider {}, which does not appear to be registered");

		eventBus.publish(ProviderFactory.newProviderView(provider));
		boolean removed = volumeProviders.remove(provider);
		FileSystemProvider prov = provider;
		
		log.debug("unregistering {}", prov);
		if (removed) {
			Volume volume = prov.getVolume();
			if (VolumeKind.WORKSPACE == prov.getGroup() && volume instanceof FileVolume) {
				FileVolume rootFolderFileVolume = (FileVolume) volume;
				Pair<String, String> registration = Pair.of(prov.getName(), rootFolderFileVolume.getDirectory().toURI().toString());

				if (recentlyUnregistered.size() >= MAX_RECENT_VOLUMES) {
					recentlyUnregistered.removeLast();
					eventBus.publish(ProviderFactory.newRecentsEvent(RecentsEventType.RECENT_REMOVED));
				}

				recentlyUnregistered.addFirst(registration);
				eventBus.publish(ProviderFactory.newRecentsEvent(RecentsEventType.RECENT_ADDED));
			}
			eventBus.publish(ProviderFactory.newProviderCache(prov));
			if(prov.getGroup() == VolumeKind.WORKSPACE) {
				persistVolumes();
			}
		} else {
			log.warn("Unregistering volume provider {} did not succeed, may be a thread-safety issue.");
		}

		prov.dispose();
		return removed;
	}

	@Override
	public FileSystemProvider getVolume(String volumeId) {
		if (volumeId == null) {
			return null;
		}

		List<FileSystemProvider> list = findVolumes(Predicates.alwaysTrue());
		for (FileSystemProvider fileSystemProvider : list) {
			if (volumeId.equals(fileSystemProvider.getId())) return fileSystemProvider;
		}
		return null;
	}

	/**
	 * Return a copy of the list of registered {@link FileSystemProvider}s.
	 */
	@Override
	public List<FileSystemProvider> getVolumes() {
		// Callers get their own copy, so changing it does not affect registration.
		return Lists.newArrayList(volumeProviders);
	}

	/**
	 * Return a list to the {@link FileSystemProvider}s for which the predicate returns true.
	 */
	@Override
	public List<FileSystemProvider> findVolumes(Predicate<? super FileSystemProvider> predicate) {
		// The result is a new list filled from the current snapshot, in registration order.
		Preconditions.checkNotNull(predicate, "predicate is null");
		return Lists.newArrayList(Iterables.filter(volumeProviders, predicate));
	}

	@Override
	public List<FileSystemProvider> getVolumesFor(MountPoint mountPoint) {
		List<FileSystemProvider> result = new ArrayList<>();
		File mountPointPath = LocalFiles.toFile(mountPoint.getVolume().getRoot());
		for (FileSystemProvider volumeProvider : getVolumes()) {
			File fileVolumePath = LocalFiles.toFile(volumeProvider.getVolume().getRoot());
			if (fileVolumePath.equals(mountPointPath) || LocalFiles.isAncestor(mountPointPath, fileVolumePath)) {
				result.add(volumeProvider);
			}
		}
		return result;
	}

	@Override
	public List<Pair<String, String>> getSettings() {
		// Returns a copy of the recents, newest first, as name and URI pairs.
		return new ArrayList<Pair<String, String>>(recentlyUnregistered);
	}

	@Override
	public void refresh() {
		recentlyUnregistered.clear();
		eventBus.publish(ProviderFactory.newRecentsEvent(RecentsEventType.RECENTS_CLEARED));
		persistVolumes();
	}

	@Override
	public RegularFile getPathFor(URI uri) {
		for (FileSystemProvider volumeProvider : volumeProviders) {
			RegularFile resource = volumeProvider.getVolume().resolve(uri);
			if(resource != null) {
				return resource;
			}
		}
		return null;
	}

	/**
	 * Returns a {@link IoSource} pointing to the specified file.
	 */
	@Override
	public IoSource toSystemId(File file) {
		Preconditions.checkNotNull(file, "cannot return null file as content");

		List<RegularFile> resources = getItemsInFolder(file);
		if(!resources.isEmpty()) {
			return resources.get(0);
		}
		
		List<ResourceProvider> providersReversed = new ArrayList<>(extraProviders);
		Collections.reverse(providersReversed);
		return FileHandles.create(LocalFiles.toHandle(file), providersReversed.toArray(new ResourceProvider[0]));
	}

	/**
	 * Return a Folder pointing to the specified directory.
	 */
	@Override
	public Folder getFolder(File file) {
		Preconditions.checkNotNull(file, "cannot return null file as folder");

		List<Folder> folders = getFoldersInFolder(file);
		if(!folders.isEmpty()) {
			return folders.get(0);
		}
		
		Folder resource = LocalFiles.toFolder(file);
		initVolume(resource.getFileSystem());
		
		return resource;
	}

	/**
	 * Return the {@link RegularFile}s of all registered volumes that refer to the specified file.
	 */
	@Override
	public List<RegularFile> getItemsInFolder(File file) {
		// Only existing directories are rejected; a path that does not exist passes the check. The
		// file must have a system ID.
		Preconditions.checkArgument(!file.isDirectory(), "getItems called with a directory");

		SystemId systemId = mountPoints.getSystemId(file);
		Preconditions.checkNotNull(systemId, "could not find system ID for file " + file);
		return findItemsFor(systemId);
	}

	/**
	 * Return the {@link Folder}s of all registered volumes that refer to the specified directory.
	 */
	@Override
	public List<Folder> getFoldersInFolder(File folder) {
		// Accepts a path that does not exist, but rejects an existing regular file.
		Preconditions.checkArgument(!folder.exists() || folder.isDirectory(), "getFolders called with a file");

		return findFoldersFor(mountPoints.getSystemId(folder));
	}

	/**
	 * Returns the first provider whose ID equals volumeId, in registration order.
	 */
	FileSystemProvider getVolumeById(final String volumeId) {
		return (FileSystemProvider) CollectionUtils.findFirst(volumeProviders, volume -> volume.getId().equals(volumeId));
	}

	@Override
	public List<? extends RegularFile> getPathsIn(File folder) {
		Preconditions.checkNotNull(folder);

		return findResourcesFor(mountPoints.getSystemId(folder));
	}

	/**
	 * Builds the absolute location from the mount point path and the system-relative path, ending
	 * in '/'. For each browser-included FileVolume, whose directory also gets a trailing '/', a
	 * prefix match is cut off and the rest resolved inside that volume. The trailing slash keeps
	 * /data/Med from matching /data/Media: "/data/Med/" is not a prefix of
	 * "/data/Media/clip.mov/". Nested or overlapping volumes can each yield a resource for the
	 * same file, which the publish methods treat as clones.
	 */
	private List<? extends RegularFile> findResourcesFor(SystemId systemId) {
		Preconditions.checkNotNull(systemId);
		MountPoint mountPoint = systemId.getMountPoint();
		String remotePath = LineSeparators.appendIfMissing(FsPath.of(mountPoint.getPath(), systemId.getPath()).toString(), "/");
		List<FileSystemProvider> acVms = findVolumes(volumeProvider -> volumeProvider.isIncludedInMountPointBrowser());
		List<RegularFile> results = new ArrayList<>();
		for (FileSystemProvider volumeProvider : acVms) {
			Volume volume = volumeProvider.getVolume();
			if (volume instanceof FileVolume) {
				FileVolume volume1 = (FileVolume) volume;
				String path = LineSeparators.appendIfMissing(FsPath.of(volume1.getDirectory().getAbsolutePath()).toString(), "/");
				if (remotePath.startsWith(path)) {
					String relativePath = "/" + LineSeparators.removePrefix(remotePath, path);
					RegularFile f1 = volume.getRoot().getResource(relativePath);
					if (f1 != null) {
						results.add(f1);
					}
				}
			}
		}
		return results;
	}

	/**
	 * Same prefix matching as findResourcesFor, but each match is looked up as an item.
	 */
	private List<RegularFile> findItemsFor(SystemId systemId) {
		Preconditions.checkNotNull(systemId, "items requested for null systemID");
		MountPoint mountPoint = systemId.getMountPoint();
		String remotePath = LineSeparators.appendIfMissing(FsPath.of(mountPoint.getPath(), systemId.getPath()).toString(), "/");
		List<FileSystemProvider> acVms = findVolumes(volumeProvider -> volumeProvider.isIncludedInMountPointBrowser());
		List<RegularFile> resources = new ArrayList<>();
		for (FileSystemProvider volumeProvider : acVms) {
			Volume volume = volumeProvider.getVolume();
			if (volume instanceof FileVolume) {
				FileVolume volume1 = (FileVolume) volume;
				String path = LineSeparators.appendIfMissing(FsPath.of(volume1.getDirectory().getAbsolutePath()).toString(), "/");
				if (remotePath.startsWith(path)) {
					String relativePath = "/" + LineSeparators.removePrefix(remotePath, path);
					RegularFile resource = volume.getRoot().getItem(relativePath);
					if (resource != null) {
						resources.add(resource);
					}
				}
			}
		}
		return resources;
	}

	/**
	 * Same prefix matching as findResourcesFor, but each match is resolved as a folder.
	 */
	private List<Folder> findFoldersFor(SystemId systemId) {
		Preconditions.checkNotNull(systemId);
		log.debug("getting folders for {}", systemId);
		MountPoint mp = systemId.getMountPoint();
		String remotePath = LineSeparators.appendIfMissing(FsPath.of(mp.getPath(), systemId.getPath()).toString(), "/");
		List<FileSystemProvider> providers = findVolumes(volumeProvider -> volumeProvider.isIncludedInMountPointBrowser());
		List<Folder> resources = new ArrayList<>();
		for (FileSystemProvider provider : providers) {
			Volume volume = provider.getVolume();
			if (volume instanceof FileVolume) {
				FileVolume volume1 = (FileVolume) volume;
				String rootPath = LineSeparators.appendIfMissing(FsPath.of(volume1.getDirectory().getAbsolutePath()).toString(), "/");
				log.trace("folderPath: {}, rootPath: {}", remotePath, rootPath);
				if (remotePath.startsWith(rootPath)) {
					String relativePath = "/" + LineSeparators.removePrefix(remotePath, rootPath);
					Folder r = volume.getRoot().resolveFolder(relativePath);
					if (r != null) {
						resources.add(r);
					}
				}
			}
		}
		return resources;
	}

	/**
	 * Move the specified resource. Identical to {@link RegularFile#moveTo(RegularFile, CopyOption...)}, but will also move the metadata and publish the changes.
	 */
	@Override
	@SneakyThrows
	public void moveItem(RegularFile source, RegularFile target, CopyOption... options) {
		try {
			List<RegularFile> clones = FolderListing.list(target.getParent(), Predicates.not(ResourcePredicates.excluded()));
			SystemId old = mountPoints.getSystemId((IoSource) source);
			source.moveTo(target, options);
			SystemId n = mountPoints.getSystemId((IoSource) target);
			metadataService.moveMetadata(old, n);
			for (RegularFile resource : clones) {
				try {
					publishPathEvents(Collections.singleton(resource));
				} catch (Exception e) {
					log.warn("error publishing resource changes", e);
				}
			}
			if (old.isSameAs(n)) {
				publishItemModified(Collections.singleton(source));
			} else {
				publishPathRemovals(Collections.singleton(source));
				publishPathEvents(Collections.singleton(target));
			}
		} catch (Exception e) {
			throw new IOException("Error moving " + source + " to " + target, e);
		}
	}

	/**
	 * Add an item from a {@link File}.
	 */
	@Override
	@SneakyThrows
	public void addItemFromFile(File source, RegularFile target) {

		log.debug("moving file {} to {}", source, target);

		List<RegularFile> resources = getItemsInFolder(source);
		if (!resources.isEmpty()) {
			moveItem(resources.get(0), target);
		} else {

			MountPoint mpSrc, mpTrg;
			try {
				mpSrc = mountPoints.getMountPoint(source);
				mpTrg = mountPoints.getMountPoint((RegularFile) target);
			} catch (Exception e) {
				throw new IOException("Error determining mount points of " + source + " and " + target);
			}
			if (!mpSrc.equals(mpTrg)) {
				throw new IOException("Could not move file. " + source + " and " + target + " are not on the same file system");
			}

			File targetFile = LocalFiles.toFile((RegularFile) target);

			if (!source.renameTo(targetFile)) {
				throw new IOException("Could not move file " + source + "->" + targetFile);
			}

			publishPathEvents(Collections.singleton(target));
		}
	}

	/**
	 * Move a folder. Identical to {@link Folder#moveTo(Folder, CopyOption...)} except for metadata/index update.
	 *
	 * @throws IOException
	 */
	@Override
	@SneakyThrows
	public void moveFolder(Folder source, Folder target, CopyOption... options) {
		log.debug("moving folder {} to {}", source, target);

		Set<Pair<FsPath, SystemId>> allPaths = new LinkedHashSet<>();
		String prefix = source.getPath().toString();
		final List<SystemId> folders = new ArrayList<>();
		final List<RegularFile> addedPaths = new ArrayList<>();
		source.walk(new CopyTreeVisitor(this, prefix, allPaths, source, addedPaths, target, folders));
		source.moveTo(target, options);
		final List<SystemId> itemSystemIds = new ArrayList<>();
		final List<SystemId> addedItemIds = new ArrayList<>();
		for (Pair<FsPath, SystemId> newStates : allPaths) {
			SystemId n = newStates.second;
			RegularFile t = target.getItem(newStates.first);
			try {
				metadataService.moveMetadata(n, mountPoints.getSystemId((IoSource) t));
			} catch (Exception e) {
				throw new IOException("error moving metadata for " + n + " to " + t, e);
			}
			itemSystemIds.add(n);
			addedItemIds.add(mountPoints.getSystemId((IoSource) t));
		}

		if (!itemSystemIds.isEmpty()) {
			publishItemRemovals(itemSystemIds);
		}
		if (!folders.isEmpty()) {
			publishFolderRemovals(folders);
		}
		if (!addedPaths.isEmpty()) {
			publishPathEvents(addedPaths);
		}
		if (!addedItemIds.isEmpty()) {
			publishItemAdditions(addedItemIds);
		}
	}

	@Override
	public CopyBuilder createCopy(IoSource source, RegularFile target) {
		return CopyBuilder.from(source)
			.to(target)
			.withOption(TransferOption.REPLACE_EXISTING)
			.withListener(new TransferCompletionListener(VolumeProviderService.this, source, target))
			.withBufferSize(64, ByteSizeFormat.KILOBYTES);
	}

	/**
	 * Registers the user's home as a WORKSPACE volume when it lies inside this FileVolume mount
	 * point and the homeRemovedByUser setting is not set. getOrCreateVolume returns the existing
	 * provider if the home is already registered in that group.
	 */
	protected void registerHomeFolder(MountPoint mountPoint) {
		if (mountPoint.getVolume() instanceof FileVolume) {
			File userHome = new File(System.getProperty("user.home"));
			if (LocalFiles.isAncestor(LocalFiles.toFile(mountPoint.getVolume().getRoot()), userHome) &&
				!platform.getDataStore().getBoolean("homeRemovedByUser")) {
				getOrCreateVolume(OSXMountPoint.createHomeVolume(userHome), VolumeKind.WORKSPACE);
			}
		}
	}

	/**
	 * The mount point ID serves as provider ID for removable volumes, so each device keeps the
	 * same ID across mounts.
	 */
	private String getMountPointName(MountPoint mountPoint) {
		return mountPoint.getId();
	}

	@Override
	public void publishPathEvents(final Iterable<? extends RegularFile> resources) {
		log.debug("resourcesAdded {}", resources);
		Set<RegularFile> resourcesPlusClones = new LinkedHashSet<>();
		for (RegularFile resource : resources) {
			resourcesPlusClones.addAll(findClones(resource).stream().collect(Collectors.toList()));
		}
		log.trace("resources plus clones = {}", resourcesPlusClones);
		Pair<Map<FileSystemProvider, List<FsPath>>, Map<FileSystemProvider, List<FsPath>>> groups = groupByVolume(resourcesPlusClones);
		log.trace("added folders = {}, added items = {}", groups.first, groups.second);
		publishEvents(groups.first.entrySet(), ResourceEventType.FOLDERS_ADDED);
		publishEvents(groups.second.entrySet(), ResourceEventType.ITEMS_ADDED);
	}

	@Override
	public void publishPathRemovals(Iterable<? extends RegularFile> resources) {
		log.debug("resourcesRemoved {}", resources);
		Set<RegularFile> resourcesPlusClones = new LinkedHashSet<>();
		for (RegularFile resource : resources) {
			resourcesPlusClones.addAll(findClones(resource).stream().collect(Collectors.toList()));
		}
		if (log.isDebugEnabled() && !resources.equals(resourcesPlusClones)) {
			log.debug("resourcesRemoved plus resources mapping to them {}", resourcesPlusClones);
		}
		Pair<Map<FileSystemProvider, List<FsPath>>, Map<FileSystemProvider, List<FsPath>>> groups = groupByVolume(resourcesPlusClones);
		log.trace("removed folders = {}, removed items = {}", groups.first, groups.second);
		publishEvents(groups.second.entrySet(), ResourceEventType.ITEMS_REMOVED);
		publishEvents(groups.first.entrySet(), ResourceEventType.FOLDERS_REMOVED);
	}

	@Override
	public void publishItemRemovals(Iterable<SystemId> removedItems) {
		log.debug("Items removed {}", removedItems);
		publishItemEvents(removedItems, ResourceEventType.ITEMS_REMOVED);
	}

	@Override
	public void publishItemAdditions(Iterable<SystemId> addedItems) {
		log.debug("Items added {}", addedItems);
		publishItemEvents(addedItems, ResourceEventType.ITEMS_ADDED);
	}

	/**
	 * Each system ID is turned into items of registered volumes through findItemsFor, and only the
	 * item group is published with the given event type.
	 */
	private void publishItemEvents(Iterable<SystemId> items, ResourceEventType event) {
		Set<RegularFile> files = new LinkedHashSet<>();
		for (SystemId itemSystemId : items) {
			files.addAll(findItemsFor(itemSystemId).stream().collect(Collectors.toList()));
		}

		Pair<Map<FileSystemProvider, List<FsPath>>, Map<FileSystemProvider, List<FsPath>>> groups = groupByVolume(files);
		log.trace("publishing event {} for items = {}", event, groups.second);
		publishEvents(groups.second.entrySet(), event);
	}

	private void publishFolderEvents(Iterable<SystemId> folderSystemIds, ResourceEventType event) {
		Set<Folder> foldersFound = new LinkedHashSet<>();
		for (SystemId folderSystemId : folderSystemIds) {
			foldersFound.addAll(findFoldersFor(folderSystemId).stream().collect(Collectors.toList()));
		}
		Pair<Map<FileSystemProvider, List<FsPath>>, Map<FileSystemProvider, List<FsPath>>> groups = groupByVolume(foldersFound);
		log.trace("publishing event {} for folders = {}", event, groups.second);
		publishEvents(groups.second.entrySet(), event);
	}

	@Override
	public void publishFolderRemovals(Iterable<SystemId> removedFolders) {
		log.debug("Folders removed {}", removedFolders);
		publishItemEvents(removedFolders, ResourceEventType.FOLDERS_REMOVED);
	}

	@Override
	public void publishFolderAdditions(Iterable<SystemId> addedFolders) {
		log.debug("Folders added {}", addedFolders);
		publishItemEvents(addedFolders, ResourceEventType.FOLDERS_ADDED);
	}

	/**
	 * Bulk event used for notifying on similar changes to a list of folders
	 */
	@Override
	public void publishFolderChanges(Iterable<Folder> folders) {
		log.debug(RESOURCE_CHANGES, "foldersChanged posted for {}", folders);
		Set<RegularFile> foldersPlusClones = new LinkedHashSet<>();
		for (Folder folder : folders) {
			foldersPlusClones.addAll(findClones(folder).stream().collect(Collectors.toList()));
		}
		if (log.isDebugEnabled() && !folders.equals(foldersPlusClones)) {
			log.debug("foldersChanged plus resources mapping to them {}", foldersPlusClones);
		}
		Pair<Map<FileSystemProvider, List<FsPath>>, Map<FileSystemProvider, List<FsPath>>> groups = groupByVolume(foldersPlusClones);
		log.trace("changed folders = {}", groups.first);

		for (Map.Entry<FileSystemProvider, List<FsPath>> e : groups.first.entrySet()) {
			eventBus.publish(ProviderFactory.newListing(e.getKey(), ResourceEventType.FOLDERS_CHANGED, e.getValue()));
		}
	}

	@Override
	public void publishItemModified(Iterable<RegularFile> itemsModified) {
		Set<RegularFile> resourcesPlusClones = new LinkedHashSet<>();
		for (RegularFile resource : itemsModified) {
			resourcesPlusClones.addAll(findClones((RegularFile) resource).stream().map(clone -> (RegularFile) clone).collect(Collectors.toList()));
		}
		Pair<Map<FileSystemProvider, List<FsPath>>, Map<FileSystemProvider, List<FsPath>>> groups = groupByVolume(resourcesPlusClones);
		publishEvents(groups.second.entrySet(), ResourceEventType.ITEMS_MODIFIED);
	}

	/**
	 * Utility method to publish resource events to the EventBus.
	 */
	private void publishEvents(Set<Map.Entry<FileSystemProvider, List<FsPath>>> entries, ResourceEventType event) {
		for (Map.Entry<FileSystemProvider, List<FsPath>> e : entries) {
			eventBus.publish(ProviderFactory.newListing(e.getKey(), event, e.getValue()));
		}
	}

	/**
	 * Splits resources by the provider owning their volume into a folder map and an item map, both
	 * in first-seen order. For folder A and file b on vol1 and file c on vol2, the result is
	 * ({vol1:[A]}, {vol1:[b], vol2:[c]}). Folder must be tested first, because a Folder is also a
	 * RegularFile and would otherwise land among the items.
	 */
	private Pair<Map<FileSystemProvider, List<FsPath>>, Map<FileSystemProvider, List<FsPath>>> groupByVolume(Iterable<? extends RegularFile> paths) {
		Map<FileSystemProvider, List<FsPath>> folders = new LinkedHashMap<>();
		Map<FileSystemProvider, List<FsPath>> items = new LinkedHashMap<>();

		for (RegularFile modifiableFile : paths) {
			RegularFile rp = modifiableFile;
			FileSystemProvider volumeProvider = getVolumeForVolume(rp.getFileSystem());
			// Resources whose volume has no registered provider are skipped. Resources that are
			// neither Folder nor RegularFile are ignored.
			if (volumeProvider == null) continue;
			if (rp instanceof Folder) {
				List<FsPath> folderList = folders.get(volumeProvider);
				if (folderList == null) {
					folderList = new ArrayList<>();
					folders.put(volumeProvider, folderList);
				}
				folderList.add(rp.getPath());
			} else {
				if (rp instanceof RegularFile) {
					List<FsPath> itemList = items.get(volumeProvider);
					if (itemList == null) {
						itemList = new ArrayList<>();
						items.put(volumeProvider, itemList);
					}
					itemList.add(rp.getPath());
				}
			}
		}

		return Pair.of(folders, items);
	}

	/**
	 * Matches by Volume equality and returns the first such provider, or null; a null volume fails
	 * the precondition.
	 */
	private FileSystemProvider getVolumeForVolume(final Volume volume) {
		Preconditions.checkNotNull(volume, "volume is null");
		return (FileSystemProvider) CollectionUtils.findFirst(volumeProviders, input -> input.getVolume().equals(volume));
	}

	/**
	 * Folders are looked up with getFoldersInFolder and everything else with getItemsInFolder on
	 * the local file, so a resource without a local file or system ID makes this throw.
	 */
	List<? extends RegularFile> findClones(RegularFile file) {
		ArrayList<RegularFile> result = new ArrayList<>();

		List<? extends RegularFile> clones = !(file instanceof Folder)
			? getItemsInFolder(LocalFiles.toFile(file))
			: getFoldersInFolder(LocalFiles.toFile(file));
		result.addAll(clones);

		return result;
	}

	/**
	 * The extra providers are attached first, and VolumeMetadataProvider for this service is
	 * always added last.
	 */
	private void initVolume(Volume volume) {
		extraProviders.forEach(volume::addProvider);

		volume.addProvider(new VolumeMetadataProvider(this));
	}

	@SneakyThrows
	private File createTempSolrHome() {
		File tempDirectory = Files.createTempDirectory("solr").toFile();

		for (String solrConfigResource : new String[] {"solr.xml", MAIN_CORE + "/conf/schema.xml", MAIN_CORE + "/conf/solrconfig.xml"}) {
			URL resource = getSolrResource(solrConfigResource);
			File out = new File(tempDirectory, solrConfigResource);
			// The core's conf directory must exist before its files can be written.
			out.getParentFile().mkdirs();
			try (FileOutputStream outputStream = new FileOutputStream(out)) {
				Resources.copy(resource, outputStream);
			}
		}

		return tempDirectory;
	}

	/**
	 * Resolves names relative to the fixed classpath folder that holds the Solr configuration.
	 */
	private URL getSolrResource(String resourcePath) {
		return getClass().getClassLoader().getResource("de/lanteno/media/components/mm/solr/" + resourcePath);
	}

	@Override
	public SearchResults search(SolrQueryBuilder builder) {
		try {
			SolrQuery query = builder.toSolrQuery();
			query.setRows(builder.getLimit());
			log.trace(solrMarker, "Executing query: {}", query);
			return new SearchResults(this, fieldRegistry, solrServer.query(query));
		} catch (SolrServerException e) {
			throw new MediaManagerException("Error executing query " + builder, e);
		}
	}

	@SneakyThrows
	UpdateResult indexVolumeFolder(VolumeIndexer volume, IndexRequest request) {
		log.debug("Updating index for {}, {}", volume.getName(), request);

		UpdateResult result = new UpdateResult();
		FsPath path = request.getPath();

		Volume rootFolder = volume.getVolume();
		Folder folder = rootFolder.getRoot().resolveFolder(path);

		MetadataType[] dataSet = new ArrayList<>(request.getFieldSets()).toArray(new MetadataType[0]);
		// The folder's own record; it is passed on to needsReindexing so that method does not
		// search again.
		SearchResults previousState = search(SolrQueryBuilder.of(QueryFactory.byResource(folder)));
		FlagPair flagPair = needsReindexing(folder, request.isRecursive(), request.includesItems(), request.getMode(), request.getFieldSets(), previousState);
		boolean needsIndexing = flagPair.needsIndexing;
		if (!needsIndexing) {
			log.debug("Folder {} does not need reindexing, recursive = {}, includeItems = {}, fieldSets = {}",
				path, request.isRecursive(), request.includesItems(), request.getFieldSets());
			return result;
		}
		// needsReindexing fills this only when it already checked alignment or existence; null
		// means it has not been checked yet.
		Boolean pathAligned = flagPair.exists;

		log.debug("folder {} needs indexing, aggressiveness = {}", folder, request.getMode());

		if (pathAligned == null) pathAligned = isPathAligned(folder);

		// A missing folder, or one whose canonical path differs from its indexed path, loses its
		// record and every descendant record, and this is committed at once.
		if (!pathAligned) {
			deleteFolderTree(folder);
			result.folderRemoved(folder.getPath());
			log.debug("Removed non-existent folder from index: {}:{}", volume.getName(), path);
			commitIndex();
			return result;
		}

		if (previousState.getNumHits() == 0) {
			log.debug("Folder {}:{} not in index, adding before dealing with children", volume.getName(), path);
			// With itemCountUpToDate true the children timestamp is also set. A null entry means
			// the parent is not indexed yet; the folder is then left out, but its children are
			// still processed.
			FolderEntry indexEntry = indexFolderEntry(folder, null, true);
			commitIndex();
			if (indexEntry != null) {
				result.folderAdded(indexEntry);
			} else {
				log.warn("Could not add new folder {} because parent is not known", folder);
			}
		} else {
			log.debug("Folder {}:{} in index, checking if it needs update before dealing with children",
				volume.getName(), path);
			FolderEntry previousEntry = (FolderEntry) previousState.iterator().next();
			// indexFolderEntry returns null when nothing changed, which avoids a commit and a
			// modified report.
			FolderEntry indexEntry = indexFolderEntry(folder, previousEntry, true);
			if (indexEntry != null) {
				log.debug("Folder {}:{} was updated in index, committing and registering as modified",
					volume.getName(), path);
				commitIndex();
				result.folderModified(previousEntry, indexEntry);
			}
		}

		// Without items, only the indexed child folders are fetched for comparison.
		SolrQueryBuilder queryBuilder = request.includesItems()
			? SolrQueryBuilder.of(QueryFactory.childrenOf(folder, false))
			: SolrQueryBuilder.of(QueryFactory.childrenOf(folder, false),
			QueryFactory.byEntryType(EntryType.FOLDER));
		SearchResults foundChildren = search(queryBuilder);
		if(log.isDebugEnabled()) {
			log.debug("Found " + foundChildren.getNumHits() + " indexed entries for folder " +
				volume.getName() + ":" + folder.getPath() + " Query: " + queryBuilder + ", Result: " + foundChildren.getResults());
		}

		List<Folder> childFolders = new ArrayList<>();
		// Iterables.transform is lazy; Sets.newHashSet consumes it at once, so childFolders is
		// fully filled before the recursion below reads it.
		Set<FsPath> foundChildren2 = Sets.newHashSet(Iterables.transform(
			folder.list(volume.getResourceFilter()),
			file0 -> {
				if (file0 instanceof Folder) {
					Folder child = (Folder) file0;
					childFolders.add(child);
				}
				return file0.getPath();
			}));
		if (request.isRecursive()) {
			for (Folder child : childFolders) {
				// A child whose canonical file is an ancestor of this folder's canonical file,
				// such as a link under /m/a that points to /m, would lead the recursion back up,
				// so it is skipped.
				if(folder.getFileSystem() instanceof FileVolume &&
					LocalFiles.isAncestor(LocalFiles.toFile(child).getCanonicalFile(), LocalFiles.toFile(folder).getCanonicalFile())) {
					log.warn("not indexing {} to avoid cycle", child);
					continue;
				}
				log.debug("Submitting indexing request for child {}", child.getName());
				volume.submitFolder(request, child.getPath());
			}
		}
		log.debug("Found {} child item(s) on file system for {}:{} {}",
			foundChildren2.size(), volume.getName(), folder.getPath(), foundChildren2);

		List<FsPath> foundIndexed = new ArrayList<>();
		List<FsPath> remaining = new ArrayList<>();
		//check all indexed children
		for(IndexEntry index : foundChildren) {
			String childName = index.getName();
			FsPath childPath = FsPath.resolve(path, childName);
			EntryType type = index.getType();
			log.debug("checking {} index entry {}", type, childPath);
			if (!foundChildren2.contains(childPath)) {
				foundIndexed.add(childPath);
				if (type == EntryType.FOLDER) {
					log.debug("Removing record for non-existent folder from index: {}:{}", volume.getName(), childPath);
					deleteFolderTree(volume.getVolume().getRoot().resolveFolder(childPath));
					result.folderRemoved(index.getPath());
				} else if (type == EntryType.ITEM) {
					SolrQueryBuilder itemQuery = SolrQueryBuilder.of(QueryFactory.byResource(volume.getVolume().getRoot().getItem(childPath)));
					SearchResults results = search(itemQuery);
					if (results.getNumHits() > 0) {
						log.debug("Removing record for non-existent item from index: {}:{}", volume.getName(), childPath);
						deleteByQuery(itemQuery);
						result.itemRemoved((IndexedItem) results.iterator().next());
					}
				}
				continue;
			}

			remaining.add(childPath);

			//skip folders, and items unless they are to be included
			if(type == EntryType.FOLDER || !request.includesItems()) continue;
			IndexedItem indexedEntry = (IndexedItem) index;
			RegularFile resource = folder.getFileSystem().getRoot().getItem(childPath);
			Date lastModified = resource.getLastModified();
			Date fileDataLastIndexed = indexedEntry.getFileDataLastIndexed();
			Date technicalMetadataLastIndexed = indexedEntry.getTechnicalMetadataLastIndexed();

			boolean needsTechnicalMetadataIndexing = false;
			DatesLoop:
			for (MetadataType ds : dataSet) {
				if (ds == MetadataType.TECHNICAL_METADATA) {
					// Technical metadata is stale when it was requested and its timestamp is
					// missing or older than the file's last modification.
					if (technicalMetadataLastIndexed == null || technicalMetadataLastIndexed.before(lastModified)) {
						needsTechnicalMetadataIndexing = true;
						break DatesLoop;
					}
				}
			}

			// These are plain before() comparisons, without the timestampTolerance that
			// isModifiedSince applies.
			if (fileDataLastIndexed == null || fileDataLastIndexed.before(lastModified) || needsTechnicalMetadataIndexing) {
				if (log.isDebugEnabled()) {
					if (fileDataLastIndexed == null || fileDataLastIndexed.before(lastModified)) {
						log.debug("Updating out-of-date index entry: " + volume.getName() + ":" + childPath);
					}
					if (needsTechnicalMetadataIndexing) {
						log.debug("Adding technical metatadata for " + volume.getName() + ":" + childPath);
					}
				}

				// needs update
				volume.submitItem(request, childPath);
			}
		}
		
		// Paths on disk that are neither indexed nor just removed are new. New items are submitted
		// only when items are included. New folders get an entry right away only for non-recursive
		// requests, because recursive requests already submitted every child folder above.
		List<FsPath> notFoundIndexed = new ArrayList<>(foundChildren2);
		notFoundIndexed.removeAll(foundIndexed);
		notFoundIndexed.removeAll(remaining);
		for (FsPath pathToIndex : notFoundIndexed) {
			RegularFile resource = folder.getFileSystem().getRoot().getResource(pathToIndex);
			if(request.includesItems() && resource instanceof RegularFile && !(resource instanceof Folder)) {
				log.debug("Submitting indexing request for new item {}:{}", volume.getName(), pathToIndex);
				volume.submitItem(request, pathToIndex);
			} else if (resource instanceof Folder && !request.isRecursive()) {
				log.debug("Creating index entry for new folder {}:{}", volume.getName(), pathToIndex);
				FolderEntry entry = indexFolderEntry((Folder) resource, null, false);
				Preconditions.checkState(entry != null, "No folder index entry was created for added path " + pathToIndex);
				result.folderAdded(entry);
			}
		}

		return result;
	}

	/**
	 * Returns whether a folder needs to be (re)indexed with recursive and includeItems specifying if the
	 * indexing was submitted non-recursively or only for folder data.
	 */
	FlagPair needsReindexing(Folder folder, boolean recursive, boolean includeItems, IndexingMode aggressiveness, Collection<MetadataType> fieldSets, SearchResults currentIndexEntries) {
		boolean needsIndexing = true;
		Boolean exists = null;

		if (currentIndexEntries == null) {
			currentIndexEntries = search(SolrQueryBuilder.of(QueryFactory.byResource(folder)));
		}

		FileSystemProvider volumeProvider = folder.adaptTo(FileSystemProvider.class);

		if (IndexingMode.REFRESH != aggressiveness && !recursive) {
			if(currentIndexEntries.getNumHits() == 1) {
				FolderEntry indexEntry = (FolderEntry) currentIndexEntries.iterator().next();
				log.debug("state record for {} is {}", folder, currentIndexEntries.getResults());
				boolean indexFileData = fieldSets.contains(MetadataType.FILE_DATA);
				boolean indexDescriptiveMetadata = fieldSets.contains(MetadataType.DESCRIPTIVE_METADATA);
				boolean indexTechnicalMetadata = fieldSets.contains(MetadataType.TECHNICAL_METADATA);

				MountPoint mp = folder.adaptTo(SystemId.class).getMountPoint();
				// With compareTimestamps off, exists stays null and fileLastModified becomes null,
				// so isModifiedSince returns false and every requested field set counts as needing
				// indexing.
				exists = compareTimestamps ? isPathAligned(folder) : null;

				Date fileLastModified = (compareTimestamps && exists) ? folder.getLastModified() : null;

				if (includeItems) {
					Date lastIndexed = indexEntry.getItemsFileDataLastIndexed();
					Date descrLastIndexed = indexEntry.getItemsDescriptiveMetadataLastIndexed();
					Date techLastIndexed = indexEntry.getItemsTechnicalMetadataLastIndexed();
					// isModifiedSince returning true means the index is newer than the file, so a
					// field set needs work only when it was requested and that test fails.
					boolean fileDataNeedsIndexing = indexFileData && !isModifiedSince(mp, fileLastModified, lastIndexed);
					boolean descriptiveMetadataNeedsIndexing = indexDescriptiveMetadata && !isModifiedSince(mp, fileLastModified, descrLastIndexed);
					boolean technicalMetadataNeedsIndexing = indexTechnicalMetadata && !isModifiedSince(mp, fileLastModified, techLastIndexed);
					log.debug("fileDataNeedsIndexing: {}, descriptiveMetadataNeedsIndexing: {}, technicalMetadataNeedsIndexing: {}",
						fileDataNeedsIndexing,
						descriptiveMetadataNeedsIndexing, technicalMetadataNeedsIndexing);
					needsIndexing = fileDataNeedsIndexing || descriptiveMetadataNeedsIndexing || technicalMetadataNeedsIndexing;
				} else {
					Date indexedTime = indexEntry.getFolderDataLastIndexed();
					Date childrenIndexedTime = indexEntry.getFolderDataChildrenLastIndexed();
					// In folder-only mode, FILE_DATA must be requested, and the folder is stale if
					// either its own timestamp or its children timestamp is not newer than its
					// modification time.
					needsIndexing = indexFileData && (!isModifiedSince(mp, fileLastModified, indexedTime) || !isModifiedSince(mp, fileLastModified, childrenIndexedTime));
					log.debug("indexing file data only, folderLastModified: {}, fileDataLastIndexed: {}, folderDataForChildrenLastIndexed: {}", fileLastModified, indexedTime, childrenIndexedTime);
				}

				if (!needsIndexing && log.isDebugEnabled()) {
					log.debug(String.format("folder %s:%s already indexed for %s, recursive=%b, includeItems=%b, not indexing", volumeProvider.getName(), folder.getPath(), fieldSets, recursive, includeItems));
				}
			} else {
				if (currentIndexEntries.getNumHits() == 0) {
					log.debug("no index entry available for folder {}:{}", volumeProvider.getName(), folder.getPath());
					exists = folder.exists();
					if(!exists) {
						log.debug("folder {}:{} does not exist, nothing to index", volumeProvider.getName(), folder.getPath());
						needsIndexing = false;
					}
				} else {
					throw new IllegalStateException("found more than one index entry for folder " + volumeProvider.getName() +
						":" + folder.getPath() + ", index entries: " + currentIndexEntries.getResults());
				}
			}
		}

		return new FlagPair(needsIndexing, exists);
	}

	/**
	 * Index a media item.
	 * @return A pair consisting of the old status and the new status of the indexed item, or null if the item was skipped.
	 */
	Pair<IndexedItem, IndexedItem> indexItem(FileSystemProvider volumeProvider, IndexRequest indexRequest) {
		boolean incremental = false;
		Stopwatch timer = Stopwatch.createStarted();
		RegularFile resource = volumeProvider.getVolume().getRoot().getItem(indexRequest.getPath());
		SystemId resourceId = resource.adaptTo(SystemId.class);
		// The record ID combines the provider and the item path, so the same file seen through two
		// volumes gets two records.
		String itemID = IndexEntry.keyOf(volumeProvider, resource.getPath());
		SolrDocument existingState = getIndexEntryState(itemID);

		IndexedItem prevDescriptiveState = existingState == null ? null : new IndexedItem(this, fieldRegistry, existingState);

		SolrQueryBuilder itemQuery = SolrQueryBuilder.of(QueryFactory.byResource(resource));
		// A missing or misaligned item loses its record; this deletion is not committed here.
		if(!isPathAligned((RegularFile) resource)) {
			deleteByQuery(itemQuery);
			return Pair.of(prevDescriptiveState, null);
		}

		if (incremental) {
			FsPath parentPath = resource.getPath().getParent();
			if(!FsPath.of("/").equals(parentPath)) {
				if (search(SolrQueryBuilder.of(QueryFactory.byPath(volumeProvider, parentPath))).getNumHits() == 0) {
					log.debug("Skipping indexing for " + resource + " because the folder its contained in (parentPath=" + parentPath + ", provider=" + volumeProvider + ") has not yet been indexed");
					return null;
				}
			}

		}

		// File data and descriptive metadata are always rebuilt. Technical metadata is also
		// rebuilt when the old record has it, because a new document replaces the old one and
		// would otherwise lose those fields.
		final Set<MetadataType> fieldsToUpdate = Sets.newHashSet(indexRequest.getFieldSets());
		fieldsToUpdate.add(MetadataType.FILE_DATA);
		fieldsToUpdate.add(MetadataType.DESCRIPTIVE_METADATA);
		if(prevDescriptiveState != null && prevDescriptiveState.getTechnicalMetadataLastIndexed() != null) {
			fieldsToUpdate.add(MetadataType.TECHNICAL_METADATA);
		}
		boolean needsUpdate = true;
		if(prevDescriptiveState != null) {
			// A record under a different name than the file now has is deleted through a query on
			// the old resource.
			if(!resource.getName().equals(prevDescriptiveState.getName())) {
				log.debug("Removing record with old file name {}", prevDescriptiveState.getName());
				deleteByQuery(SolrQueryBuilder.of(QueryFactory.byResource(prevDescriptiveState.getResource())));
			}
			needsUpdate = isItemOutOfDate(resource, indexRequest.getMode(), fieldsToUpdate, prevDescriptiveState);
		}

		if (needsUpdate) {
			log.debug("Indexing {}, incremental={}, itemID=", resource, incremental, fieldsToUpdate, itemID);
		} else {
			log.debug("Skipping up to date item {}", resource);
			return null;
		}

		SolrInputDocument document = null;
		try {
			if(incremental) {
				if (prevDescriptiveState != null) {
					document = ClientUtils.toSolrInputDocument(existingState);
				} else {
					log.debug("no existing document found for ID {}", itemID);
				}
			}

			String midpoint = resourceId.getMountPointId();

			// A fresh document gets its ID, lower-case ID and ITEM entry type before any other
			// fields.
			if(document == null) {
				document = new SolrInputDocument();
				document.setField(MetadataField.ID.getName(), itemID);
				document.setField(MetadataField.ID_LOWER_CASE.getName(), IndexStrings.normalize(itemID));
				document.setField(MetadataField.ENTRY_TYPE.getName(), EntryType.ITEM.name());
			}

			Date indexedTimestamp = new Date();

			if (!incremental || fieldsToUpdate.contains(MetadataType.FILE_DATA)) {
				document.setField(MetadataField.MOUNT_POINT_ID.getName(), midpoint);
				document.setField(MetadataField.VOLUME_ID.getName(), volumeProvider.getId());
				document.setField(MetadataField.NAME.getName(), resource.getName());
				document.setField(MetadataField.NAME_LOWER_CASE.getName(), IndexStrings.normalize(resource.getName()));
				String fileExtension = LocalFiles.getExtension(resource.getName());
				if(fileExtension != null) {
					// The extension is lowercased with Locale.ENGLISH, so the result does not
					// depend on the default locale's case rules.
					document.setField(MetadataField.FILE_EXTENSION.getName(), fileExtension.toLowerCase(Locale.ENGLISH));
				}
				document.setField(MetadataField.FILE_SIZE.getName(), resource.getSize());
				document.setField(MetadataField.READABLE.getName(), resource.isReadable());
				document.setField(MetadataField.WRITABLE.getName(), resource.isWritable());
				document.setField(MetadataField.FILE_LAST_MODIFIED.getName(), resource.getLastModified());
				document.setField(MetadataField.FILE_DATA_LAST_INDEXED.getName(), indexedTimestamp);

				ContentType2 mediaType = resource.getContentType();
				if(mediaType != null) {
					document.setField(MetadataField.CONTENT_TYPE.getName(), mediaType.toString());
					document.setField(MetadataField.CONTENT_CATEGORY.getName(), mediaType.getMediaType().toString());
				} else {
					log.warn("file of unknown content type: " + resource);
				}

				Folder parent = resource.getParent();
				// Both parent path fields are stored with a trailing '/', so a parent at /clips is
				// stored as /clips/.
				document.setField(MetadataField.MOUNT_POINT_RELATIVE_PATH.getName(), LineSeparators.appendIfMissing(parent.getPath().toString(), "/"));

				SystemId parentId = parent.adaptTo(SystemId.class);
				document.setField(MetadataField.VOLUME_RELATIVE_PATH.getName(), LineSeparators.appendIfMissing(parentId.getPath(), "/"));
			}

			// Descriptive fields are set only when the resource adapts to a MediaItem; optional
			// values that are null are left out of the document.
			if (fieldsToUpdate.contains(MetadataType.DESCRIPTIVE_METADATA)) {
				MediaItem item = resource.adaptTo(MediaItem.class);

				if(item != null) {
					document.setField(MetadataField.TITLE.getName(), item.getTitle());
					document.setField(MetadataField.RATING.getName(), item.getRating().getValue());
					if (item.getScene() != null) {
						document.setField(MetadataField.SCENE.getName(), item.getScene());
					}
					if(item.getLastViewed() != null) {
						document.setField(MetadataField.LAST_VIEWED.getName(), item.getLastViewed());
					}
					if (item.getShot() != null) {
						document.setField(MetadataField.SHOT.getName(), item.getShot());
					}
					if(item.getTake() != null) {
						document.setField(MetadataField.TAKE.getName(), item.getTake());
					}
					if(item.getAngle() != null) {
						document.setField(MetadataField.ANGLE.getName(), item.getAngle());
					}
					if(item.getCamera() != null) {
						document.setField(MetadataField.CAMERA.getName(), item.getCamera());
					}
					if(item.getReel() != null) {
						document.setField(MetadataField.REEL.getName(), item.getReel());
					}
					if(item.getDescription() != null) {
						document.setField(MetadataField.DESCRIPTION.getName(), item.getDescription());
					}

					List<String> tagList = new ArrayList<>();
					Iterables.addAll(tagList, Iterables.transform(item.getTags(), FunctionUtils.asString()));
					document.setField(MetadataField.BOOLEAN_TAGS.getName(), tagList);

					List<TagValue> tagValues = item.getTagValues();
					if (!tagValues.isEmpty()) {
						List<String> markerDescriptions = new ArrayList<>();
						// Format tags are collected into a set, so duplicates collapse.
						// Descriptions and start times keep only non-empty values, and each list
						// is stored only if it has entries.
						Set<String> formatTags = new HashSet<>();
						List<String> markerStartTimes = new ArrayList<>();
						for (TagValue tagValue : tagValues) {
							formatTags.add(tagValue.getFormatTag());
							if (!Strings.isNullOrEmpty(tagValue.getDescription())) {
								markerDescriptions.add(tagValue.getDescription());
							}
							if (!Strings.isNullOrEmpty(tagValue.getStartTime())) {
								markerStartTimes.add(tagValue.getStartTime());
							}
						}
						document.setField(MetadataField.CONTAINER_FORMAT_TAGS.getName(), formatTags);
						if (!markerDescriptions.isEmpty()) {
							document.setField(MetadataField.MARKER_DESCRIPTIONS.getName(), markerDescriptions);
						}
						if (!markerStartTimes.isEmpty()) {
							document.setField(MetadataField.MARKER_START_TIMES.getName(), markerStartTimes);
						}
					}

					boolean hasInOrOut = item.getInPoint() != null || item.getOutPoint() != null;
					document.setField(MetadataField.HAS_IN_OR_OUT_SET.getName(), hasInOrOut);
					document.setField(MetadataField.DESCRIPTIVE_METADATA_LAST_INDEXED.getName(), indexedTimestamp);

					// Every custom field key must be known to fieldRegistry, otherwise
					// IllegalStateException is thrown and becomes an IndexException below. Rating
					// values are stored as their numeric value.
					for (Map.Entry<String, Object> customField : item.getCustomFields().entrySet()) {
						String fieldID = customField.getKey();
						FieldType field = fieldRegistry.getField(fieldID);
						Preconditions.checkState(field != null, "No field found for ID %s", fieldID);
						Object value = convertFieldValue(field.getKind(), customField.getValue());

						document.setField(MetadataField.forField(field).getName(), value);
					}
				}
			}

			// The technical timestamp is written even when extraction fails or the type is not
			// video, audio or image. The error flag is cleared before extraction and set to true
			// if it throws; the exception is only logged.
			if (fieldsToUpdate.contains(MetadataType.TECHNICAL_METADATA)) {
				log.debug("indexing technical metadata of {}", resource);
				de.lanteno.content.MediaType type = resource.getContentType() != null ? resource.getContentType().getMediaType() : null;

				document.setField(MetadataField.TECH_METADATA_LAST_INDEXED.getName(), indexedTimestamp);

				if (type == de.lanteno.content.MediaType.VIDEO || type == de.lanteno.content.MediaType.AUDIO) {
					try {
						MediaContainer info = resource.adaptTo(MediaContainer.class);
						document.setField(MetadataField.TECH_METADATA_HAS_ERROR.getName(), null);
						if (info != null) {
							document.setField(MetadataField.CONTAINER_FORMAT.getName(), info.getFormat().getName());
							Timestamp2 timestamp = info.getDuration();
							// An unknown duration is stored as -1.0.
							document.setField(MetadataField.DURATION.getName(), timestamp != null ? timestamp.getValue() : -1.0);
							document.setField(MetadataField.BIT_RATE.getName(), info.getBitRate());
							document.setField(MetadataField.CONTAINER_START_TIME.getName(), info.getStartTime().getValue());
							document.setField(MetadataField.FILE_ENCODER.getName(), info.getEncoder());

							VideoTrack videoTrack = info.getVideoTrack();
							// Video fields require both the VIDEO type and a video track; audio
							// fields are written for audio and video files alike.
							if(type == de.lanteno.content.MediaType.VIDEO && videoTrack != null) {
								document.setField(MetadataField.DISPLAY_WIDTH.getName(), videoTrack.getDisplayWidth());
								document.setField(MetadataField.DISPLAY_HEIGHT.getName(), videoTrack.getDisplayHeight());

								document.setField(MetadataField.WIDTH.getName(), videoTrack.getWidth());
								document.setField(MetadataField.HEIGHT.getName(), videoTrack.getHeight());
								document.setField(MetadataField.DISPLAY_ASPECT_RATIO.getName(), AspectRatio.fromSize(videoTrack.getDisplaySize()).toString());
								document.setField(MetadataField.PIXEL_ASPECT_RATIO.getName(), videoTrack.getPixelAspectRatio().toString());
								document.setField(MetadataField.PIXEL_FORMAT.getName(), videoTrack.getPixelFormat().name());
								document.setField(MetadataField.FRAME_RATE.getName(), String.valueOf(videoTrack.getFrameRate()));
								document.setField(MetadataField.SCAN_TYPE.getName(), videoTrack.getScanType().name());

								if(videoTrack.getCodec() != null) {
									document.setField(MetadataField.VIDEO_CODEC.getName(), videoTrack.getCodec().getName());
								}
							}

							AudioTrack audioTrack = info.getAudioTrack();
							if(audioTrack != null) {
								if(audioTrack.getCodec() != null) {
									document.setField(MetadataField.AUDIO_CODEC.getName(), audioTrack.getCodec().getName());
								}
								document.setField(MetadataField.AUDIO_SAMPLE_RATE.getName(), audioTrack.getSampleRate());
								// Bits per sample is stored only when the codec reports a positive
								// value.
								if(audioTrack.getCodec() != null && audioTrack.getCodec().getBitsPerSample() > 0) {
									document.setField(MetadataField.AUDIO_BITS_PER_SAMPLE.getName(), audioTrack.getCodec().getBitsPerSample());
								}
							}
						}
					} catch (Exception e) {
						document.setField(MetadataField.TECH_METADATA_HAS_ERROR.getName(), true);
						log.warn("error extracting technical metadata from " + resource + ", marking as broken in index");
					}
				} else if (type == de.lanteno.content.MediaType.IMAGE) {
					try {
						// Image data comes through the media cache instead of adaptTo.
						ImageInfo info = metadataService.getMetadata(resource, ImageInfo.class);
						document.setField(MetadataField.TECH_METADATA_HAS_ERROR.getName(), null);
						if (info != null) {
							if(info.getImage().getCodec() != null) {
								document.setField(MetadataField.IMAGE_CODEC.getName(), info.getImage().getCodec().getName());
							}

							document.setField(MetadataField.DISPLAY_WIDTH.getName(), info.getImage().getDisplayWidth());
							document.setField(MetadataField.DISPLAY_HEIGHT.getName(), info.getImage().getDisplayHeight());
							document.setField(MetadataField.WIDTH.getName(), info.getImage().getWidth());
							document.setField(MetadataField.HEIGHT.getName(), info.getImage().getHeight());
							document.setField(MetadataField.DISPLAY_ASPECT_RATIO.getName(), AspectRatio.fromSize(info.getImage().getDisplaySize()).toString());
							document.setField(MetadataField.PIXEL_ASPECT_RATIO.getName(), info.getImage().getPixelAspectRatio().toString());
						}
					} catch (Exception e) {
						document.setField(MetadataField.TECH_METADATA_HAS_ERROR.getName(), true);
						log.warn("error extracting technical metadata from " + resource + ", marking as broken in index");
					}
				}
			}

			// Existence is checked again after the slow extraction; if the file disappeared
			// meanwhile, its record is deleted and committed instead of written.
			if(!resource.exists()) {
				log.warn("item {} removed while indexing, removing from index", resource);
				deleteByQuery(itemQuery);
				commitIndex();
				return Pair.of(prevDescriptiveState, null);
			}
			// commitIndex flushes the queue, so every indexed item is sent to Solr and committed
			// before this method returns.
			queueDocument(document);
			log.debug(performanceMarker, "Indexed item in {}", timer);
			// The returned new state is built from the input document itself, not read back from
			// Solr.
			SolrDocument solrDocument = ClientUtils.toSolrDocument(document);
			commitIndex();
			return Pair.of(prevDescriptiveState, new IndexedItem(this, fieldRegistry, solrDocument));
		} catch (Exception e) {
			// A failure on a file that no longer exists is treated as a removal; any other failure
			// is rethrown as IndexException.
			if (!resource.exists()) {
				log.warn("item {} removed while indexing, causing error {}", resource, e.getMessage());
				deleteByQuery(itemQuery);
				commitIndex();
				return Pair.of(prevDescriptiveState, null);
			}
			throw new IndexException("error indexing " + resource, e);
		}
	}

	/**
	 * Looks up the record by the key derived from the resource alone and returns null when none
	 * exists.
	 */
	private IndexedItem getIndexedItem(RegularFile resource) {
		String itemID = IndexEntry.keyOf(resource);
		SolrDocument existingState = getIndexEntryState(itemID);
		IndexedItem prevDescriptiveState = existingState == null ? null : new IndexedItem(this, fieldRegistry, existingState);
		return prevDescriptiveState;
	}

	/**
	 * REFRESH mode always reports out of date, and so does a missing record. Otherwise each field
	 * set counts as current when it was not requested or isModifiedSince confirms it. A name
	 * different from the record's also makes the item out of date.
	 */
	boolean isItemOutOfDate(RegularFile resource, IndexingMode aggressiveness, Collection<MetadataType> fieldsToUpdate, IndexedItem existingState) {
		boolean result = true;

		if(aggressiveness != IndexingMode.REFRESH) {
			if (existingState == null) {
				existingState = getIndexedItem(resource);
				if (existingState == null) return true;
			}

			// Without timestamp comparison the reference is null, so isModifiedSince returns false
			// and file data and technical metadata count as out of date whenever requested.
			Date lastModified = compareTimestamps ? resource.getLastModified() : null;
			MountPoint mp = skipModifiedCheck ? null : resource.getParent().adaptTo(SystemId.class).getMountPoint();

			boolean fileDataOK = !fieldsToUpdate.contains(MetadataType.FILE_DATA) ||
				isModifiedSince(mp, lastModified, existingState.getFileDataLastIndexed());

			boolean technicalMetadataOK = !fieldsToUpdate.contains(MetadataType.TECHNICAL_METADATA) ||
				isModifiedSince(mp, lastModified, existingState.getTechnicalMetadataLastIndexed());

			boolean descriptiveMetadataOK = true;
			if(fieldsToUpdate.contains(MetadataType.DESCRIPTIVE_METADATA)) {
				Date mtdTimestamp = fieldRegistry.getLastModified(resource);
				// Descriptive metadata counts as current when the registry has no modification
				// time for this resource.
				descriptiveMetadataOK = mtdTimestamp == null || isModifiedSince(mp, mtdTimestamp, existingState.getDescriptiveMetadataLastIndexed());
			}

			boolean nameOK = resource.getName().equals(existingState.getName());
			result = !nameOK || !fileDataOK || !technicalMetadataOK || !descriptiveMetadataOK;

			if(log.isTraceEnabled()) {
				log.trace("Uptodate check: file=" + fileDataOK + ", descr=" + descriptiveMetadataOK + ", tech=" + technicalMetadataOK);
			}
		}

		return result;
	}

	/**
	 * True means the index is newer than the reference. A null on either side gives false. With
	 * timestamp comparison and a tolerance of 2000 ms, a reference of 10:00:00 with index time
	 * 10:00:03 gives true, while 10:00:01 gives false. Without it, a mount later than the index
	 * time gives false; when skipModifiedCheck is set, the short-circuit means mp, which may then
	 * be null, is never read.
	 */
	private boolean isModifiedSince(MountPoint mp, Date reference, Date indexedLastModified) {
		if(indexedLastModified == null) return false;
		if(reference == null) return false;

		if (compareTimestamps) {
			return indexedLastModified.after(new Date(reference.getTime() + timestampTolerance));
		} else {
			if((!skipModifiedCheck && mp.getMountTime().after(indexedLastModified))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Rating values must be Rating objects and are stored as their numeric value; all other kinds
	 * pass through unchanged.
	 */
	private Object convertFieldValue(FieldKind fieldTypeDesignator, Object object) {
		if(fieldTypeDesignator == FieldKind.RATING) {
			Preconditions.checkArgument(object instanceof Rating, "rating type expected: %s", object);
			return ((Rating) object).getValue();
		} else {
			return object;
		}
	}

	/**
	 * Stamps the given folders' existing records as indexed, using one shared time for all of
	 * them. A folder without a record is skipped, with a warning if it exists on disk; a folder
	 * with more than one record is logged and skipped. The item and descendant stamps depend on
	 * includeItems and recursive, and technical stamps also need TECHNICAL_METADATA. One commit
	 * follows, then one foldersModified event with (before, after) pairs.
	 */
	void setIndexedState(FileSystemProvider volumeProvider, IndexRequest indexRequest,
	                     Collection<FsPath> paths, boolean recursive, boolean includeItems, Set<MetadataType> fieldSets) {
		if (log.isDebugEnabled()) {
			log.debug("Setting indexed state for " + paths + " in " +
				volumeProvider.getName() + " recursive=" + recursive + ", withItems=" +
				includeItems + ", fieldsets=" + fieldSets
			);
		}

		Date indexedTimestamp = new Date();
		List<Pair<FolderEntry, FolderEntry>> changed = Lists.newArrayList();

		for (FsPath path : paths) {
			log.debug("Checking index state for path {} ", path);
			SolrDocumentList results = search(SolrQueryBuilder.of(QueryFactory.byResource(volumeProvider.getVolume().getRoot().getFolder(path)))).getResults();
			if(results.size() == 0) {
				Folder folder = volumeProvider.getVolume().getRoot().getFolder(path);
				if (folder.exists()) {
					log.warn("No records found for existing indexed folder {}:{}", volumeProvider, path);
				}
				continue;
			}

			if(results.size() > 1) {
				log.error("More than one record found for indexed folder {}:{}", volumeProvider, path);
				continue;
			}

			SolrDocument existingState = results.get(0);
			FolderEntry previousEntry = new FolderEntry(this, fieldRegistry, existingState);
			// The existing record is copied into a new document, so every field not stamped here
			// keeps its value.
			SolrInputDocument document = ClientUtils.toSolrInputDocument(existingState);

			if (includeItems) {
				document.setField(MetadataField.ITEMS_FILE_DATA_LAST_INDEXED.getName(), indexedTimestamp);
				if (recursive) {
					document.setField(MetadataField.FOLDER_DATA_DESCENDANTS_LAST_INDEXED.getName(), indexedTimestamp);
				}
			}
			if (recursive) {
				document.setField(MetadataField.FOLDER_TREE_LAST_INDEXED.getName(), indexedTimestamp);
			}
			if (includeItems) {
				document.setField(MetadataField.DESCRIPTIVE_METADATA_ITEMS_LAST_INDEXED.getName(), indexedTimestamp);
				if (recursive) {
					document.setField(MetadataField.DESCRIPTIVE_METADATA_DESCENDANTS_LAST_INDEXED.getName(), indexedTimestamp);
				}
			}
			if (fieldSets.contains(MetadataType.TECHNICAL_METADATA)) {
				if (includeItems) {
					document.setField(MetadataField.TECH_METADATA_ITEMS_LAST_INDEXED.getName(), indexedTimestamp);
					if (recursive) {
						document.setField(MetadataField.TECH_METADATA_DESCENDANTS_LAST_INDEXED.getName(), indexedTimestamp);
					}
				}
			}

			queueDocument(document);
			FolderEntry newEntry = new FolderEntry(this, fieldRegistry, ClientUtils.toSolrDocument(document));
			changed.add(Pair.of(previousEntry, newEntry));
		}

		commitIndex();
		eventBus.publish(IndexEvent.foldersModified(volumeProvider, indexRequest, changed));
	}

	/**
	 * Returns the single record with this ID, null if there is none, and throws
	 * IllegalStateException on duplicates.
	 */
	private SolrDocument getIndexEntryState(String entryID) {
		SolrQueryBuilder query = SolrQueryBuilder.of(QueryFactory.byId(entryID));
		SolrDocumentList results = search(query).getResults();
		log.trace("Index entry state query returned {} results, query: {}", results.size(), query);
		if (results.size() > 1) {
			throw new IllegalStateException("Found more than one result for state of entry '" + entryID +
				"', result was " + results);
		} else {
			return !results.isEmpty() ? results.get(0) : null;
		}
	}

	/**
	 * Documents stay invisible until commitIndex. Reaching batchSize sends the whole queue, so the
	 * 100th queued document triggers a send of all 100.
	 */
	private synchronized void queueDocument(SolrInputDocument document) {
		log.debug("Queuing document {}", document);
		pendingDocuments.add(document);

		if(pendingDocuments.size() >= batchSize) {
			flushQueue();
		}
	}

	/**
	 * The queue is cleared only after a successful add; on failure the same documents stay queued
	 * for the next flush.
	 */
	private synchronized void flushQueue() {
		if(pendingDocuments.isEmpty()) return;

		log.debug("Flushing queue of {} documents", pendingDocuments.size());
		Stopwatch timer = Stopwatch.createStarted();
		try {
			solrServer.add(pendingDocuments);
			pendingDocuments.clear();
		} catch (SolrServerException | IOException e) {
			throw new IndexException("Error flushing queue", e);
		}
		log.debug(performanceMarker, "Flushed in {}", timer);
	}

	/**
	 * Flushes the queue first so queued documents are part of the commit. The arguments request
	 * waitFlush, waitSearcher and softCommit, so the changes are visible to the next search; the
	 * hard commit happens in dispose.
	 */
	synchronized void commitIndex() {
		Stopwatch timer = Stopwatch.createStarted();
		flushQueue();

		try {
			log.trace(solrMarker, "Committing index changes");
			solrServer.commit(true, true, true);
			log.trace(performanceMarker, "Committed index changes in {}", timer);
		} catch (SolrServerException | IOException e) {
			throw new IndexException("Error committing index changes", e);
		}
	}

	/**
	 * Deletions become visible only after the next commitIndex.
	 */
	synchronized void deleteByQuery(SolrQueryBuilder query) {
		log.debug(solrMarker, "Deleting by query {}", query);
		Stopwatch timer = Stopwatch.createStarted();
		try {
			solrServer.deleteByQuery(query.toString());
		} catch (SolrServerException | IOException e) {
			throw new IndexException("Error executing deletion query", e);
		}
		log.debug(performanceMarker, "Deleted index entries by query in {}", timer);
	}

	/**
	 * Deletes the folder's own record and the records of all its descendants.
	 */
	private void deleteFolderTree(Folder f) {
		deleteByQuery(SolrQueryBuilder.of(QueryFactory.or(QueryFactory.childrenOf(f, true), QueryFactory.byResource(f))));
	}

	/**
	 * Returns null when a non-root folder's parent has no record yet, or when the existing entry
	 * is unchanged. A rewrite happens for a missing entry, changed readability, writability or
	 * modification time, or a missing children timestamp while itemCountUpToDate is set. An
	 * existing record is copied, so other stamped fields survive. The document is only queued, so
	 * the caller must commit.
	 */
	FolderEntry indexFolderEntry(Folder folder, FolderEntry indexEntry, boolean itemCountUpToDate) {
		Preconditions.checkNotNull(folder);
		Volume volume = folder.getFileSystem();
		FileSystemProvider volumeProvider = getVolumeForVolume(volume);
		String volumeID = volumeProvider.getId();
		String itemID = IndexEntry.keyOf(volumeProvider, folder.getPath());

		if(log.isDebugEnabled()) {
			log.debug("Indexing folder " + folder + ", " + volumeProvider + ", entryID=" + itemID);
		}

		if (!volume.getRoot().equals(folder)) {
			Folder parent = folder.getParent();
			SolrQueryBuilder parentQuery = SolrQueryBuilder.of(QueryFactory.byResource(parent));
			SearchResults parentHit = search(parentQuery);
			if (parentHit.getNumHits() == 0) {
				log.debug("Skipping indexing for " + folder + " because the folder's parent (" + parent + ", provider= " + volumeProvider + ") has not yet been indexed");
				return null;
			}
		}

		SystemId systemId = folder.adaptTo(SystemId.class);
		Preconditions.checkState(systemId != null, "no system id for folder " + volumeProvider.getName() + ":" + folder.getPath());

		FolderEntry newEntry = null;

		boolean accessible = folder.isReadable();
		boolean writable = folder.isWritable();
		Date lastModified = folder.getLastModified();
		if(indexEntry == null || indexEntry.isReadable() != accessible || indexEntry.isWritable() != writable ||
			!Objects.equal(indexEntry.getLastModified(), lastModified) ||(indexEntry.getFolderDataChildrenLastIndexed() == null && itemCountUpToDate)) {
			log.trace("Reindexing {}, lastModified = {}, readable = {},  writable = {}, oldIndexEntry = {}, oldLastModified = {}, oldWritable={}",
				folder, lastModified, accessible, writable, indexEntry, indexEntry != null ? indexEntry.getLastModified() : null, indexEntry != null ? indexEntry.isWritable() : null);

			Folder parent = folder.getParent();
			SolrInputDocument document = indexEntry == null ? new SolrInputDocument() : ClientUtils.toSolrInputDocument(indexEntry.document);

			document.setField(MetadataField.ID.getName(), itemID);
			document.setField(MetadataField.MOUNT_POINT_ID.getName(), systemId.getMountPointId());
			document.setField(MetadataField.VOLUME_ID.getName(), volumeID);
			document.setField(MetadataField.ENTRY_TYPE.getName(), EntryType.FOLDER.name());
			// The volume root has no parent, so it is named after its provider instead of its
			// folder.
			document.setField(MetadataField.NAME.getName(), parent == null ? volumeProvider.getName() : folder.getName());

			document.setField(MetadataField.READABLE.getName(), accessible);
			document.setField(MetadataField.WRITABLE.getName(), writable);
			document.setField(MetadataField.FILE_LAST_MODIFIED.getName(), lastModified);
			document.setField(MetadataField.NAME_LOWER_CASE.getName(), parent == null ? volumeProvider.getName() : IndexStrings.normalize(folder.getName()));
			Date folderDataLastIndexed = new Date();
			document.setField(MetadataField.FOLDER_DATA_LAST_INDEXED.getName(), folderDataLastIndexed);
			if(itemCountUpToDate) {
				document.setField(MetadataField.FOLDER_DATA_CHILDREN_LAST_INDEXED.getName(), folderDataLastIndexed);
			}

			// The root's parent path is stored as an empty string.
			document.setField(MetadataField.MOUNT_POINT_RELATIVE_PATH.getName(), parent == null ? "" : LineSeparators.appendIfMissing(parent.getPath().toString(), "/"));

			queueDocument(document);
			newEntry = new FolderEntry(this, fieldRegistry, ClientUtils.toSolrDocument(document));
		}

		return newEntry;
	}

	@SneakyThrows
	private static boolean isPathAligned(RegularFile path) {
		if(!path.exists()) return false;
		File file = LocalFiles.toFile(path).getCanonicalFile();
		// check if indexed resource relative to the mediaroot is in sync with the item path
		FsPath remotePath = path.getPath();
		boolean pathValid = true;
		while(!remotePath.equals(FsPath.ROOT) && pathValid) {
			pathValid = file.getName().equals(remotePath.getName());
			file = file.getParentFile();
			remotePath = remotePath.getParent();
		}
		return pathValid;
	}

	/**
	 * Returns the indexed folder records directly under path on the volume with the given ID;
	 * items are excluded by the entry-type query.
	 */
	public List<FolderEntry> getChildEntries(String remoteID, FsPath path) {
		Checks.checkStringNotEmpty(remoteID, "empty mediaID");
		log.trace("getting children for {}:{}", remoteID, path);
		if(log.isTraceEnabled()) {
			log.trace(HexUtil.format(2, 7));
		}

		SearchResults foundFolder = search(SolrQueryBuilder.of(QueryFactory.byEntryType(EntryType.FOLDER), QueryFactory.childrenOfPath(remoteID, path, false)));
		ArrayList result = new ArrayList<>(foundFolder.getNumHits());
		Iterables.addAll(result, foundFolder);
		log.trace("getChildren returned {}", result);
		return result;
	}

	@Override
	public IndexEntry getItem(String volumeID, FsPath path) {
		Checks.checkStringNotEmpty(volumeID, "empty volumeID");
		Preconditions.checkNotNull(path, "no path for index entry given");
		log.trace("getting index entry for {}:{}", volumeID, path);
		SolrQueryBuilder queryBuilder = SolrQueryBuilder.of(QueryFactory.byVolumePath(volumeID, path));
		SearchResults indexImpl = search(queryBuilder);
		Preconditions.checkState(indexImpl.getNumHits() <= 1, "More than one record found for " + volumeID + ":" + path);
		IndexEntry indexEntry = indexImpl.getNumHits() != 0 ? indexImpl.iterator().next() : null;
		return indexEntry;
	}

	@Override
	public void close() {
		getVolumes().forEach(FileSystemProvider::stop);
	}

	@Override
	public String toString() {
		return "VolumeProviderService";
	}

	/**
	 * When both are FileVolumes, the same mount point and the same canonical directory mean the
	 * same location. If that test fails, or canonicalizing throws IOException, plain File equality
	 * of the directories decides. Other volume kinds are compared with equals.
	 */
	private boolean isSameLocation(Volume volume, FileSystemProvider p) {
		Volume volume1 = p.getVolume();
		if (volume1 instanceof FileVolume && volume instanceof FileVolume) {
			try {
				MountPoint mp1 = mountPoints.getMountPointForVolume(volume1);
				MountPoint mp2 = mountPoints.getMountPointForVolume(volume);
				File canonical1 = ((FileVolume) volume1).getDirectory().getCanonicalFile();
				File canonical2 = ((FileVolume) volume).getDirectory().getCanonicalFile();
				boolean result = Objects.equal(mp1, mp2) && Objects.equal(canonical1, canonical2);
				if(result) return true;
			} catch (IOException e) {
				// Ignore
			}
			return ((FileVolume) volume1).getDirectory().equals(((FileVolume) volume).getDirectory());
		} else {
			return p.getVolume().equals(volume);
		}
	}

}
