/*
 * Two indexing modes, normal and refresh, with no behaviour attached.
 */
package de.lanteno.media.components.index;

public enum IndexingMode {
  NORMAL,
  REFRESH
}
