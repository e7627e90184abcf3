package de.lanteno.mediatool.filter;

/**
 * Three view modes; ItemsChangeListener refreshes thumbnails only in GRID and LIST.
 */
public enum ViewMode {
  GRID,
  LIST,
  DETAIL;
}
