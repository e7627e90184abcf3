/*
 * Declares the service that mounts volumes as media providers, looks them up and filters them,
 * lists and copies their folders and files, and feeds changes into the index. Mounting returns a
 * MediaProvider, which the lookup, counting and policy methods later take back. Index changes can
 * be passed as filesystem objects, as Folder or Entry lists, or as IndexEntry batches.
 * IndexSettings bundles an enabled flag with the two policy values.
 */
package de.lanteno.media.components.index;

import de.lanteno.base.Pair;
import de.lanteno.content.CopyJob;
import de.lanteno.content.Entry;
import de.lanteno.content.FileObject;
import de.lanteno.content.FileObject.CopyOption;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.MimeType;
import de.lanteno.content.Path2;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Volume;
import de.lanteno.media.components.index.MediaProvider.ReindexMode;
import de.lanteno.media.components.index.MediaProvider.StoreType;

import jakarta.annotation.Nullable;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public interface VolumeService {
	
	static final String MAX_ITEMS_PER_INDEXING_RUN = "maxItemsPerIndexingRun";

	static final String MAX_FOLDERS_PER_INDEXING_RUN = "maxFoldersPerIndexingRun";
	
	static final String HOME_REMOVED_BY_USER = "homeRemovedByUser";
	
	static final String DROPBOX_REMOVED_BY_USER = "dropboxRemovedByUser";
	
	static final String INDEX_NON_MEDIA_FILE_TYPES = "indexNonMediaFileTypes";
	
	static final String INDEX_IGNORE_PATTERNS = "indexIgnorePatterns";
	
	/**
	 * An SLF4J marker that log calls can attach, so logging configuration can filter index
	 * control-flow messages apart from the rest.
	 */
	static final Marker INDEX_CONTROL_FLOW_MARKER = MarkerFactory.getMarker("index-control-flow");

	void setPollInterval(long interval);

	boolean isIndexing();
	
	StoreType getTechnicalMetadataStoragePolicy(MediaProvider provider);
	
	ReindexMode getIndexPolicy(MediaProvider provider);
	
	Set<String> getSupportedFileTypes();
	
	/**
	 * Immutable once built: the fields are final and are set only from a builder, so later changes
	 * to that builder don't touch an instance already built.
	 */
	class IndexSettings {
		
		private final boolean enabled;
		
		private final StoreType technicalPolicy;
		
		private final ReindexMode indexPolicy;
		
		private IndexSettings(IndexSettingsBuilder builder) {
			this.enabled = builder.enabled;
			this.technicalPolicy = builder.technicalPolicy;
			this.indexPolicy = builder.indexPolicy;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public StoreType getTechnicalPolicy() {
			return technicalPolicy;
		}

		public ReindexMode getIndexPolicy() {
			return indexPolicy;
		}
		
		public static class IndexSettingsBuilder {
		
			private boolean enabled;
		
			/**
			 * Both policies stay null unless set, and enabled defaults to false, so the getters of
			 * a bare build() can return null.
			 */
			private StoreType technicalPolicy = null;
		
			private ReindexMode indexPolicy = null;

			/**
			 * Setters return the builder so calls can be chained before build().
			 */
			public IndexSettingsBuilder setEnabled(boolean enabled) {
				this.enabled = enabled;
				return this;
			}

			public IndexSettingsBuilder setTechnicalPolicy(StoreType technicalPolicy) {
				this.technicalPolicy = technicalPolicy;
				return this;
			}

			public IndexSettingsBuilder setIndexPolicy(ReindexMode indexPolicy) {
				this.indexPolicy = indexPolicy;
				return this;
			}
			
			/**
			 * Each call takes a new snapshot of the builder's current fields, so one builder can
			 * produce several differing instances.
			 */
			public IndexSettings build() {
				return new IndexSettings(this);
			}
		}
		
		public static IndexSettingsBuilder builder() {
			return new IndexSettingsBuilder();
		}
	}

	MediaProvider mountVolumeWithType(Volume volume, @Nullable ProviderType type, VolumeLocation location);
	
	MediaProvider mountVolume(Volume volume, VolumeLocation location);

	MediaProvider mountVolumeAt(Volume volume, String path, VolumeLocation location);
	
	void copyResource(Entry source, Entry target, CopyOption... options);
	
	CopyJob compareResources(Entry source, Entry target);
	
	void registerFile(File file, Entry entry); 
	
	void copyFolder(Folder source, Folder target, CopyOption... options);
	
	List<Entry> listFiles(File f);
	
	List<Entry> listFiles(Entry f);
	
	List<Folder> listFolders(File f);
	
	List<Folder> listFolders(Folder f);
	
	/**
	 * A ReadWriteLock admits many readers or one writer; callers must release each lock they
	 * acquire.
	 */
	ReadWriteLock getLock(Entry file);
	
	List<? extends FileObject> listItems(File f);
	
	List<? extends FsNode> listItems(RegularFile f);
	
	/**
	 * Acts as a Guava predicate selecting providers whose group is this location; the check uses
	 * ==, which is exact for enum constants, so WORKSPACE.apply(p) is true only when p.getGroup()
	 * returns WORKSPACE.
	 */
	enum VolumeLocation implements com.google.common.base.Predicate<MediaProvider> {
		
		WORKSPACE,
		REMOVABLE_DEVICES,
		;

		public boolean matches(MediaProvider provider) {
			return provider.getGroup() == this;
		}
		
		@Override
		public boolean apply(MediaProvider input) {
			return matches(input);
		}
	}
	
	enum MetadataKind {
		
		FILE_DATA, DESCRIPTIVE_METADATA, 
		TECHNICAL_METADATA, AV_FOUNDATION_METADATA;
	}

	/**
	 * Mounts the given volume with the given string, provider type and location.
	 */
	MediaProvider mountVolumeFull(Volume volume, String type, ProviderType type2, VolumeLocation location);
	
	boolean isAvailable(MediaProvider volume);
	
	MediaProvider getVolume(String id);
	
	List<MediaProvider> getVolumes();
	
	/**
	 * Two overloads take a Guava or a java.util.function predicate; VolumeLocation constants
	 * implement the Guava one.
	 */
	List<MediaProvider> filterVolumes(com.google.common.base.Predicate<? super MediaProvider> predicate);
	
	List<MediaProvider> getAllVolumes();
	
	List<MediaProvider> filterVolumes(java.util.function.Predicate<? super MediaProvider> predicate);

	List<MediaProvider> getVolumesFor(MountPoint mountPoint);
	
	MediaProvider getVolumeByLocation(Volume location);
	
	List<Pair<String, String>> getSettings();
	
	void reload();
	
	FileObject getResourceByUri(URI uri);
	
	RegularFile getResource2(File f);
	
	Folder getFolder(File f);
	
	Folder getParentFolder(Folder folder);
	
	void refresh();
	
	void indexResources(Iterable<? extends FsNode> resources);
	
	void unindexResources(Iterable<? extends FileObject> resources);
	
	void addItems(Iterable<IndexEntry> items);
	
	void removeItems(Iterable<IndexEntry> items);
	
	void updateItems(Iterable<IndexEntry> items);
	
	void updateFolders(Iterable<IndexEntry> folders);
	
	void removeFolders(Iterable<Folder> folders);
	
	void removeFiles(Iterable<Entry> files);
	
	void addFiles(Iterable<Entry> files);
	
	int countFolders(MediaProvider provider);

	int countItems(MediaProvider provider);
		
	MediaRecord createMountPoint(String path, Path2 p);
	
	SearchResults createGroup(QueryBuilder source);
	
	Set<MimeType.Category> getAvailableFeatures();
	
	void deleteResource(RegularFile file);
}
