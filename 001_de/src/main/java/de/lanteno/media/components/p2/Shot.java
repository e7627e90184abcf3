/*
 * Holds one shot as its tracks, thumbnails and proxies. Essence views are rebuilt from the tracks
 * on every call, flattened in track order and then in file order. The first of those files
 * supplies the shot's name and its single entry. findShot in ClipMetadataLoader also gives that
 * file the primary role.
 */
package de.lanteno.media.components.p2;

import com.google.common.collect.Lists;

import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.concat.MediaConcat;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.ShotInfo;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Containing zero or more media items plus metadata belonging to one shot.
 */
public class Shot extends ShotInfo {

  private static final Logger LOG = LoggerFactory.getLogger(Shot.class);
  /**
   * Track order decides which file is the first essence, and so the shot's name.
   */
  private List<Track2> tracks = Lists.newArrayList();
  private List<RegularFile> proxies = Lists.newArrayList();
  private List<RegularFile> thumbnails = Lists.newArrayList();

  protected Shot(MediaHandler owner) {
    super(owner);
  }

  public void addTrack(Track2 track) {
    tracks.add(track);
  }

  public void addProxy(RegularFile proxy) {
    proxies.add(proxy);
  }

  public void addThumbnail(RegularFile thumbnail) {
    thumbnails.add(thumbnail);
  }

  @Override
  public String getName() {
    // For example, for an AVCLIP track holding "A.MXF" and "B.MXF", the name is "A.MXF". It is
    // null when no track holds a file.
    RegularFile f = getFirstEssence();
    return f != null ? f.getName() : null;
  }

  @Override
  public RegularFile getBestEssence() {
    // Each track's files are first concatenated into one file per track. Those per-track results
    // are then passed to MediaConcat again.
    List<RegularFile> trackContent = tracks.stream()
        .map(t -> MediaConcat.concatenate(t.getEssences()))
        .collect(Collectors.toList());
    return MediaConcat.concatenate(trackContent);
  }

  @Override
  public List<RegularFile> getEssences() {
    // Builds a new list on each call, so adding to it does not change the tracks.
    return tracks.stream()
        .flatMap(t -> t.getEssences().stream())
        .collect(Collectors.toList());
  }

  @Nonnull
  @Override
  public List<FsNode> getEntries() {
    RegularFile f = getFirstEssence();
    // Holds at most one node, the first essence.
    return f != null ? Collections.singletonList(f) : Collections.emptyList();
  }

  /**
   * Returns the live list, so changes made by callers alter the shot.
   */
  public List<RegularFile> getProxies() {
    return proxies;
  }

  public List<RegularFile> getThumbnails() {
    return thumbnails;
  }

  @Nullable
  @Override
  public RegularFile getFirstEssence() {
    // Rebuilds the whole flattened list, so the cost grows with the number of files.
    List<RegularFile> essences = getEssences();
    return essences.size() > 0 ? essences.get(0) : null;
  }

  @Override
  public RegularFile getProxy() {
    // Gives the first proxy added, which comes from the first clip of the chain that has one.
    return !proxies.isEmpty() ? proxies.get(0) : null;
  }

  @Override
  public RegularFile getThumbnail() {
    return null;
  }

  public List<Track2> getTracks() {
    return tracks;
  }

  @Override
  public boolean hasMultipleEssences() {
    // Returns true only when some single track holds two or more files, as in a chained shot.
    // Several audio tracks with one file each give false.
    return tracks.stream().anyMatch(t -> t.getEssences().size() > 1);
  }

}
