package de.lanteno.media.components.p2;

import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;

import java.util.List;

/**
 * A collection of one or more media items on one track.
 */
public class Track2 {

  private TrackType type;
  /**
   * Kept in insertion order, which for chained clips follows the chain. The getter returns this
   * same list.
   */
  private List<RegularFile> essences;

  public Track2(TrackType type) {
    this.type = type;
    this.essences = Lists.newArrayList();
  }

  /**
   * Returns the type of the track.
   *
   * @return the type
   */
  public TrackType getType() {
    return type;
  }

  public List<RegularFile> getEssences() {
    return essences;
  }

  /**
   * Adds a media item to this track.
   *
   * @param essence the item to add
   */
  public void addEssence(RegularFile essence) {
    essences.add(essence);
  }
}
