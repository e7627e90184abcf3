/*
 * Four frame rate conversion choices, as constants only, with no fields or methods.
 */
package de.lanteno.media.components.transcoding;

public enum FrameRateConversion {

  DROP_DUPLICATE_FRAMES,
  CONFORM,
  BLEND,
  AUTOMATIC;

}
