/*
 * Three ways a frame rate option is chosen: ANY, PRESET or CUSTOM.
 */
package de.lanteno.mediatool.filter;

enum FrameRateFilterType {
  ANY,
  PRESET,
  CUSTOM;
}
