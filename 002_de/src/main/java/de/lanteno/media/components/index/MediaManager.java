/*
 * Contract of the media index manager. It covers the volume lifecycle over storage locations and
 * mount points, copying and moving items and folders, per-file locks, change marking and event
 * publishing, and item and folder counts. Search takes a SolrQueryBuilder and returns
 * SearchResults. Of all its methods only publishItemModified declares a checked exception,
 * IOException, which MediaEventUtils catches and logs.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Predicate;

import de.lanteno.base.Pair;
import de.lanteno.content.CopyBuilder;
import de.lanteno.content.CopyOption;
import de.lanteno.content.IoSource;
import de.lanteno.content.Folder;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsPath;
import de.lanteno.resources.StorageLocation;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public interface MediaManager {
  /**
   * String constants named for per-run limits and a user flag; as interface fields they are
   * implicitly public, static and final.
   */
  static final String MAX_ITEMS_PER_RUN = "maxItemsPerIndexingRun";
  static final String MAX_FOLDERS_PER_RUN = "maxFoldersPerIndexingRun";
  static final String HOME_REMOVED_BY_USER = "homeRemovedByUser";
  /**
   * SLF4J marker that lets logging configuration single out index control-flow messages.
   */
  static final Marker CONTROL_FLOW_MARKER = MarkerFactory.getMarker("index-control-flow");
  
  void setPaused(boolean paused);
  
  void setRunInterval(long runInterval);
  
  FileSystemProvider getOrCreateVolume(StorageLocation location, VolumeKind category);
  
  /**
   * Copy options are varargs, so callers may pass none.
   */
  void copyItem(RegularFile homePath, RegularFile newFile, CopyOption... options);
  
  CopyBuilder createTask(IoSource fileHandle, RegularFile newFile);
  
  void addItemFromFile(File f, RegularFile m);
  
  void moveFolder(Folder srcFolder, Folder targetFolder, CopyOption... options);
  
  List<RegularFile> getItemsInFolder(File path);
  
  List<Folder> getFoldersInFolder(File path);
  
  ReadWriteLock getLock(RegularFile f);
  
  List<? extends RegularFile> getPathsIn(File location);
  
  FileSystemProvider createVolume(StorageLocation location, String hostLabel, VolumeKind category);
  
  boolean removeVolume(FileSystemProvider volume);
  
  FileSystemProvider getVolume(String identifier);
  
  List<FileSystemProvider> getVolumes();
  
  /**
   * Any Guava predicate works here, including a VolumeKind constant such as WORKSPACE, which
   * matches volumes by kind.
   */
  List<FileSystemProvider> findVolumes(Predicate<? super FileSystemProvider> volumeSearch);
  
  List<FileSystemProvider> getVolumesFor(MountPoint volume);
  
  List<Pair<String, String>> getSettings();
  
  RegularFile getPathFor(URI id);
  
  IoSource toSystemId(File workFolder);
  
  Folder getMountPointId(File file);
  
  void refresh();
  
  void close();
  
  void publishPathEvents(Iterable<? extends RegularFile> paths);

  void publishPathRemovals(Iterable<? extends RegularFile> paths);
  
  /**
   * The mark methods take MountPointPath values, the mount-point-relative form a DeviceManager
   * produces for files.
   */
  void markChanged(Iterable<MountPointPath> paths);

  void markAdded(Iterable<MountPointPath> paths);

  void markRemoved(Iterable<MountPointPath> paths);
  
  void markRecursive(Iterable<MountPointPath> paths);

  void publishMountPointChanges(Iterable<Folder> affectedFolders);
  
  void publishItemModified(Iterable<RegularFile> affected) throws IOException;
  
  int countItems(FileSystemProvider volume);
  
  int countFolders(FileSystemProvider volume);
  
  IndexEntry getItem(String id, FsPath p);
  
  /**
   * The returned SearchResults builds an IndexEntry for each Solr document only when its iterator
   * reaches it.
   */
  SearchResults search(SolrQueryBuilder query);
  
  Set<MediaType> getSupportedTypes();
}
