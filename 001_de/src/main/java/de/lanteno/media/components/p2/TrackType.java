package de.lanteno.media.components.p2;

/**
 * The type of a track.
 */
public enum TrackType {
  /**
   * Names must match FolderType constants, because the serializer resolves folders through
   * valueOf.
   */
  AUDIO, VIDEO, AVCLIP
}
