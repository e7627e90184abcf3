/*
 * Two audio length choices, as constants only, with no fields or methods.
 */
package de.lanteno.media.components.transcoding;

public enum AudioLengthMode {

  LEAVE_AS_IS,
  TRIM_OR_PAD_AUDIO

}
