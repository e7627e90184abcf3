/*
 * Video formats; toString gives the label written after VIDEO_FORMAT, e.g. HD1080 as 1080.
 */
package de.lanteno.media.components.ale;

public enum VideoFormat {

  NTSC("NTSC"),
  PAL("PAL"),
  HD1080("1080"),
  HD720("720"),
  CUSTOM("CUSTOM");

  private final String label;

  VideoFormat(final String label) {
    this.label = label;
  }

  @Override public String toString() {
    return label;
  }

}
