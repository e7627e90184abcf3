/*
 * Six audio mapping choices, as constants only, with no fields or methods.
 */
package de.lanteno.media.components.transcoding;

public enum AudioMappingMode {

  KEEP_FIRST_TRACK_ONLY,
  KEEP_LAYOUT,
  SPLIT_TO_MONO,
  COMBINE_TO_STEREO,
  CUSTOM_MAPPING,
  AUTOMATIC;

}
