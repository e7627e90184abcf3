/*
 * Distinguishes file data, descriptive metadata and technical metadata as three kinds.
 */
package de.lanteno.media.components.index;

public enum MetadataType {
  FILE_DATA,
  DESCRIPTIVE_METADATA,
  TECHNICAL_METADATA;
}
