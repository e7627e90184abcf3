package de.lanteno.mediatool.filter;

/**
 * Modes for ScanTypeOption: any, one exact scan type, or all interlaced.
 */
enum ScanTypeMode {
  ANY,
  SCAN_TYPE,
  ALL_INTERLACED;
}
