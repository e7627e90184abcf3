/*
 * Names the four histogram channels; their ordinals Y=0, R=1, G=2 and B=3 index the histogram bin
 * lists.
 */
package de.lanteno.media.av.audiomapping;

public enum Channel2 {
  Y,
  R,
  G,
  B
}
